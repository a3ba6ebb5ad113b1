/*
 * Holds one report's string fields and turns them into JCE bytes; writeTo and readFrom both use
 * tag 0, so bytes made by toByteArray read back through readFrom.
 */
package com.dallevex.statistics.jce;

import com.duowan.taf.jce.JceInputStream;
import com.duowan.taf.jce.JceOutputStream;

import java.util.Map;
import java.util.TreeMap;

/** One report's fields, as a JCE struct (tag 0: the field map). */
public class DataInfo {
    private Map<String, String> data = new TreeMap<>();

    public DataInfo() {
    }

    public DataInfo(Map<String, String> data) {
        // The copy detaches the fields from the caller's map, and the TreeMap keeps them sorted by
        // key.
        this.data = new TreeMap<>(data);
    }

    public void writeTo(JceOutputStream out) {
        out.write(data, 0);
    }

    public void readFrom(JceInputStream in) {
        data = in.readStringMap(0);
    }

    public byte[] toByteArray() {
        JceOutputStream out = new JceOutputStream();
        writeTo(out);
        return out.toByteArray();
    }
}
