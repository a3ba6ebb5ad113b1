/*
 * Holds a list of WorkRoomMemebers entries in items.
 */
package com.selbezo.model.entity.workshop;

import java.io.Serializable;
import java.util.List;

public class WorkRoomMemebersResult implements Serializable {
    public List<WorkRoomMemebers> items;
}
