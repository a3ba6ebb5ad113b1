/*
 * Builds the body that is posted. The header and each body entry are first encoded on their own by
 * DataInfo, then written as a byte array at tag 0 and a list of byte arrays at tag 1.
 */
package com.dallevex.statistics.jce;

import com.duowan.taf.jce.JceOutputStream;

import java.util.ArrayList;

/** What is posted: a header (tag 0) and the reports (tag 1). */
public class SDKReport {
    private DataInfo tHeader = new DataInfo();
    private ArrayList<DataInfo> vBody = new ArrayList<>();

    public void setTHeader(DataInfo header) {
        tHeader = header;
    }

    public void setVBody(ArrayList<DataInfo> body) {
        vBody = body;
    }

    public byte[] toByteArray() {
        JceOutputStream out = new JceOutputStream();
        // The header goes in as its encoded bytes, not as a nested struct.
        out.write(tHeader.toByteArray(), 0);
        ArrayList<byte[]> body = new ArrayList<>();
        for (DataInfo info : vBody) {
            body.add(info.toByteArray());
        }
        out.write(body, 1);
        return out.toByteArray();
    }
}
