/*
 * Holds city, province and isp strings in public fields, with no behaviour.
 */
package com.selbezo.model.entity;

import java.io.Serializable;

public class IpInfo implements Serializable {
    public String city;
    public String isp;
    public String province;
}
