/*
 * Reads big-endian bit fields from a ByteBuffer, counting bits from the position the buffer had
 * when the reader was built. It also has a static helper that fetches a URL and parses the JSON
 * reply with Gson. Each readBits call advances one running bit offset, so reads on one instance
 * must come in stream order.
 */
package com.norratia.android.server.api.client;

import com.norratia.android.server.request.GenericModelRequest;
import com.norratia.android.server.model.sdk.GenericResponseModel;

import java.lang.reflect.Type;
import java.nio.ByteBuffer;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public final class BitReader
{
    private int bitOffset;
    private ByteBuffer buffer;
    private int startPosition;

    public BitReader(ByteBuffer byteBuffer)
    {
        this.buffer = byteBuffer;
        this.startPosition = byteBuffer.position();
    }

    public static GenericResponseModel<?> fetchJson(String url) {
        GenericModelRequest request = new GenericModelRequest(url);
        DefaultHttpClient client = new DefaultHttpClient();
        try {
            HttpResponse response = client.execute(request);
                // Any other status, and any exception, gives null; the connection manager is shut
                // down either way.
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String stringResponse = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
                    Type type = new com.google.gson.reflect.TypeToken<GenericResponseModel<?>>() {
                    }.getType();
                    return (GenericResponseModel) new com.google.gson.Gson().fromJson(stringResponse, type);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                client.getConnectionManager().shutdown();
            }
        return null;
	}

    public final int bitsRemaining() {
        // Example: with 4 bytes past startPosition and 10 bits read, this gives 32 - 10 = 22.
        return 8 * (this.buffer.limit() - this.startPosition) - this.bitOffset;
    }

    // Reads the next bits as a big-endian value and moves the buffer position past the last byte touched.
    public final int readBits(int bitsRead) {
        int joinBits;
        int value = 0xFF & this.buffer.get(this.startPosition + this.bitOffset / 8);
        int bitsLeft = 8 - this.bitOffset % 8;
        
        if (bitsRead <= bitsLeft) {
            // Example: at offset 2, reading 3 bits shifts left by 2 and masks to drop the used
            // bits, then shifts right by 2 + (6 - 3) = 5, leaving only the three wanted bits.
            joinBits = (value << this.bitOffset % 8 & 0xFF)
                    >> this.bitOffset % 8 + (bitsLeft - bitsRead);
            this.bitOffset += bitsRead;
        } else {
            int bitsRemaining = bitsRead - bitsLeft;
            // A field that crosses a byte boundary is split. Example: at offset 5, reading 6 bits
            // takes 3 bits, then 3 from the next byte, and joins them as (first << 3) + second.
            joinBits = (readBits(bitsLeft) << bitsRemaining)
                    + readBits(bitsRemaining);
        }
        double offset = (double) this.bitOffset;
        Double.isNaN(offset);
        // Rounds up so that a partly read byte counts as consumed: after 10 bits, the position is
        // startPosition + 2.
        this.buffer.position(this.startPosition + (int) Math.ceil(offset / 8.0d));
        return joinBits;
    }
}
