/*
 * Carries an integer status and a text tip in public fields, with no behaviour.
 */
package com.selbezo.model.entity;

import java.io.Serializable;

public class FirstEnterAppResult implements Serializable {
    public int status;
    public String tip;
}
