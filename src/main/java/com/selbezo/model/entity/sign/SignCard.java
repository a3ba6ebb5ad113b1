/*
 * Counts one card type by typeId, with a sumNumber and a usedNumber.
 */
package com.selbezo.model.entity.sign;

import java.io.Serializable;

public class SignCard implements Serializable {
    public int sumNumber;
    public long typeId;
    public int usedNumber;
}
