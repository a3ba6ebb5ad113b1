/*
 * Serializes values into a little-endian ByteBuffer and reads them back in the same order. Writers
 * call push methods, which grow the buffer as needed, then marshall() to copy out the bytes
 * written. Readers wrap a byte array with unmarshall and call the matching pop methods in the
 * order the values were pushed. Byte and string fields carry a length prefix, 16-bit for pushBytes
 * and the String16 forms and 32-bit for the *32 forms, while arrays carry a 32-bit count. A pop
 * past the end throws BufferUnderflowException from ByteBuffer.
 */
package com.privonix.smartdns.util;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Marshallable {
	public Marshallable() {
		mBuffer = ByteBuffer.allocate(g_default_buffer_cap);
		mBuffer.order(ByteOrder.LITTLE_ENDIAN);
	}

	public Marshallable(int size) {
		mBuffer = ByteBuffer.allocate(size);
		mBuffer.order(ByteOrder.LITTLE_ENDIAN);
	}

	/**
	 * Passing false leaves mBuffer null, so unmarshall or marshall(ByteBuffer) must supply a
	 * buffer before any push or pop.
	 */
	public Marshallable(boolean allocate) {
		if (allocate) {
			mBuffer = ByteBuffer.allocate(g_default_buffer_cap);
			mBuffer.order(ByteOrder.LITTLE_ENDIAN);
		}
	}

	/**
	 * Grows only when fewer than need_remain_cap bytes remain after the write position.
	 */
	protected void check_capactiy(int need_remain_cap) {
		if (mBuffer.capacity() - mBuffer.position() < need_remain_cap) {
			increase_capacity(need_remain_cap - (mBuffer.capacity() - mBuffer.position()));
		}
	}

	public ByteBuffer getBuffer() {
		return mBuffer;
	}

	/**
	 * Doubles the capacity unless step is larger than it. For example, cap 1024 at position 1000
	 * needing 100 bytes gives step 76 and a new size of 2048, while needing 3000 at position 1024
	 * gives step 3000 and a new size of 4024. A zero capacity returns without growing.
	 */
	protected void increase_capacity(int step) {
		int cap = mBuffer.capacity();
		if (cap == 0) {
			return;
		}
		int newSize = cap * 2;
		if (step > cap) {
			newSize = cap + step;
		}
		ByteBuffer newbuffer = ByteBuffer.allocate(newSize);
		newbuffer.order(ByteOrder.LITTLE_ENDIAN);
		// Limiting to the position before copying moves only the bytes already written; the new
		// buffer's position ends where the old one was, so later pushes append.
		mBuffer.limit(mBuffer.position());
		mBuffer.position(0);
		newbuffer.put(mBuffer);
		mBuffer = newbuffer;
		Log.i(TAG, "increase_capacity, size=" + newSize);
	}

	/**
	 * This class only adopts out as its own buffer; pushMarshallable relies on this method to
	 * place a nested object into the parent's buffer.
	 */
	public void marshall(ByteBuffer out) {
		mBuffer = out;
	}

	/**
	 * Copies bytes 0 up to the write position and leaves the position at the end again, so more
	 * pushes still append.
	 */
	public byte[] marshall() {
		int length = mBuffer.position();
		byte[] ret = new byte[length];
		mBuffer.position(0);
		mBuffer.get(ret);
		return ret;
	}

	/**
	 * Takes every byte from the current read position to the limit.
	 */
	public byte[] popAll() {
		byte[] ret = new byte[mBuffer.remaining()];
		mBuffer.get(ret);
		return ret;
	}

	/**
	 * Only a stored 1 reads back as true; every other byte value reads as false.
	 */
	public Boolean popBool() {
		byte b = mBuffer.get();
		return (b == 1) ? true : false;
	}

	public byte popByte() {
		return mBuffer.get();
	}

	/**
	 * Reads a little-endian 16-bit length and then that many bytes; a negative length returns null
	 * without consuming anything more.
	 */
	public byte[] popBytes() {
		short sz = mBuffer.getShort();
		byte[] byteArr = null;
		if (sz >= 0) {
			byteArr = new byte[sz];
			mBuffer.get(byteArr);
		}
		return byteArr;
	}

	public byte[] popBytes32() {
		int sz = mBuffer.getInt();
		byte[] byteArr = null;
		if (sz >= 0) {
			byteArr = new byte[sz];
			mBuffer.get(byteArr);
		}
		return byteArr;
	}

	public int popInt() {
		return mBuffer.getInt();
	}

	public long popInt64() {
		return mBuffer.getLong();
	}

	public int[] popIntArray() {
		int[] values;
		int len = popInt();
		values = new int[len];
		for (int i = 0; i < len; i++) {
			values[i] = popInt();
		}
		return values;
	}

	/**
	 * The new instance comes from the class's no-argument constructor, then takes over this buffer
	 * at its current position, so it reads on from where this object stopped.
	 */
	public Marshallable popMarshallable(Class<? extends Marshallable> cls) {
		Marshallable msh = null;
		try {
			msh = cls.newInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		msh.unmarshall(mBuffer);
		return msh;
	}

	public short popShort() {
		return mBuffer.getShort();
	}

	public short[] popShortArray() {
		int sz = popInt();
		short[] ret = new short[sz];
		for (int i = 0; i < sz; i++) {
			ret[i] = popShort();
		}
		return ret;
	}

	/**
	 * Decodes one byte per char as ISO-8859-1. A negative length gives null here and in
	 * popString16UTF8, but "" in the charset-taking and 32-bit forms.
	 */
	public String popString16() {
		short sz = mBuffer.getShort();
		if (sz >= 0) {
			byte[] strArr = new byte[sz];
			mBuffer.get(strArr);
			try {
				return new String(strArr, "ISO-8859-1");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public String popString16(String ccode) {
		short sz = mBuffer.getShort();
		if (sz >= 0) {
			byte[] strArr = new byte[sz];
			mBuffer.get(strArr);
			try {
				return new String(strArr, ccode);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return "";
	}

	public String popString16UTF8() {
		short sz = mBuffer.getShort();
		if (sz >= 0) {
			byte[] strArr = new byte[sz];
			mBuffer.get(strArr);
			try {
				return new String(strArr, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public String popString32() {
		int sz = mBuffer.getInt();
		if (sz >= 0) {
			byte[] strArr = new byte[sz];
			mBuffer.get(strArr);
			try {
				return new String(strArr, "ISO-8859-1");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return "";
	}

	public String popString32(String csname) {
		int sz = mBuffer.getInt();
		if (sz >= 0) {
			byte[] strArr = new byte[sz];
			mBuffer.get(strArr);
			try {
				return new String(strArr, csname);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return "";
	}

	public void pushBool(Boolean b) {
		byte bb = (byte) (b ? 1 : 0);
		check_capactiy(1);
		mBuffer.put(bb);
	}

	public void pushByte(byte b) {
		check_capactiy(1);
		mBuffer.put(b);
	}

	/**
	 * A null array is written as length 0, so it pops back as an empty array, not null. For
	 * example, {1,2,3} becomes the bytes 03 00 01 02 03.
	 */
	public void pushBytes(byte[] byteArr) {
		if (byteArr == null) {
			check_capactiy(2);
			mBuffer.putShort((short) 0);
		} else {
			check_capactiy(byteArr.length + 2);
			mBuffer.putShort((short) byteArr.length);
			mBuffer.put(byteArr);
		}

	}

	public void pushBytes32(byte[] byteArr) {
		if (byteArr == null) {
			check_capactiy(4);
			mBuffer.putInt(0);
		} else {
			check_capactiy(byteArr.length + 4);
			mBuffer.putInt(byteArr.length);
			mBuffer.put(byteArr);
		}

	}

	public void pushInt(int n) {
		check_capactiy(4);
		mBuffer.putInt(n);
	}

	public void pushInt64(long n) {
		check_capactiy(8);
		mBuffer.putLong(n);
	}

	/**
	 * A null array is written as count 0 and reads back as an empty array.
	 */
	public void pushIntArray(int[] values) {
		if (values == null) {
			pushInt(0);
		} else {
			int sz = values.length;
			pushInt(sz);
			for (int i = 0; i < sz; i++) {
				pushInt(values[i]);
			}
		}
	}

	/**
	 * Each element is unboxed before it is written.
	 */
	public void pushIntArray(Integer[] values) {
		if (values == null) {
			pushInt(0);
		} else {
			int sz = values.length;
			pushInt(sz);
			for (int i = 0; i < sz; i++) {
				pushInt(values[i]);
			}
		}
	}

	/**
	 * A null argument writes nothing at all, so a reader sees no marker for it.
	 */
	public void pushMarshallable(Marshallable im) {
		if (im != null) {
			im.marshall(mBuffer);
		}
	}

	public void pushShort(short n) {
		check_capactiy(2);
		mBuffer.putShort(n);
	}

	public void pushShortArray(short[] values) {
		if (values == null) {
			pushInt(0);
		} else {
			int sz = values.length;
			pushInt(sz);
			for (int i = 0; i < sz; i++) {
				pushShort(values[i]);
			}
		}
	}

	/**
	 * The prefix counts bytes, not chars, from the platform default charset: under UTF-8, "é"
	 * writes length 2.
	 */
	public void pushString16(String s) {
		if (s == null) {
			check_capactiy(2);
			mBuffer.putShort((short) 0);
		} else {
			check_capactiy(2 + s.getBytes().length);
			mBuffer.putShort((short) s.getBytes().length);
			if (s.getBytes().length > 0) {
				mBuffer.put(s.getBytes());
			}
		}
	}

	public void pushString32(String s) {
		if (s == null) {
			check_capactiy(4);
			mBuffer.putInt(0);
		} else {
			check_capactiy(4 + s.getBytes().length);
			mBuffer.putInt(s.getBytes().length);
			if (s.getBytes().length > 0) {
				mBuffer.put(s.getBytes());
			}
		}
	}

	/**
	 * If ccode is not supported, the first getBytes call throws before anything is written, so the
	 * buffer is unchanged apart from a stack trace.
	 */
	public void pushString32(String s, String ccode) {
		if (s == null) {
			check_capactiy(4);
			mBuffer.putInt(0);
		} else {
			try {
				check_capactiy(4 + s.getBytes(ccode).length);
				mBuffer.putInt(s.getBytes(ccode).length);
				if (s.getBytes().length > 0) {
					mBuffer.put(s.getBytes(ccode));
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Adopts the given buffer with its current position and byte order unchanged.
	 */
	public void unmarshall(ByteBuffer in) {
		mBuffer = in;
	}

	/**
	 * ByteBuffer.wrap shares the array without copying; reading starts at index 0 in little-endian
	 * order.
	 */
	public void unmarshall(byte[] in) {
		mBuffer = ByteBuffer.wrap(in);
		mBuffer.order(ByteOrder.LITTLE_ENDIAN);
	}

	/**
	 * One buffer serves both directions: after pushes its position counts the bytes written, and
	 * during pops it marks the next byte to read.
	 */
	protected ByteBuffer mBuffer = null;
	private static final int g_default_buffer_cap = 1024;
	private static final String TAG = "smartdns";
}
