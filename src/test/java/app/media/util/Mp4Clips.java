/*
 * Builds a small MP4 file with mp4parser from one synthetic video track. write wraps a VideoTrack
 * in a Movie, DefaultMp4Builder lays out the boxes, and the container goes out through the file's
 * channel. VideoTrack answers everything the builder asks (timescale, size, one visual sample
 * entry, per-sample durations and samples), all derived from the frame count alone.
 */
package app.media.util;

import com.coremedia.iso.boxes.SampleDescriptionBox;
import com.coremedia.iso.boxes.sampleentry.VisualSampleEntry;
import com.googlecode.mp4parser.authoring.AbstractTrack;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.SampleImpl;
import com.googlecode.mp4parser.authoring.TrackMetaData;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Writes small MP4 clips with one video track, as a recorder's capture would. */
public final class Mp4Clips {
    private Mp4Clips() {
    }

    /** A clip of frames samples of 100 ms each (timescale 1000). */
    public static void write(File file, int frames) throws IOException {
        Movie movie = new Movie();
        movie.addTrack(new VideoTrack(frames));
        FileOutputStream out = new FileOutputStream(file);
        new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
        out.close();
    }

    static final class VideoTrack extends AbstractTrack {
        private final int frames;
        private final TrackMetaData meta = new TrackMetaData();
        private final SampleDescriptionBox stsd = new SampleDescriptionBox();

        VideoTrack(int frames) {
            super("video");
            this.frames = frames;
            // The metadata and the sample entry both carry 320x240, so the track header and the
            // sample description agree.
            meta.setTimescale(1000);
            meta.setWidth(320);
            meta.setHeight(240);
            VisualSampleEntry avc1 = new VisualSampleEntry(VisualSampleEntry.TYPE3);
            avc1.setWidth(320);
            avc1.setHeight(240);
            stsd.addBox(avc1);
        }

        @Override
        public SampleDescriptionBox getSampleDescriptionBox() {
            return stsd;
        }

        @Override
        public long[] getSampleDurations() {
            // A new array on each call, one entry per sample, matching the count getSamples
            // returns; at timescale 1000, 100 units is 100 ms, so frames = 5 gives a 500-unit,
            // half-second clip.
            long[] durations = new long[frames];
            Arrays.fill(durations, 100);
            return durations;
        }

        @Override
        public TrackMetaData getTrackMetaData() {
            return meta;
        }

        @Override
        public String getHandler() {
            return "vide";
        }

        @Override
        public List<Sample> getSamples() {
            List<Sample> samples = new ArrayList<Sample>();
            for (int i = 0; i < frames; i++) {
                // Each sample is a fresh five-byte buffer whose last byte is its index, so
                // neighbouring samples differ; the list is rebuilt on every call.
                samples.add(new SampleImpl(ByteBuffer.wrap(new byte[]{0, 0, 0, 1, (byte) i})));
            }
            return samples;
        }

        /**
         * Nothing to release, since every sample is built in memory.
         */
        @Override
        public void close() {
        }
    }
}
