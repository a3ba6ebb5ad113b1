/*
 * Each record is written to its own file at add and read back by takeBatch without being removed.
 * A file is deleted when markSent reports it sent or when it cannot be read back, so a failed
 * upload leaves its records for a later batch.
 */
package com.dallevex.statistics.cache;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * One file per record in the app's files/statistics folder, named by its tag: the send time,
 * then the payload. So records not sent while offline are still there on the next start.
 */
public class DiskReportStore implements PersistentStore {
    private final File dir;

    public DiskReportStore(Context context) {
        dir = new File(context.getFilesDir(), "statistics");
        dir.mkdirs();
    }

    /**
     * Hex-encodes the tag with two lowercase digits per byte, so {0x0a, 0xff} becomes "0aff"; tag
     * reverses this.
     */
    private static String name(byte[] tag) {
        StringBuilder sb = new StringBuilder();
        for (byte b : tag) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static byte[] tag(String name) {
        // Decodes two characters per byte, so an odd last character is dropped.
        byte[] b = new byte[name.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(name.substring(i * 2, i * 2 + 2), 16);
        }
        return b;
    }

    @Override
    public synchronized boolean add(ReportRecord record) {
        if (record.getExtra() == null || record.getPayload() == null) {
            return false;
        }
        // A second record with the same tag overwrites the first one's file.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, name(record.getExtra()))))) {
            out.writeLong(record.getSendTime());
            out.write(record.getPayload());
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public synchronized Collection<ReportRecord> takeBatch(int maxBatchSize, long validTimestamp) {
        List<ReportRecord> batch = new ArrayList<>();
        File[] files = dir.listFiles();
        if (files == null) {
            return batch;
        }
        for (File f : files) {
            // listFiles has no set order, so the records that fill a batch are not chosen by send
            // time.
            if (batch.size() >= maxBatchSize) {
                break;
            }
            try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
                long sendTime = in.readLong();
                // Records due at or after validTimestamp stay for a later batch.
                if (sendTime >= validTimestamp) {
                    continue;
                }
                // The body is everything after the 8-byte send time.
                byte[] payload = new byte[(int) f.length() - 8];
                in.readFully(payload);
                ReportRecord record = new ReportRecord();
                record.setSendTime(sendTime);
                record.setPayload(payload);
                record.setExtra(tag(f.getName()));
                batch.add(record);
            } catch (Exception e) {
                // An unreadable file, for example one shorter than 8 bytes, is deleted so it does
                // not fail every batch.
                f.delete();
            }
        }
        return batch;
    }

    /**
     * Nothing to do, because add already wrote the file.
     */
    @Override
    public void flush() {
    }

    @Override
    public synchronized void markSent(Object[] tags, boolean sent) {
        // On failure the files stay, so the records come back in the next takeBatch.
        if (!sent) {
            return;
        }
        for (Object tag : tags) {
            if (tag instanceof byte[]) {
                new File(dir, name((byte[]) tag)).delete();
            }
        }
    }
}
