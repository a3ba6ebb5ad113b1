/*
 * Models one NBT tag and reads and writes whole trees of them in little-endian order. Reading
 * loads the whole stream into memory and walks it recursively: readNamed reads a type and a name,
 * readPayload reads the value, compounds read named children until an END tag, and lists read a
 * count of unnamed payloads of one element type. Writing mirrors this with writeNamed and
 * writePayload. Compounds keep their children in insertion order, so a read followed by a write
 * keeps that order, and get, put, number and setNumber let entity classes edit children by name.
 */
package com.selbezo.pesdk.archive.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One tag of the game's world files (NBT, little-endian as the pocket edition writes it): its type,
 * name and value. A compound's value is a map of its tags by name, a list's value a list of tags.
 */
public class NBTTag {
    /**
     * These byte values are the type codes in the stream; END only closes a compound and is never
     * stored as a child.
     */
    public static final byte END = 0, BYTE = 1, SHORT = 2, INT = 3, LONG = 4, FLOAT = 5, DOUBLE = 6,
            BYTE_ARRAY = 7, STRING = 8, LIST = 9, COMPOUND = 10, INT_ARRAY = 11;

    public final byte type;
    public String name;
    /**
     * Depending on type, a boxed Byte, Short, Integer, Long, Float or Double, a byte[], a String,
     * a List of tags, a Map of tags by name or an int[]; writePayload casts by type.
     */
    public Object value;
    /** the type of a list's elements */
    public byte listType;

    public NBTTag(byte type, String name, Object value) {
        this.type = type;
        this.name = name;
        this.value = value;
    }

    public static NBTTag compound(String name) {
        return new NBTTag(COMPOUND, name, new LinkedHashMap<String, NBTTag>());
    }

    public static NBTTag list(String name, byte elementType) {
        NBTTag t = new NBTTag(LIST, name, new ArrayList<NBTTag>());
        t.listType = elementType;
        return t;
    }

    @SuppressWarnings("unchecked")
    public Map<String, NBTTag> map() {
        return (Map<String, NBTTag>) value;
    }

    @SuppressWarnings("unchecked")
    public List<NBTTag> items() {
        return (List<NBTTag>) value;
    }

    public NBTTag get(String child) {
        return map().get(child);
    }

    public void remove(String child) {
        map().remove(child);
    }

    public void put(NBTTag child) {
        // A child with the same name replaces the old one and keeps its position in the
        // LinkedHashMap.
        map().put(child.name, child);
    }

    public Number number(String child, Number orElse) {
        NBTTag t = get(child);
        // Any numeric type counts, so a BYTE child of 1 read with intValue gives 1; a missing
        // child or a non-number such as a string gives orElse.
        return t != null && t.value instanceof Number ? (Number) t.value : orElse;
    }

    public String string(String child) {
        NBTTag t = get(child);
        return t != null && t.value instanceof String ? (String) t.value : null;
    }

    /** Sets a number child, keeping the type it has in the file (or the given type for a new one). */
    public void setNumber(String child, byte newType, Number n) {
        NBTTag t = get(child);
        // An existing child keeps its type: a Health child stored as INT stays INT even when
        // newType is SHORT. DOUBLE and every other type take the default branch.
        byte type = t != null ? t.type : newType;
        Object v;
        switch (type) {
            case BYTE: v = n.byteValue(); break;
            case SHORT: v = n.shortValue(); break;
            case INT: v = n.intValue(); break;
            case LONG: v = n.longValue(); break;
            case FLOAT: v = n.floatValue(); break;
            default: v = n.doubleValue(); break;
        }
        // The old child is replaced rather than changed, because type is final.
        put(new NBTTag(type, child, v));
    }

    // ---- reading ----

