package com.selbezo.pesdk.mcfloat.model;

/**
 * Where the player is to be moved; updateFlag tells the game that a move is waiting.
 */
public class RolePosition {
    public float dest_x;
    public float dest_y;
    public float dest_z;
    public boolean updateFlag = false;
}
