/*
 * Reads bit fields most significant bit first from a ByteBuffer, counting from the position the
 * buffer had when the reader was made. After each read it sets the buffer's position just past the
 * last byte touched, so byte-level reads can continue from there. A static fetchModel loads a
 * generic model over HTTP.
 */
package com.norratia.android.server.api;

import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.request.GenericModelRequest;

import java.lang.reflect.Type;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.apache.http.HttpStatus;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public final class BitReader {
    private int startPosition;
    private ByteBuffer buffer;
    private int bitPosition;

    public BitReader(ByteBuffer buffer) {
        this.buffer = buffer;
        this.startPosition = buffer.position();
    }


    public final int readBits(int n) {
        int b = buffer.get(startPosition + bitPosition / 8);
        // Undoes sign extension so the byte is 0 to 255.
        if (b < 0) b += 256;
        int rem = 8 - (bitPosition % 8);
        int result;
        if (n <= rem) {
            // The left shift drops bits already used and the right shift keeps the next n; for
            // bitPosition 6 and n 2, b << 6 lifts the low two bits to the top and >> 6 brings them
            // down.
            result = ((b << bitPosition % 8) & 0xFF) >> ((rem - n) + bitPosition % 8);
            bitPosition += n;
        } else {
            // A field crossing a byte boundary is split: at bitPosition 6 with n 4, two bits
            // remain, so the result is readBits(2) << 2 plus readBits(2) from the top of the next
            // byte.
            n -= rem;
            result = readBits(rem) << n;
            result += readBits(n);
        }
        ((Buffer) buffer).position(startPosition + (int) Math.ceil(((double) bitPosition) / 8));
        return result;
    }

    public final int remainingBits() {
        return ((buffer.limit() - startPosition) << 3) - bitPosition;
    }

    /**
     * Same flow as the other fetchModel methods but with a GenericModelRequest; null on a non-200
     * status or any exception.
     */
    public static GenericResponseModel<?> fetchModel(String appId) {
        GenericModelRequest r = new GenericModelRequest(appId);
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
