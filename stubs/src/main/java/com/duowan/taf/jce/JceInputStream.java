// Stand-in for the maker's TAF JCE library (JceInputStream): reads the tagged fields that
// JceOutputStream writes; a field of another tag or type reads as empty.
package com.duowan.taf.jce;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class JceInputStream {
    private final DataInputStream in;

    public JceInputStream(byte[] data) {
        in = new DataInputStream(new ByteArrayInputStream(data));
    }

    private boolean head(int tag, int type) throws IOException {
        if (in.available() < 2) {
            return false;
        }
        in.mark(2);
        if (in.readByte() == tag && in.readByte() == type) {
            return true;
        }
        in.reset();
        return false;
    }

    private byte[] bytes() throws IOException {
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return b;
    }

    /** The bytes of the tag, or def where the next field is another. */
    public byte[] read(byte[] def, int tag, boolean isRequire) {
        try {
            return head(tag, JceOutputStream.BYTES) ? bytes() : def;
        } catch (IOException e) {
            return def;
        }
    }

    /** The list of byte arrays of the tag, added to list. */
    public List<byte[]> read(List<byte[]> list, int tag, boolean isRequire) {
        try {
            if (head(tag, JceOutputStream.LIST)) {
                for (int n = in.readInt(); n > 0; n--) {
                    list.add(bytes());
                }
            }
        } catch (IOException e) {
            // a cut list reads as far as it goes
        }
        return list;
    }

    public Map<String, String> readStringMap(int tag) {
        Map<String, String> map = new TreeMap<>();
        try {
            if (head(tag, JceOutputStream.MAP)) {
                for (int n = in.readInt(); n > 0; n--) {
                    map.put(new String(bytes(), StandardCharsets.UTF_8), new String(bytes(), StandardCharsets.UTF_8));
                }
            }
        } catch (IOException e) {
            // a cut record reads as far as it goes
        }
        return map;
    }
}
