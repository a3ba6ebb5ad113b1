package com.selbezo.core.callback;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

/**
 * A multipart form body that tells, while it is written to the server, how many bytes have gone
 * so far: the upload tasks turn that into their progress.
 */
public class ProgressMultipartEntity extends MultipartEntity {

    public interface ProgressListener2 {
        void onProgress(long loaded);
    }

    private final ProgressListener2 listener;

    public ProgressMultipartEntity(HttpMultipartMode mode, String boundary, Charset charset, ProgressListener2 listener) {
        super(mode, boundary, charset);
        this.listener = listener;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        super.writeTo(new FilterOutputStream(out) {
            private long loaded;

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
                loaded += len;
                listener.onProgress(loaded);
            }

            @Override
            public void write(int b) throws IOException {
                out.write(b);
                loaded++;
                listener.onProgress(loaded);
            }
        });
    }
}
