/*
 * Reads, builds and serializes the 44-byte header of a wave file, always as little-endian values
 * at fixed byte offsets. readFromFile decodes the fields of an existing file and returns null if
 * it cannot be opened or read, or if its three leading identifiers do not match the stored ones.
 * create fills in a mono 16-bit format 1 header for a given sample rate and audio length. toBytes
 * writes the fields back at the same offsets readFromFile reads them from, so a header read from
 * one file can be changed and then written to another.
 */
package com.norratia.android.assets;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Representation of the header of a .wave file.
 **/
final class WavHeader {
	private static final byte[] RIFF_ID = {};
    private static final byte[] WAVE_ID = {};
    private static final byte[] FMT_ID = {};
    private static final byte[] DATA_ID = {};

    /**
     * Both sizes are public so a caller can reset them and write the real totals later, after the
     * audio length is known.
     */
    public int fileSize = 0;
    public int dataChunkSize = 0;

    private short audioFormat;
    private short numChannels;
    private int sampleRate;
    public int byteRate;
    private short blockAlign;
    public short bitsPerSample;

    /**
     * Any IOException, including the identifier mismatch thrown below, leads to a null return
     * rather than a partly filled header; errors while closing the file are ignored.
     */
    public static WavHeader readFromFile(String path) {
        WavHeader header = new WavHeader();

        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(path, "");

            byte[] riffId = new byte[4];
            byte[] waveId = new byte[4];
            byte[] fmtId = new byte[4];
            raf.seek(0);
            raf.read(riffId);
            raf.seek(8);
            raf.read(waveId);
            raf.seek(12);
            raf.read(fmtId);

            // The identifiers are checked before any field is decoded, so a mismatch never yields
            // a half-read header.
            if (!Arrays.equals(riffId, RIFF_ID) || !Arrays.equals(waveId, WAVE_ID) || !Arrays.equals(fmtId, FMT_ID)) {
                throw new IOException("File is not a .wav file.");
            }

            byte[] intBytes = new byte[4];
            byte[] shortBytes = new byte[2];

            // Fields are read in offset order: size at 4, format fields from 20 to 35, data size
            // at 40; the identifier at offset 36 is not compared.
            raf.seek(4);
            raf.read(intBytes);
            header.fileSize = bytesToInt(intBytes);

            raf.seek(20);
            raf.read(shortBytes);
            header.audioFormat = bytesToShort(shortBytes);

            raf.seek(22);
            raf.read(shortBytes);
            header.numChannels = bytesToShort(shortBytes);

            raf.seek(24);
            raf.read(intBytes);
            header.sampleRate = bytesToInt(intBytes);

            raf.seek(28);
            raf.read(intBytes);
            header.byteRate = bytesToInt(intBytes);

            raf.seek(32);
            raf.read(shortBytes);
            header.blockAlign = bytesToShort(shortBytes);

            raf.seek(34);
            raf.read(shortBytes);
            header.bitsPerSample = bytesToShort(shortBytes);

            raf.seek(40);
            raf.read(intBytes);
            header.dataChunkSize = bytesToInt(intBytes);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (raf != null) {
                    raf.close();
                }
            } catch (IOException e) {

            }
        }

        return header;
    }

    /**
     * Example: sampleRate 44100 gives byteRate 44100*1*16/8 = 88200 and blockAlign 2;
     * audioByteLength 1000 gives fileSize 8+16+12+1000 = 1036, which is the 44-byte header minus
     * the 8 bytes of the leading identifier and size field, plus the audio.
     */
    public static WavHeader create(int sampleRate, int audioByteLength) {
        WavHeader header = new WavHeader();
        header.audioFormat = 1;
        header.numChannels = 1;
        header.bitsPerSample = 1 * 16;
        header.sampleRate = sampleRate;
        header.byteRate = sampleRate * header.numChannels * header.bitsPerSample / 8;
        header.blockAlign = (short)(header.numChannels * header.bitsPerSample / 8);
        header.fileSize = 8 + 16 + 12 + audioByteLength;
        header.dataChunkSize = audioByteLength;
        return header;
    }
    
    /**
     * Utility method to convert an integer to a byte array with length 4.
     */
    private static byte[] intToBytes(int num) {
        ByteBuffer buf = ByteBuffer.allocate(4);
        // The wave format stores its multi-byte values little-endian, so all four conversion
        // helpers set this order before reading or writing.
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.putInt(num);
        return buf.array();
    }

    private static int bytesToInt(byte[] bytes) {
        ByteBuffer buf = ByteBuffer.wrap(bytes);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        return buf.getInt();
    }
    
    /**
     * Utility method to convert a short to a byte array with length 2.
     */
    private static byte[] shortToBytes(short num) {
        ByteBuffer buf = ByteBuffer.allocate(2);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.putShort(num);
        return buf.array();
    }

    private static short bytesToShort(byte[] bytes) {
        ByteBuffer buf = ByteBuffer.wrap(bytes);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        return buf.getShort();
    }

    public byte[] toBytes() {
        // The field widths add up to 44 bytes, matching the offsets used in readFromFile.
        int totalLength = 4 + 4 + 4 + 4 + 4 + 2 + 2 + 4 + 4 + 2 + 2 + 4 + 4;

        byte[] bytes = new byte[totalLength];
        System.arraycopy(RIFF_ID, 0, bytes, 0, 4);
        System.arraycopy(intToBytes(this.fileSize), 0, bytes, 4, 4);
        System.arraycopy(WAVE_ID, 0, bytes, 8, 4);
        System.arraycopy(FMT_ID, 0, bytes, 12, 4);
        // The format chunk length is always written as 16, whatever value the source file held,
        // because only the 16 bytes of fields at offsets 20 to 35 are kept.
        System.arraycopy(intToBytes(16), 0, bytes, 16, 4);
        System.arraycopy(shortToBytes(audioFormat), 0, bytes, 20, 2);
        System.arraycopy(shortToBytes(numChannels), 0, bytes, 22, 2);
        System.arraycopy(intToBytes(sampleRate), 0, bytes, 24, 4);
        System.arraycopy(intToBytes(byteRate), 0, bytes, 28, 4);
        System.arraycopy(shortToBytes(blockAlign), 0, bytes, 32, 2);
        System.arraycopy(shortToBytes(bitsPerSample), 0, bytes, 34, 2);
        System.arraycopy(DATA_ID, 0, bytes, 36, 4);
        System.arraycopy(intToBytes(dataChunkSize), 0, bytes, 40, 4);

        return bytes;
    }

    @Override
    public String toString() {
	   String formatted = "WavHeader{";
	   formatted += "audioFormat:"+audioFormat+",";
	   formatted += "numChannels:"+numChannels+",";
	   formatted += "bitsPerSample:"+bitsPerSample+",";
	   formatted += "sampleRate:"+sampleRate+",";
	   formatted += "byteRate:"+byteRate+",";
	   formatted += "blockAlign:"+blockAlign+",";
	   formatted += "fileSize:"+fileSize+",";
	   formatted += "dataChunkSize:"+dataChunkSize+"}";
       return formatted;
    }
}