    public static NBTTag read(InputStream in) throws IOException {
        // The whole rest of the stream is buffered, so any bytes after the root tag are read but
        // never parsed.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int len;
        while ((len = in.read(buf)) != -1) {
            bos.write(buf, 0, len);
        }
        // A cut-off stream makes ByteBuffer throw BufferUnderflowException, which is unchecked,
        // rather than IOException.
        ByteBuffer bb = ByteBuffer.wrap(bos.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        return readNamed(bb);
    }

    static NBTTag readNamed(ByteBuffer bb) throws IOException {
        byte type = bb.get();
        // END has no name and no payload, so reading stops here for it.
        if (type == END) {
            return new NBTTag(END, "", null);
        }
        String name = readString(bb);
        return readPayload(bb, type, name);
    }

    private static String readString(ByteBuffer bb) throws IOException {
        // The length is an unsigned 16-bit prefix: bytes 05 00 are followed by 5 UTF-8 bytes.
        int len = bb.getShort() & 0xffff;
        byte[] b = new byte[len];
        bb.get(b);
        return new String(b, "UTF-8");
    }

    private static NBTTag readPayload(ByteBuffer bb, byte type, String name) throws IOException {
        switch (type) {
            case BYTE: return new NBTTag(type, name, bb.get());
            case SHORT: return new NBTTag(type, name, bb.getShort());
            case INT: return new NBTTag(type, name, bb.getInt());
            case LONG: return new NBTTag(type, name, bb.getLong());
            case FLOAT: return new NBTTag(type, name, bb.getFloat());
            case DOUBLE: return new NBTTag(type, name, bb.getDouble());
            case BYTE_ARRAY: {
                byte[] b = new byte[bb.getInt()];
                bb.get(b);
                return new NBTTag(type, name, b);
            }
            case STRING: return new NBTTag(type, name, readString(bb));
            case LIST: {
                // List elements carry no type or name of their own: one element type byte, an int
                // count, then that many payloads, each given an empty name.
                NBTTag list = list(name, bb.get());
                int n = bb.getInt();
                for (int i = 0; i < n; i++) {
                    list.items().add(readPayload(bb, list.listType, ""));
                }
                return list;
            }
            case COMPOUND: {
                NBTTag c = compound(name);
                while (true) {
                    // Children are read until an END tag; a repeated name replaces the earlier
                    // child.
                    NBTTag child = readNamed(bb);
                    if (child.type == END) {
                        break;
                    }
                    c.put(child);
                }
                return c;
            }
            case INT_ARRAY: {
                int[] a = new int[bb.getInt()];
                for (int i = 0; i < a.length; i++) {
                    a[i] = bb.getInt();
                }
                return new NBTTag(type, name, a);
            }
            default:
                // An unknown type ends the read, because the length of its payload cannot be
                // known.
                throw new IOException("Unknown tag type " + type);
        }
    }

    // ---- writing ----

    public byte[] toBytes() throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        writeNamed(bos);
        return bos.toByteArray();
    }

    private void writeNamed(ByteArrayOutputStream out) throws IOException {
        out.write(type);
        // A null name is written as empty; list elements never pass through here, since
        // writePayload writes them alone.
        writeString(out, name == null ? "" : name);
        writePayload(out);
    }

    private static void writeString(ByteArrayOutputStream out, String s) throws IOException {
        byte[] b = s.getBytes("UTF-8");
        // The prefix holds the length in UTF-8 bytes, not the number of chars.
        out.write(le(2).putShort((short) b.length).array());
        out.write(b);
    }

    private static ByteBuffer le(int n) {
        return ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN);
    }

    private void writePayload(ByteArrayOutputStream out) throws IOException {
        switch (type) {
            // OutputStream.write(int) writes the low 8 bits of the value.
            case BYTE: out.write((Byte) value); break;
            case SHORT: out.write(le(2).putShort((Short) value).array()); break;
            case INT: out.write(le(4).putInt((Integer) value).array()); break;
            case LONG: out.write(le(8).putLong((Long) value).array()); break;
            case FLOAT: out.write(le(4).putFloat((Float) value).array()); break;
            case DOUBLE: out.write(le(8).putDouble((Double) value).array()); break;
            case BYTE_ARRAY: {
                byte[] b = (byte[]) value;
                out.write(le(4).putInt(b.length).array());
                out.write(b);
                break;
            }
            case STRING: writeString(out, (String) value); break;
            case LIST: {
                // listType comes from the field, not from the items, so every item must be a
                // payload of that type.
                out.write(listType);
                out.write(le(4).putInt(items().size()).array());
                for (NBTTag t : items()) {
                    t.writePayload(out);
                }
                break;
            }
            case COMPOUND: {
                for (NBTTag t : map().values()) {
                    t.writeNamed(out);
                }
                // The END byte closes the compound so that readPayload's loop stops.
                out.write(END);
                break;
            }
            case INT_ARRAY: {
                int[] a = (int[]) value;
                out.write(le(4).putInt(a.length).array());
                for (int i : a) {
                    out.write(le(4).putInt(i).array());
                }
                break;
            }
            default:
                throw new IOException("Unknown tag type " + type);
        }
    }
}
