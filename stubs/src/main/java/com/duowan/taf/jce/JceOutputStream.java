// Stand-in for the maker's TAF JCE library (JceOutputStream): writes tagged fields, each a tag
// byte, a type byte and the value (see JceInputStream).
package com.duowan.taf.jce;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

public class JceOutputStream {
    static final int BYTES = 1;
    static final int MAP = 2;
    static final int LIST = 3;

    private final ByteArrayOutputStream buf = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(buf);

    /**
     * The tag and the type each take a whole byte here, unlike JCE, which packs both into one head
     * byte with the tag in its high four bits.
     */
    private void head(int tag, int type) throws IOException {
        out.writeByte(tag);
        out.writeByte(type);
    }

    private void bytes(byte[] b) throws IOException {
        out.writeInt(b.length);
        out.write(b);
    }

    public void write(byte[] value, int tag) {
        try {
            head(tag, BYTES);
            bytes(value);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void write(Map<String, String> value, int tag) {
        try {
            head(tag, MAP);
            out.writeInt(value.size());
            for (Map.Entry<String, String> e : value.entrySet()) {
                bytes(e.getKey().getBytes(StandardCharsets.UTF_8));
                bytes((e.getValue() == null ? "" : e.getValue()).getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void write(List<byte[]> value, int tag) {
        try {
            head(tag, LIST);
            out.writeInt(value.size());
            for (byte[] b : value) {
                bytes(b);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public byte[] toByteArray() {
        return buf.toByteArray();
    }
}
