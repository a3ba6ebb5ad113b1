/*
 * Holds a single bs2Token string.
 */
package com.selbezo.model.entity.personalworkspace;

import java.io.Serializable;

public class ContributeYYCloudTokenResult implements Serializable {
    public String bs2Token;
}
