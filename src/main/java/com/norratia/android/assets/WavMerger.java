package com.norratia.android.assets;

import com.norratia.android.Norratia;
import com.norratia.android.core.VoiceTrack;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * Utility class for merging voice clips into one .wav file.
 */
public final class WavMerger {
    /**
     * Merges all the given voice clips into a single file. Each clip is cut to, or padded with
     * silence up to, the length given for it.
     *
     * @param clips The voice track holding the paths of the clips and of the merged file.
     * @param clipTimestamps List of durations for each clip in microseconds.
     */
    public static void mergeVoiceClips(VoiceTrack clips, long[] clipTimestamps) {
        // if one of the voice clips is missing, then skip voice merging altogether
        for (int i = 0; i < clips.clipCount; i++) {
            File f = new File(clips.getClipPath(i));
            if (!f.canRead()) {
                Norratia.Logger.warn("Missing voice clip " + i + ", disabling voice track");
                for (int j = 0; j < clips.clipCount; j++) {
                    new File(clips.getClipPath(j)).delete();
                }
                return;
            }
        }

        // just copy in the first voice clip if there's only one
        if (clips.clipCount == 1) {
            File single = new File(clips.getClipPath(0));
            File mergedFile = new File(clips.getMergedPath());
            single.renameTo(mergedFile);
            return;
        }

        // else merge all the intermediate voice clips by concatenating their aud data
        try {
            FileOutputStream outStream = new FileOutputStream(clips.getMergedPath());
            WavHeader wavFileHeader = WavHeader.readFromFile(clips.getClipPath(0));
            if (wavFileHeader == null) {
                outStream.close();
                new File(clips.getMergedPath()).delete();
                return;
            }

            // mark these as zero since we don't know the size yet, and we can't write
            // the real size until we process all the clips
            wavFileHeader.dataChunkSize = 0;
            wavFileHeader.fileSize = 0;
            writeHeader(outStream, wavFileHeader);

            // Concatenate all of the aud data from each clip together
            double startTimestamp;
            double endTimestamp;

            for (int i = 0; i < clips.clipCount; i++) {
                // Skip over the headers, and read out the aud data in bits and pieces
                // so that we don't run out of memory for long audio clips
                WavHeader currHeader;
                currHeader = WavHeader.readFromFile(clips.getClipPath(i));
                if (currHeader == null) {
                    outStream.close();
                    new File(clips.getMergedPath()).delete();
                    return;
                }

                // Calculate the number of bytes from this clip that we need to grab
                startTimestamp = clipTimestamps[i];
                endTimestamp = currHeader.byteRate;
                endTimestamp /= 1e6;
                endTimestamp *= startTimestamp;
                int toRead = (int)endTimestamp; 
                if (toRead % (wavFileHeader.bitsPerSample / 8) == 1) {
                    toRead -= toRead % (wavFileHeader.bitsPerSample / 8);
                }

                wavFileHeader.dataChunkSize += toRead;
                
                FileInputStream inStream = new FileInputStream(clips.getClipPath(i));
                long totalLeft = toRead;
                long skipped = 0;
                do {
                    skipped += inStream.skip(44);
                } while(skipped < 44);

                int bufSize = 500 * 1024;
                byte[] bytes = new byte[bufSize];
                long read;
                while ((read = inStream.read(bytes)) != -1 && totalLeft > 0) {
                    if (read > totalLeft) {
                        read = totalLeft;
                    }
                    totalLeft -= read;
                    outStream.write(bytes, 0, (int)read);
                }

                inStream.close();

                // In the event that the voice clip isn't long enough, fill with silence
                if (totalLeft > 0) {
                    int fill = (int)totalLeft;
                    Arrays.fill(bytes, (byte)0);
                    while (fill > 0) {
                        int toWrite = Math.min(bufSize, fill);
                        outStream.write(bytes, 0, toWrite);
                        fill -= toWrite;
                    }
                }
                
                // We don't need this file anymore. Delete it.
                (new File(clips.getClipPath(i))).delete();
            }

            outStream.close();

            // Write out the actual file length and data chunk size into the header at the very end
            wavFileHeader.fileSize = wavFileHeader.dataChunkSize + 8 + 16 + 12;
            writeHeaderToFile(clips.getMergedPath(), wavFileHeader);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void writeHeader(FileOutputStream out, int audioByteRate) throws IOException {
        WavHeader header = WavHeader.create(audioByteRate, 0);
        writeHeader(out, header);
    }

    private static void writeHeader(FileOutputStream out, WavHeader header) throws IOException {
        byte[] headerBytes = header.toBytes();
        out.write(headerBytes, 0, headerBytes.length);
    }

    public static void writeHeaderToFile(String path, int audioByteRate, int audioByteLength) throws IOException {
        WavHeader header = WavHeader.create(audioByteRate, audioByteLength);
        writeHeaderToFile(path, header);
    }

    private static void writeHeaderToFile(String path, WavHeader header) throws IOException {
        byte[] headerBytes = header.toBytes();
        RandomAccessFile raf = new RandomAccessFile(path, "");
        raf.seek(0);
        raf.write(headerBytes);
        raf.close();
    }
}
