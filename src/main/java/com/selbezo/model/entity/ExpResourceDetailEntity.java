/*
 * Adds to ResourceDetailEntity a public, mutable HashSet of further ResourceDetailEntity objects.
 */
package com.selbezo.model.entity;

import java.io.Serializable;
import java.util.HashSet;

public class ExpResourceDetailEntity extends ResourceDetailEntity implements Serializable {
    public HashSet<ResourceDetailEntity> unpaidResEntitys;
}
