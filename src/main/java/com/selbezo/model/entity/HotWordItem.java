/*
 * Holds one keyword, the innermost level under HotWordResult and then HotWordSub.
 */
package com.selbezo.model.entity;

import java.io.Serializable;

public class HotWordItem implements Serializable {
    public String keyword;
}
