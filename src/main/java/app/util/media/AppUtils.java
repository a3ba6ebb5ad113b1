/*
 * Static helpers for an Android media app, grouped around a few jobs: unit, date, UUID and string
 * conversions; looking up resources by name through the context that NorratiaRuntime supplies;
 * adding an HMAC signature header to outgoing HTTP requests; and joining recorded clips into one
 * MP4 file while measuring each clip. A JSON test config is written to and read from a hidden
 * directory on external storage, and getOutputPath, getTestConfigFile and sha256OfFile build on
 * that same directory. Most resource helpers go through getResourceId and fall back to 0, "" or
 * null when there is no context or the name is unknown. The class holds no state of its own;
 * shared values come from NorratiaRuntime.
 */
package app.util.media;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.norratia.oauth.utils.Checks;
import com.norratia.android.NorratiaRuntime;
import com.coremedia.iso.boxes.TrackBox;
import com.coremedia.iso.boxes.Container;
import com.coremedia.iso.boxes.SchemeTypeBox;
import com.coremedia.iso.IsoFile;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.util.Path;
import com.googlecode.mp4parser.DataSource;
import com.norratia.android.Norratia;
import com.norratia.android.core.ClipSet;
import com.norratia.android.server.api.client.CommentApi;
import app.media.util.CreatorCompat;
import app.media.util.ParcelReader;
import com.norratia.android.server.model.data.TestConfigInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * A collection of utility methods.
 */
public final class AppUtils {


    /**
     * Only null-checks its argument, throwing NullPointerException for null; nothing is stored.
     */
    public AppUtils(Field field) {
        AppUtils.requireNonNull(field);
    }

