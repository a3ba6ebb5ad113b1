/*
 * Holds an AVC decoder configuration record and converts it to and from bytes. The ByteBuffer
 * constructor parses one from the buffer's position, write() emits the same layout, and
 * getContentSize() predicts how many bytes write() produces. Byte fields go through
 * IsoTypeReader/IsoTypeWriter and packed sub-byte fields through BitReader or BitWriterBuffer, all
 * on one shared buffer position, so the three must keep the same field order. Parameter sets are
 * stored as raw bytes and exposed as hex strings, and a static fetchModel loads a profile model
 * over HTTP.
 */
package com.norratia.android.server.api;

import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.request.ProfileModelRequest;

import java.lang.reflect.Type;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public final class AvcConfigBox {
    private int configurationVersion;
    private int profileIndication;
    private int profileCompatibility;
    private int levelIndication;
    /**
     * Defaults are all ones for the field width (63 is six set bits, 7 is three); parsing
     * overwrites them with the input's bits.
     */
    private int reserved1 = 63;
    public int lengthSizeMinusOne;
    private int reserved2 = 7;

    private List<byte[]> sequenceParameterSets = new ArrayList<byte[]>();
    private List<byte[]> pictureParameterSets = new ArrayList<byte[]>();
    /**
     * Starts true; the parsing constructor clears it when fewer than 4 bytes follow the picture
     * sets, which suppresses the extension block in both write() and getContentSize().
     */
    private boolean hasExtensions = true;


    private int reserved3 = 31;
    private int chromaFormat = 1;
    private int reserved4 = 31;
    private int bitDepthLumaMinus8 = 0;
    private int reserved5 = 31;
    private int bitDepthChromaMinus8 = 0;
    private List<byte[]> sequenceParameterSetExts = new ArrayList<byte[]>();

    public AvcConfigBox() {

    }

    /**
     * bb needs at least getContentSize() bytes remaining. Counts are stored in 5 bits (sequence
     * sets) or 8 bits (picture and extension sets) and each set length in 16 bits, so at most 31
     * sequence sets, 255 picture or extension sets and 65535 bytes per set fit.
     */
    public final void write(ByteBuffer bb) {
        com.coremedia.iso.IsoTypeWriter.writeUInt8(bb, configurationVersion);
        com.coremedia.iso.IsoTypeWriter.writeUInt8(bb, profileIndication);
        com.coremedia.iso.IsoTypeWriter.writeUInt8(bb, profileCompatibility);
        com.coremedia.iso.IsoTypeWriter.writeUInt8(bb, levelIndication);
        com.googlecode.mp4parser.boxes.mp4.objectdescriptors.BitWriterBuffer bitWriter = new com.googlecode.mp4parser.boxes.mp4.objectdescriptors.BitWriterBuffer(bb);
        // 6 reserved bits plus 2 length bits, then 3 reserved bits plus the 5-bit count, make
        // exactly two bytes, so the length-prefixed sets after them start on a byte boundary.
        bitWriter.writeBits(reserved1, 6);
        bitWriter.writeBits(lengthSizeMinusOne, 2);
        bitWriter.writeBits(reserved2, 3);
        bitWriter.writeBits(sequenceParameterSets.size(), 5);
        for (byte[] sequenceParameterSet : sequenceParameterSets) {
            com.coremedia.iso.IsoTypeWriter.writeUInt16(bb, sequenceParameterSet.length);
            bb.put(sequenceParameterSet);
        }
        com.coremedia.iso.IsoTypeWriter.writeUInt8(bb, pictureParameterSets.size());
        for (byte[] pictureParameterSet : pictureParameterSets) {
            com.coremedia.iso.IsoTypeWriter.writeUInt16(bb, pictureParameterSet.length);
            bb.put(pictureParameterSet);
        }
        // getContentSize and the parsing constructor test this same condition, so any change must
        // be made in all three places.
        if (hasExtensions &&
                (profileIndication == 100 ||
                        profileIndication == 110 ||
                        profileIndication == 122 ||
                        profileIndication == 144)) {
            // A fresh bit writer starts after the picture sets and packs three bytes as 6+2, 5+3
            // and 5+3 bits.
            bitWriter = new com.googlecode.mp4parser.boxes.mp4.objectdescriptors.BitWriterBuffer(bb);

            bitWriter.writeBits(reserved3, 6);
            bitWriter.writeBits(chromaFormat, 2);
            bitWriter.writeBits(reserved4, 5);
            bitWriter.writeBits(bitDepthLumaMinus8, 3);
            bitWriter.writeBits(reserved5, 5);
            bitWriter.writeBits(bitDepthChromaMinus8, 3);
            com.coremedia.iso.IsoTypeWriter.writeUInt8(bb, sequenceParameterSetExts.size());
            for (byte[] sequenceParameterSetExt : sequenceParameterSetExts) {
                com.coremedia.iso.IsoTypeWriter.writeUInt16(bb, sequenceParameterSetExt.length);
                bb.put(sequenceParameterSetExt);
            }
        }
    }

    /**
     * Mirrors write() byte for byte. Example: one 4-byte sequence set and one 3-byte picture set
     * with a non-extension profile gives 6 + (2+4) + 1 + (2+3) = 18.
     */
    public final long getContentSize() {
        long size = 6;
        for (byte[] sequenceParameterSet : sequenceParameterSets) {
            size += 2;
            size += sequenceParameterSet.length;
        }
        size++;
        for (byte[] pictureParameterSet : pictureParameterSets) {
            size += 2;
            size += pictureParameterSet.length;
        }

        if (hasExtensions &&
                (profileIndication == 100 ||
                        profileIndication == 110 ||
                        profileIndication == 122 ||
                        profileIndication == 144)) {
            // Three packed bit-field bytes plus the extension count byte.
            size += 4;

            for (byte[] sequenceParameterSetExt : sequenceParameterSetExts) {
                size += 2;
                size += sequenceParameterSetExt.length;
            }
        }
        return size;
    }

    /**
     * Reads from inp's current position and leaves it just after the last field read; inp.get
     * throws BufferUnderflowException when a declared set length exceeds what remains.
     */
    public AvcConfigBox(ByteBuffer inp) {

        configurationVersion = com.coremedia.iso.IsoTypeReader.readUInt8(inp);
        profileIndication = com.coremedia.iso.IsoTypeReader.readUInt8(inp);
        profileCompatibility = com.coremedia.iso.IsoTypeReader.readUInt8(inp);
        levelIndication = com.coremedia.iso.IsoTypeReader.readUInt8(inp);
        // BitReader moves inp past each byte it touches, so after these 16 bits inp is two bytes
        // on and the 16-bit length reads that follow line up.
        BitReader bitReader = new BitReader(inp);
        reserved1 = bitReader.readBits(6);
        lengthSizeMinusOne = bitReader.readBits(2);

        reserved2 = bitReader.readBits(3);

        long numOfSequenceParameterSets = bitReader.readBits(5);

        for (int i = 0; i < numOfSequenceParameterSets; i++) {
            byte[] sequenceParameterSetNALUnit = new byte[com.coremedia.iso.IsoTypeReader.readUInt16(inp)];
            inp.get(sequenceParameterSetNALUnit);
            sequenceParameterSets.add(sequenceParameterSetNALUnit);
        }

        long numofPictureParameterSets = com.coremedia.iso.IsoTypeReader.readUInt8(inp);
        for (int i = 0; i < numofPictureParameterSets; i++) {
            byte[] pictureParameterSetNALUnit = new byte[com.coremedia.iso.IsoTypeReader.readUInt16(inp)];
            inp.get(pictureParameterSetNALUnit);
            pictureParameterSets.add(pictureParameterSetNALUnit);
        }
        // Four bytes is the smallest extension block (three bit-field bytes and a count), so a
        // shorter tail is treated as having none.
        if (inp.remaining() < 4) {
            hasExtensions = false;
        }

        // High profiles carry chroma format, bit depths and extension sets after the parameter sets
        if (hasExtensions &&
                (profileIndication == 100 ||
                        profileIndication == 110 ||
                        profileIndication == 122 ||
                        profileIndication == 144)) {
            bitReader = new BitReader(inp);
            reserved3 = bitReader.readBits(6);
            chromaFormat = bitReader.readBits(2);
            reserved4 = bitReader.readBits(5);
            bitDepthLumaMinus8 = bitReader.readBits(3);
            reserved5 = bitReader.readBits(5);
            bitDepthChromaMinus8 = bitReader.readBits(3);
            long numOfSequenceParameterSetExt = com.coremedia.iso.IsoTypeReader.readUInt8(inp);

            for (int i = 0; i < numOfSequenceParameterSetExt; i++) {
                byte[] sequenceParameterSetExtNALUnit = new byte[com.coremedia.iso.IsoTypeReader.readUInt16(inp)];
                inp.get(sequenceParameterSetExtNALUnit);
                sequenceParameterSetExts.add(sequenceParameterSetExtNALUnit);
            }

        } else {
            // -1 marks values that were not read; write() never emits them because it tests the
            // same condition on the same fields.
            chromaFormat = -1;
            bitDepthLumaMinus8 = -1;
            bitDepthChromaMinus8 = -1;
        }
    }

    /**
     * Returns a new list of hex encodings in stored order.
     */
    public final List<String> getSequenceParameterSets() {
        List<String> result = new ArrayList<String>(sequenceParameterSets.size());
        for (byte[] sequenceParameterSet : sequenceParameterSets) {
            result.add(com.coremedia.iso.Hex.encodeHex(sequenceParameterSet));
        }
        return result;
    }

    public final List<String> getPictureParameterSets() {
        List<String> result = new ArrayList<String>(pictureParameterSets.size());
        for (byte[] pictureParameterSet : pictureParameterSets) {
            result.add(com.coremedia.iso.Hex.encodeHex(pictureParameterSet));
        }
        return result;
    }

    /**
     * Sends a ProfileModelRequest for appId and, on status 200, parses the UTF-8 body with Gson
     * into a GenericResponseModel. Any other status, or any exception (printed, not rethrown),
     * yields null. The finally block shuts down the client's connection manager, so each call
     * creates and releases its own client.
     */
    public static GenericResponseModel<?> fetchModel(String appId) {
        ProfileModelRequest r = new ProfileModelRequest(appId);
        GenericResponseModel<?> model = null;
        DefaultHttpClient client = new DefaultHttpClient();
        try {
            org.apache.http.HttpResponse resp = client.execute(r);
            if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String inputStreamAsString = EntityUtils.toString(resp.getEntity(), "UTF-8");
                Type modelType = new com.google.gson.reflect.TypeToken<GenericResponseModel<?>>() {
                }.getType();
                com.google.gson.Gson jsonMapper = new com.google.gson.Gson();
                model = jsonMapper.fromJson(inputStreamAsString, modelType);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            client.getConnectionManager().shutdown();
        }
        return model;
    }

}
