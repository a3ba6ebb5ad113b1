package com.selbezo.model.entity;

import java.util.List;

/**
 * A domain of the app's servers and the IPs that serve it on each carrier's network, as the
 * server's domain config lists them.
 */
public class DomainItem {
    public String domain;
    public Ips ips;

    public static class Ips {
        public List<String> telecom;
        public List<String> mobile;
        public List<String> unicom;
    }
}