    /**
     * Scales dp by xdpi / DENSITY_DEFAULT (160) and rounds, so 10 dp at an xdpi of 320 gives 20
     * px; any failure, such as a null context, yields 0 instead of throwing.
     */
    public static int dpToPixels(int dp, Context context) {
        try {
            return Math.round(dp * (context.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
        } catch (Throwable e) {
            return 0;
        }
    }

    /**
     * Narrows a long to int only when it fits; 2147483648L is one past Integer.MAX_VALUE and
     * throws a RuntimeException carrying the value, while -5L returns -5.
     */
    public static int toInt(long l) {
        if (l > Integer.MAX_VALUE || l < Integer.MIN_VALUE) {
            throw new RuntimeException("A cast to int has gone wrong. Please contact the mp4parser discussion group (" + l + ")");
        }
        return (int) l;
    }

    /**
     * Resolves a resource id from its type (passed as className, e.g. "string") and name in the
     * app's own package; 0 comes back both when no context is set and when the name is unknown,
     * and the getXxxResource helpers rely on that 0 making the later lookup throw
     * NotFoundException.
     */
    public static int getResourceId(String className, String resourceName) {
        int package_name;
        Context context = NorratiaRuntime.getContext();
        if (context != null) {
            String package_name2 = context.getPackageName();
            package_name = context.getResources().getIdentifier(resourceName, className, package_name2);
            if (package_name == 0) Norratia.Logger.warn("No resource with name " + resourceName + ", class " + className + ", and package name " + package_name2 + " found, there's probably a Resources.NotFoundException coming...");

        } else {
            Norratia.Logger.warn("Attempted to get resource id without an application context. There's probably a Resources.NotFoundException coming...");
            package_name = 0;
        }
        return package_name;
    }

    /**
     * Integer division drops the milliseconds before the epoch shift, so 1500 ms after 1970 and
     * 1000 ms map to the same second and ntpToDate cannot restore the fraction.
     */
    public static long dateToNtp(Date date) {
        long ntpTime = date.getTime() / 1000;
        ntpTime += 2082844800L;   // shift to seconds since 1904-01-01
        return ntpTime;
    }

    /**
     * A safe way to use  {@link android.os.Parcelable.Creator}.
     *
     * @param creator The {@link ParcelReader} to be used for converting the {@link android.os.Parcel}.
     */
    public static <T> Parcelable.Creator<T> newParcelCreator(ParcelReader<T> creator) {
        int SDK_INT = android.os.Build.VERSION.SDK_INT;
        new CreatorCompat<T>(creator);
        // Every call on the returned creator is forwarded to the given reader through
        // ParcelCreatorAdapter.
        return new ParcelCreatorAdapter<T>(creator);
    }

    /**
     * Parses the file held by the data source and wraps every track box in a track object named
     * "<source>[<trackId>]", so tracks from different clips stay distinguishable when appended
     * later.
     */
    private static com.googlecode.mp4parser.authoring.Movie buildTrackList(DataSource movie) throws IOException {
        IsoFile isoFile = new IsoFile(movie);
        com.googlecode.mp4parser.authoring.Movie clips = new com.googlecode.mp4parser.authoring.Movie();

        for (TrackBox track : isoFile.getMovieBox().getBoxes(TrackBox.class)) {
            // Walks from the track box down to the scheme type box in the encrypted sample entry;
            // when any step of that path is absent the result is null and the track is treated as
            // plain.
            SchemeTypeBox schm = (SchemeTypeBox) Path.getPath(track, "mdia[0]/minf[0]/stbl[0]/stsd[0]/enc.[0]/sinf[0]/schm[0]");
            com.googlecode.mp4parser.authoring.Mp4TrackImpl f;
            // Tracks whose scheme is "cenc" or "cbc1" are wrapped in CencMp4TrackImplImpl, the rest in
            // Mp4TrackImpl.
            if (schm != null && (schm.getSchemeType().equals("cenc") || schm.getSchemeType().equals("cbc1"))) {
                f = new com.googlecode.mp4parser.authoring.CencMp4TrackImplImpl(movie.toString() + "[" + track.getTrackHeaderBox().getTrackId() + "]", track);
            } else {
                f = new com.googlecode.mp4parser.authoring.Mp4TrackImpl(movie.toString() + "[" + track.getTrackHeaderBox().getTrackId() + "]", track);
            }
            clips.addTrack(f);
        }

        // Copies the movie header's transformation matrix so the rebuilt movie keeps the source
        // orientation.
        clips.setMatrix(isoFile.getMovieBox().getMovieHeaderBox().getMatrix());
        return clips;
    }

    public static Object boxDouble(double doubleValue) {
        return new Double(doubleValue);
    }

    public static Object boxInt(int intValue) {
        return new Integer(intValue);
    }

    public static <T> T requireNonNull(T reference) {
        if (reference == null) throw new NullPointerException();
        return reference;
    }

    /**
     * Gives a String from a InputStream.
     *
     * @param is The {@link InputStream} to be read.
     * @return a String with the content of the {@link InputStream}.
     */
    public static String readStreamToString(InputStream is) {
        Checks.checkNotNull(is, "Cannot get String from a null object");

        try {
            // The buffer holds 65536 chars per read; a read of 0 simply repeats, and only -1 ends
            // the loop.
            final char[] buffer = new char[0x10000];
            StringBuilder out = new StringBuilder();
            Reader in = new InputStreamReader(is, "UTF-8");
            int read;
            do {
                read = in.read(buffer, 0, buffer.length);
                if (read > 0) {
                    out.append(buffer, 0, read);
                }
            } while (read >= 0);
            // Closing the reader also closes the given stream, but only on the success path; after
            // an IOException the stream is left open.
            in.close();
            return out.toString();
        } catch (IOException e) {
            throw new IllegalStateException("Error while reading response body", e);
        }
    }

    /**
     * Here id is the plural quantity handed to getQuantityString and value is its format argument;
     * the plural resource itself is found by name, and any failure, including a missing context,
     * logs and returns "".
     */
    public static String getPluralString(String pluralName, int id, long value) {
        try {
            return NorratiaRuntime.getContext().getResources().getQuantityString(getResourceId("plurals", pluralName), id, value);
        } catch (Throwable e) {
            Norratia.Logger.error("No string with name " + pluralName + " found!");
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Null gives "" and an empty map gives "{}"; keys or values that are null make toString throw.
     */
    public static <K, V> String mapToString(Map<K, V> map) {
        if (map == null) {
            return "";
        }
        if (map.isEmpty()) {
            return "{}";
        }
        StringBuilder stringBuilder = new StringBuilder();
        for (Map.Entry<K, V> iter : map.entrySet()) {
            stringBuilder.append(String.format(", %s -> %s ", new Object[]{iter.getKey().toString(), iter.getValue().toString()}));
        }
        // Each entry was written as ", k -> v ", so substring(1) drops the first comma only: {a=1}
        // becomes "{ a -> 1 }".
        return "{" + stringBuilder.substring(1) + "}";
    }

    /**
     * Null passes through as null; UTF-8 is a charset every Java platform must support, so the
     * Error branch does not run in practice.
     */
    public static String bytesToString(byte[] bytes) {
        if (bytes != null) {
            try {
                return new String(bytes, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new Error(e);
            }
        } else {
            return null;
        }
    }

    /**
     * Hides the soft keyboard attached to the view's window, passing 0 as the flags.
     */
    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Serializes the config with Gson into the .tconfig file, replacing any earlier contents; the
     * writer is closed even when serialization fails, and any error ends in Norratia.fatalError.
     */
    public static void writeTestConfig(TestConfigInfo test) {
        try {
            FileWriter fw = new FileWriter(getTestConfigFile());
            try {
                com.google.gson.Gson builder = new com.google.gson.Gson();
                String serialized = builder.toJson(test);
                fw.write(serialized);
            } finally {
                fw.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Norratia.fatalError("Error writing tconfig info.");
        }
    }

    /**
     * Only direct child directories are considered, and each is judged by its own lastModified
     * time; plain files in the directory are never removed.
     */
    public static void deleteStaleDirectories(File videoDirectory) {
        try {
            if (videoDirectory.isDirectory()) {
                for (String child : videoDirectory.list()) {
                    File f = new File(videoDirectory, child);
                    if (f.isDirectory()) {
                        long diff = System.currentTimeMillis() - f.lastModified();
                        // 172800000 ms is 48 hours, so a subdirectory last modified 49 hours ago
                        // is deleted while one from yesterday stays; a null list() result or any
                        // other exception is only printed.
                        if (diff > 172800000) {
                            deleteRecursively(f);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends the simple class name, '{' and the identity hash in hex, e.g. "Foo{1b6d3586"; a null
     * object appends "null".
     */
    public static void appendObjectIdentity(Object obj, StringBuilder sb) {
        if (obj == null) {
            sb.append("null");
            return;
        }
        String simpleName = obj.getClass().getSimpleName();
        // Anonymous classes have an empty simple name, so the text after the last dot of the full
        // name is used instead: "com.x.Foo$1" becomes "Foo$1".
        if (simpleName == null || simpleName.length() <= 0) {
            String name = obj.getClass().getName();
            int end = name.lastIndexOf('.');
            simpleName = end > 0 ? name.substring(end + 1) : name;
        }
        sb.append(simpleName);
        sb.append('{');
        sb.append(Integer.toHexString(System.identityHashCode(obj)));
    }

    /**
     * Adds a "signature" header computed over the API key, the user and device token headers and
     * the request body, keyed with the API secret; headers must already be set before this runs,
     * since absent ones count as "".
     */
    public static void signRequest(HttpRequestBase request) {
        CommentApi authenticationApiClient = new CommentApi();

        String request_app_key = NorratiaRuntime.getApiKey();
        String request_user_token = request.containsHeader("user-token") ? request.getFirstHeader("user-token").getValue() : "";
        String request_render_token = request.containsHeader("device-token") ? request.getFirstHeader("device-token").getValue() : "";
        String request_body = "";

        if (request instanceof HttpEntityEnclosingRequest) {
            try {
                HttpEntity request_entity = ((HttpEntityEnclosingRequest) request).getEntity();
                if (request_entity != null) {
                    // Line breaks are dropped while reading, so the body that is signed is the
                    // entity text with its newlines removed.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(request_entity.getContent()));
                    StringBuilder builder = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                    request_body = builder.toString();
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Build the signature hash for the API call.
        try {
            // The signed message is the plain concatenation key + user token + device token +
            // body, with no separators between the parts.
            byte[] result = hmac(NorratiaRuntime.getApiSecret().getBytes("UTF-8"), (request_app_key + request_user_token + request_render_token + request_body).getBytes("UTF-8"));
            // The inner format builds "%0<2n>x" for an n-byte result, e.g. "%064x" for 32 bytes,
            // so the hex string keeps its leading zeros and always has two digits per byte.
            request.addHeader("signature", String.format(Locale.ENGLISH, String.format(Locale.ENGLISH, "%%0%dx", result.length << 1), new BigInteger(1, result)));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    // Throws IAE if the argument (validation) isn't true.
    public static void checkArgument(boolean x) {
        if (!x) throw new IllegalArgumentException();
    }


    /**
     * Reports false when no context is set or no active network exists, and true only for an
     * active network that is connected.
     */
    public static boolean isNetworkAvailable() {
        NetworkInfo activeNetworkInfo;
        if (NorratiaRuntime.getContext() == null) {
            activeNetworkInfo = null;
        } else {
            activeNetworkInfo = ((ConnectivityManager) NorratiaRuntime.getContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        }
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Null passes through as null; otherwise returns the UTF-8 encoding of the string.
     */
    public static byte[] toUtf8Bytes(String str) {
        if (str != null) {
            try {
                return str.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new Error(e);
            }
        } else {
            return null;
        }
    }

    /**
     * Writes the UUID as 16 bytes, high long first, each half most significant byte first, which
     * is the layout bytesToUuid reads back.
     */
    public static byte[] uuidToBytes(UUID input) {
        byte b;
        long uuidMsb = input.getMostSignificantBits();
        long uuidLsb = input.getLeastSignificantBits();
        final byte[] buffer = new byte[16];
        // For i from 0 to 7 the shift runs 56, 48, …, 0, so buffer[0] is the top byte of the high
        // half.
        for (int i = 0; i < 8; i++) {
            b = (byte) ((int) (uuidMsb >>> ((7 - i) * 8)));
            buffer[i] = b;
        }
        for (int i = 8; i < 16; i++) {
            // For i of 8 to 15 the shift (7 - i) * 8 is negative, and Java keeps only the low
            // six bits of a long shift distance, so -8 becomes 56 and -64 becomes 0. The low half
            // is therefore written big-endian like the high half, matching bytesToUuid.
            b = (byte) ((int) (uuidLsb >>> ((7 - i) * 8)));
            buffer[i] = b;
        }
        return buffer;
    }

    /**
     * Builds an HMAC over CommentApi.sha256 with a 64-byte block: sha256((key ^ opad) ||
     * sha256((key ^ ipad) || data)).
     */
    private static byte[] hmac(byte[] key, byte[] data) {
        final int block_size = 64;

        // ByteBuffer.allocate zero-fills, so a key shorter than 64 bytes is padded with zeros to
        // the block size.
        ByteBuffer key_buffer = ByteBuffer.allocate(block_size);

        // Keys longer than the block size are hashed first.
        byte[] key_param = key;
        if (key.length > key_buffer.capacity()) {
            key_param = CommentApi.sha256(key);
        }
        key_buffer.put(key_param);
        ByteBuffer i_key_pad = ByteBuffer.allocate(key_buffer.capacity());
        ByteBuffer o_key_pad = ByteBuffer.allocate(key_buffer.capacity());

        byte IPAD_BYTE = 0x36;
        byte OPAD_BYTE = 0x5c;

        // Absolute put and get leave the buffer positions untouched, so every one of the 64 bytes
        // is XORed regardless of how many key bytes were written.
        for (int i = 0; i < key_buffer.capacity(); ++i) {
            o_key_pad.put(i, (byte) (OPAD_BYTE ^ key_buffer.get(i)));
            i_key_pad.put(i, (byte) (IPAD_BYTE ^ key_buffer.get(i)));
        }

        final ByteBuffer innerInput = ByteBuffer.allocate(i_key_pad.capacity() + data.length);
        innerInput.put(i_key_pad.array());
        innerInput.put(data);
        // The whole backing arrays are hashed, which is correct because each buffer was sized
        // exactly for what it holds.
        byte[] innerHash = CommentApi.sha256(innerInput.array());

        final ByteBuffer outerInput = ByteBuffer.allocate(o_key_pad.capacity() + innerHash.length);
        outerInput.put(o_key_pad.array());
        outerInput.put(innerHash);
        return CommentApi.sha256(outerInput.array());
    }

    /**
     * With one clip the file is renamed to the output and track.duration is reported; with more
     * clips every clip is parsed, its video duration measured in microseconds, all audio and video
     * tracks appended into one movie written to the output path, and the clip files deleted
     * afterwards.
     */
    public static long[] computeClipDurations(ClipSet track) {
        long[] clip_durations = new long[track.clipCount];

        // Calculate the durations of each clip.
        if (track.clipCount == 1) {
            // Only 1 clip. Rename it and record its duration.
            File old_voice_file = new File(track.getClipPath(0));
            old_voice_file.renameTo(track.getOutputFile());
            // With a single clip no file is parsed; the duration comes from track.duration as it stands.
            clip_durations[0] = (long) track.duration;
        } else {
            // There are n > 1 clips. Compute each clip duration individually, and then merge.
            List<DataSource> clipSources = new LinkedList<DataSource>();
            try {
                List<Track> videoTracks = new LinkedList<Track>();
                List<Track> audioTracks = new LinkedList<Track>();
                // A clip that fails to parse is logged and keeps whatever duration it had
                // accumulated, 0 if it failed before any video track; tracks it already added stay
                // in the lists.
                for (int clipIdx = 0; clipIdx < track.clipCount; clipIdx++) {
                    long clipDuration = 0;
                    try {
                        String clipFilename = track.getClipPath(clipIdx);
                        DataSource movie = new com.googlecode.mp4parser.FileDataSourceImpl(new File(clipFilename));
                        clipSources.add(movie);
                        Iterator i = buildTrackList(movie).getTracks().iterator();
                        while (i.hasNext()) {
                            Track clipTrack = (Track) i.next();
                            if (clipTrack.getHandler().equals("soun")) {
                                audioTracks.add(clipTrack);
                            } else if (clipTrack.getHandler().equals("vide")) {
                                videoTracks.add(clipTrack);
                                double duration = (double) clipTrack.getDuration();
                                long timescale = clipTrack.getTrackMetaData().getTimescale();
                                // Track duration is in timescale units, so 90000 units at a
                                // timescale of 30000 is 3 s, stored as 3000000 µs; audio tracks
                                // add nothing to the clip duration.
                                clipDuration += (long) ((duration / ((double) timescale)) * 1000000.d);
                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                        Norratia.Logger.warn("Error parsing clip " + clipIdx + ", were there no frames?");
                    }
                    // One slot per clip index, so the returned array lines up with getClipPath
                    // indexes.
                    clip_durations[clipIdx] = clipDuration;
                }

                // Audio and video are appended as separate tracks; a kind with no tracks is simply
                // left out of the result.
                com.googlecode.mp4parser.authoring.Movie result = new com.googlecode.mp4parser.authoring.Movie();
                if (audioTracks.size() > 0) {
                    result.addTrack(new com.googlecode.mp4parser.authoring.tracks.AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));
                }

                if (videoTracks.size() > 0) {
                    result.addTrack(new com.googlecode.mp4parser.authoring.tracks.AppendTrack(videoTracks.toArray(new Track[videoTracks.size()])));
                }

                // The movie is built only after every clip was read, since AppendTrack draws
                // samples from all clip sources, and those sources must stay open until the write
                // ends.
                Container movie_output = new com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder().build(result);

                // Writing starts at position 0 of the output file; an existing longer file is not
                // truncated first.
                RandomAccessFile ram_output = new RandomAccessFile(track.getOutputPath(), "rw");
                try {
                    FileChannel fc_output = ram_output.getChannel();
                    fc_output.position(0);

                    movie_output.writeContainer(fc_output);
                    fc_output.close();
                } finally {
                    ram_output.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                // On an IOException the durations measured so far are returned at once, skipping
                // the deletion below, so the clip files remain on disk.
                return clip_durations;
            } finally {
                // Every opened clip source is closed whether or not the merge succeeded, with
                // close errors only printed.
                for (DataSource clipSource : clipSources) {
                    try {
                        clipSource.close();
                    } catch (Exception closeError) {
                        closeError.printStackTrace();
                    }
                }
            }

            // Delete the old media files.
            for (int clipIdx = 0; clipIdx < track.clipCount; clipIdx++) {
                String clipFilename = track.getClipPath(clipIdx);
                File clip_file = new File(clipFilename);
                clip_file.delete();
            }
        }
        return clip_durations;
    }

    /**
     * Multiplies by DENSITY_DEFAULT / xdpi, the reverse of dpToPixels without rounding: 20 px at
     * an xdpi of 320 gives 10.0 dp; any failure yields 0.
     */
    public static float pxToDp(int px, Context context) {
        try {
            return px * (DisplayMetrics.DENSITY_DEFAULT / context.getResources().getDisplayMetrics().xdpi);
        } catch (Throwable e) {
            return 0;
        }
    }

    /**
     * Counts bytes, not chars: "é" gives 2 and null gives 0.
     */
    public static int utf8Length(String str) {
        if (str != null) {
            try {
                return str.getBytes("UTF-8").length;
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException();
            }
        } else {
            return 0;
        }
    }

    /**
     * Reads the int constant "<declareableAttr>_<name>" from the app's R$styleable, e.g. "MyView"
     * and "color" look up MyView_color, and returns 0 after logging when it cannot be found.
     */
    public static int getStyleableAttrId(String declareableAttr, String name) {
        try {
            Field field = null;
            try {
                field = Class.forName(NorratiaRuntime.getContext().getPackageName() + ".R$styleable").getField(declareableAttr + "_" + name);
            } catch (ClassNotFoundException e) {
                // The library's R$styleable is tried only when the app class does not exist; a
                // missing field in the app class goes to the outer catch and returns 0 without
                // this fallback.
                field = Class.forName("com.norratia.android.R$styleable").getField(declareableAttr + "_" + name);
            }
            if (field != null) {
                return field.getInt(null);
            }
        } catch (Throwable e2) {
            Norratia.Logger.error("No styleable attribute with name " + declareableAttr + " and attr " + name + " found!");
            e2.printStackTrace();
        }
        return 0;
    }

    /**
     * Creates the hidden directory on every call if needed; the mkdirs result is ignored, so the
     * path is returned even when the directory could not be made.
     */
    public static String getNorratiaDirectory() {
        String dirName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.Norratia";
        File norratiaDir = new File(dirName);
        norratiaDir.mkdirs();
        return dirName;
    }

    /**
     * Reverses dateToNtp; the multiply by 1000 gives whole-second dates, so any sub-second part of
     * the original is gone.
     */
    public static Date ntpToDate(long ntpTime) {
        ntpTime -= 2082844800L; // subtract seconds from 1904-01-01 to 1970-01-01
        ntpTime *= 1000; // convert to ms

        return new Date(ntpTime);
    }

    /**
     * Reads the first 16 bytes as two big-endian longs, mirroring uuidToBytes; an array shorter
     * than 16 bytes throws BufferUnderflowException and extra bytes are ignored.
     */
    public static UUID bytesToUuid(byte[] bytes) {
        ByteBuffer bb = ByteBuffer.wrap(bytes);
        bb.order(ByteOrder.BIG_ENDIAN);
        long high = bb.getLong();
        long low = bb.getLong();
        return new UUID(high, low);
    }

    /**
     * Deletes depth-first, removing a directory only once its listing comes back empty.
     */
    public static boolean deleteRecursively(File file) {
        try {
            if ((file.isDirectory()) && file.list().length != 0) {
                String[] files = file.list();
                for (String temp : files) {
                    //construct the file structure
                    File fileDelete = new File(file, temp);
                    //recursive delete
                    deleteRecursively(fileDelete);
                }

                //check the directory again, if empty then delete it
                if (file.list().length == 0) {
                    file.delete();
                }
            } else {
                //if file or empty directory, then delete it
                file.delete();
            }
            // The boolean results of delete are ignored, so true means no exception was thrown,
            // not that everything was removed.
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static Object boxLong(long l) {
        return new Long(l);
    }

    /**
     * The path is the hidden directory plus "<apiKey>-<package>", or just the package when no key
     * is set; the package part is "" without a context.
     */
    public static String getOutputPath() {
        final Context context = NorratiaRuntime.getContext();
        String package_name = "";
        if (context != null) {
            package_name = context.getApplicationInfo().packageName;
        }
        final String app_key = NorratiaRuntime.getApiKey();

        String video_basename = package_name;
        if (app_key != null && app_key.length() > 0) {
            video_basename = app_key + "-" + package_name;
        }

        // Account for long filenames.
        if (video_basename.length() > 127) {
            // A base name longer than 127 chars is cut to its first 126, e.g. a 200-char name
            // keeps chars 0 through 125.
            video_basename = video_basename.substring(0, 126);
        }

        // Grab the Norratia directory.
        String path = getNorratiaDirectory();
        path = path + "/" + video_basename;
        return path;
    }

    /**
     * Returns the named string, or "" after logging when no context is set or the name is unknown
     * (getResourceId's 0 leads to NotFoundException here).
     */
    public static String getStringResource(String name) {
        Context context = NorratiaRuntime.getContext();
        if (context != null) {
            try {
                return context.getString(getResourceId("string", name));
            } catch (Resources.NotFoundException e) {
                Norratia.Logger.error("No string with name " + name + " found!");
                e.printStackTrace();
            }
        } else {
            Norratia.Logger.warn("Attempted to get string resource without an application context, returning the empty string.");
        }
        return "";
    }

    /**
     * Returns the named integer, or 0 after logging when no context is set or the name is unknown.
     */
    public static int getIntegerResource(String name) {
        Context context = NorratiaRuntime.getContext();
        if (context != null) {
            try {
                return context.getResources().getInteger(getResourceId("integer", name));
            } catch (Resources.NotFoundException e) {
                Norratia.Logger.error("No integer with name " + name + " found!");
                e.printStackTrace();
            }
        } else {
            Norratia.Logger.warn("Attempted to get integer resource without an application context, returning 0.");
        }
        return 0;
    }

    /**
     * A missing file returns a fresh TestConfigInfo; otherwise the file's lines are joined without
     * newlines and parsed with Gson, which suits JSON because newlines are only whitespace there.
     */
    public static TestConfigInfo loadTestConfig() {
        TestConfigInfo test = new TestConfigInfo();
        try {
            File tconfig = getTestConfigFile();
            if (tconfig.exists()) {
                BufferedReader reader = new BufferedReader(new FileReader(tconfig));
                StringBuilder builder = new StringBuilder();
                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                } finally {
                    reader.close();
                }
                String testConfigString = builder.toString();
                return new com.google.gson.Gson().fromJson(testConfigString, TestConfigInfo.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Norratia.fatalError("Error accessing tconfig info.");
            // After a read or parse failure the default config is marked as started but not
            // completed before being returned.
            test.initStarted = 1;
            test.initCompleted = 0;
        }
        return test;
    }

    /**
     * Returns the named color as an int, or 0 after logging when no context is set or the name is
     * unknown.
     */
    public static int getColorResource(String name) {
        Context context = NorratiaRuntime.getContext();
        if (context != null) {
            try {
                return context.getResources().getColor(getResourceId("color", name));
            } catch (Resources.NotFoundException e) {
                Norratia.Logger.error("No color with name " + name + " found!");
                e.printStackTrace();
            }
        } else {
            Norratia.Logger.warn("Attempted to get color resource without an application context, returning the empty string.");
        }
        return 0;
    }

    /**
     * Each call creates a new Boolean instance, so the result is equal to Boolean.TRUE but not the
     * same object.
     */
    public static Object boxTrue() {
        return new Boolean(true);
    }

    /**
     * Retrieves the pixel size of a dimension resource.
     */
    public static int getDimensionResource(String name) {
        // Returns 0 after logging when no context is set or the name is unknown.
        Context context = NorratiaRuntime.getContext();
        if (context != null) {
            try {
                return context.getResources().getDimensionPixelSize(getResourceId("dimen", name));
            } catch (Resources.NotFoundException e) {
                Norratia.Logger.error("No dimen with name " + name + " found!");
                e.printStackTrace();
            }
        } else {
            Norratia.Logger.warn("Attempted to get dimension resource without an application context, returning 0.");
        }
        return 0;
    }

    /**
     * Calling this creates the hidden directory as a side effect of getNorratiaDirectory, so
     * writeTestConfig can open the file directly.
     */
    private static File getTestConfigFile() {
        return new File(getNorratiaDirectory() + "/.tconfig");
    }

    /**
     * Returns null after logging when no context is set or the name is unknown, so callers must
     * handle null.
     */
    public static Drawable getDrawableResource(String name) {
        Context context = NorratiaRuntime.getContext();
        if (context != null) {
            try {
                return context.getResources().getDrawable(getResourceId("drawable", name));
            } catch (Resources.NotFoundException e) {
                Norratia.Logger.error("No dimen with name " + name + " found!");
                e.printStackTrace();
            }
        } else {
            Norratia.Logger.warn("Attempted to get drawable resource without an application context, returning null.");
        }
        return null;
    }

    /**
     * Returns an int array of ids for a given styleable id.
     */
    public static int[] getStyleableArray(String declareableName) {
        // Starts as an empty array, which is what callers get when the styleable cannot be found.
        int[] array = {};
        try {
            Field field = null;
            try {
                field = Class.forName(NorratiaRuntime.getContext().getPackageName() + ".R$styleable").getField(declareableName);
            } catch (ClassNotFoundException e) {
                field = Class.forName("com.norratia.android.R$styleable").getField(declareableName);
            }
            if (field != null) {
                // Reflection returns the static field's own array, not a copy, so changes to the
                // result change that array for every other user.
                array = (int[]) field.get(null);
            }
        } catch (Throwable e2) {
            Norratia.Logger.error("No styleable with name " + declareableName + " found!");
            e2.printStackTrace();
        }
        return array;
    }

    /**
     * Hashes at most the first 300000 bytes of the file with SHA-256 and returns the digest as
     * hex, or null if opening, reading or hashing fails.
     */
    public static String sha256OfFile(String path) {
        MessageDigest md;
        InputStream is = null;
        int bytes_read_total = 0;
        byte buffer[] = null;
        int MAX_FILESIZE_TO_HASH = 300000;
        int MAX_FILE_READ_SIZE = 100000;
        File file = new File(path);

        try {
            md = getMessageDigest("SHA-256");
            is = new FileInputStream(file);
            buffer = new byte[MAX_FILE_READ_SIZE];

            int bytes_read = 0;
            do {
                // Each read asks for at most 100000 bytes and never past the 300000 limit: for a
                // 350000-byte file that stops the reading at exactly 300000 bytes.
                int bytes_to_read = Math.min(MAX_FILESIZE_TO_HASH - bytes_read_total, MAX_FILE_READ_SIZE);
                bytes_read = is.read(buffer, 0, bytes_to_read);
                if (bytes_read == -1) {
                    break;
                }
                bytes_read_total += bytes_read;

                md.update(buffer, 0, bytes_read);

                if (bytes_read_total >= MAX_FILESIZE_TO_HASH) {
                    break;
                }
            } while (true);

            byte[] digest = md.digest();
            BigInteger bigInt = new BigInteger(1, digest);
            // The digest is turned into a non-negative BigInteger first so the hex text has no
            // minus sign.
            String digest_string = bigInt.toString(16); // 16 is hex.

            is.close();
            return digest_string;
        } catch (Exception e) {
            e.printStackTrace();
            if (is != null) {
                try {
                    is.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
            }
            return null;
        }
    }

    /**
     * Turns the checked NoSuchAlgorithmException into an IllegalArgumentException so callers need
     * no try block.
     */
    public static MessageDigest getMessageDigest(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Adapts a {@link ParcelReader} to {@link Parcelable.Creator}.
     */
    final static class ParcelCreatorAdapter<T> implements Parcelable.Creator<T> {

        /**
         * Receives every call made on this creator.
         */
        private ParcelReader<T> delegate;

        public ParcelCreatorAdapter(ParcelReader<T> delegate) {
            this.delegate = delegate;
        }

        @Override
        public final T createFromParcel(Parcel in) {
            // Forwards to the reader, passing null as its second argument.
            return delegate.createFromParcel(in, null);
        }

        @Override
        public final T[] newArray(int size) {
            return delegate.newArray(size);
        }
    }

}
