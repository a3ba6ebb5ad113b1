/*
 * Pairs an ExpDetailResListEntity with an ExpResourceDetailEntity in two public fields, with no
 * logic.
 */
package com.selbezo.model.entity;

import java.io.Serializable;

public class ExpResourceDetailResult implements Serializable {
    public ExpDetailResListEntity items;
    public ExpResourceDetailEntity resources;
}
