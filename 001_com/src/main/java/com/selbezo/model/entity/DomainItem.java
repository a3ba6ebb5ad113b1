package com.selbezo.model.entity;

import java.io.Serializable;
import java.util.List;

public class DomainItem implements Serializable {
    public String domain;
    public DomainItem.Ips ips;

    public static class Ips implements Serializable {
        public List<String> mobile;
        public List<String> telecom;
        public List<String> unicom;
    }
}
