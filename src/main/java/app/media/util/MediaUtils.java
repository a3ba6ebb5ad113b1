/*
 * Static helpers for an Android media app. They cover a JSON test-config file kept under a hidden
 * directory on external storage, name-based resource lookups through the runtime's application
 * context, and byte, UUID, UTF-8 and MP4 integer and date conversions used with the mp4parser
 * library. They also merge recorded clips into one MP4, sign HTTP requests with an HMAC header,
 * and handle cache-directory cleanup and partial file hashing. Most file paths come from
 * getCacheDir, which creates that directory each time it is called. The resource helpers, network
 * check and request signing all read the context, API key or secret from the runtime's static
 * accessors.
 */
package app.media.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.IsoTypeReader;
import com.coremedia.iso.IsoTypeWriter;
import com.coremedia.iso.boxes.Container;
import com.coremedia.iso.boxes.SchemeTypeBox;
import com.coremedia.iso.boxes.TrackBox;
import com.googlecode.mp4parser.DataSource;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.CencMp4TrackImplImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Mp4TrackImpl;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.googlecode.mp4parser.util.Path;
import com.norratia.android.Norratia;
import com.norratia.android.NorratiaRuntime;
import com.norratia.android.core.ClipSet;
import com.norratia.android.server.api.CommentApi;
import com.norratia.android.server.model.data.TestConfigInfo;
import com.norratia.oauth.utils.Checks;
import com.google.gson.Gson;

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

public final class MediaUtils {
    /**
     * The config lives as a hidden file inside the cache directory, so building this path also
     * creates that directory if it is absent.
     */
    private static File getTestConfigFile() {
        return new File(getCacheDir() + "/.tconfig");
    }
    
    public static <T> T requireNonNull(T object) {
        if (object == null) {
            throw new NullPointerException();
        }
        return object;
    }
    
    public static void checkArgument(boolean expression) {
        if (!expression) {
            throw new IllegalArgumentException();
        }
    }
    
    /**
     * A missing file yields a default-constructed config. A read or JSON failure reports a fatal
     * error and returns a default config marked as init started but not completed (initStarted 1,
     * initCompleted 0).
     */
    public static TestConfigInfo loadTestConfig() {
        TestConfigInfo testConfigInfo = new TestConfigInfo();
        try {
            File testConfigFile = getTestConfigFile();
            if (!testConfigFile.exists()) {
                return testConfigInfo;
            }
            BufferedReader bufferedReader = new BufferedReader(
                    new FileReader(testConfigFile));
            StringBuilder sb = new StringBuilder();
            String line = null;
            try {
                // Lines are joined without separators. JSON does not depend on line breaks, so the
                // parsed result is unchanged.
                while ((line = bufferedReader.readLine()) != null) {
                    sb.append(line);
                }
            } finally {
                bufferedReader.close();
            }
            return new Gson().fromJson(sb.toString(), TestConfigInfo.class);
        } catch (Exception e) {
            e.printStackTrace();
            Norratia.fatalError("Error accessing tconfig info.");
            testConfigInfo.initStarted = 1;
            testConfigInfo.initCompleted = 0;
            return testConfigInfo;
        }
    }

    /**
     * Overwrites the whole file with the Gson JSON of the config. Write errors are reported as
     * fatal and are not rethrown.
     */
    public static void saveTestConfig(TestConfigInfo testConfigInfo) {
        try {
            FileWriter writer = new FileWriter(getTestConfigFile());
            try {
                Gson mapper = new Gson();
                String json = mapper.toJson(testConfigInfo);
                writer.write(json);
            } finally {
                writer.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Norratia.fatalError("Error writing tconfig info.");
        }
    }
    
    public static void hideKeyboard(Context context, View view) {
        ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
    
    /**
     * A null map gives an empty string and an empty map gives "{}". Each entry is written as ",
     * key -> value ", and the first character is then cut off. For example, {a=1} becomes "{ a ->
     * 1 }". A null key or value throws NullPointerException from toString.
     */
    public static <K, V> String mapToString(Map<K, V> map) {
        if (map == null) {
            return "";
        } else if (map.isEmpty()) {
            return "{}";
        }
        StringBuilder str = new StringBuilder();
        Iterator<Map.Entry<K, V>> iterator = map.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<K, V> entry = iterator.next();
            str.append(String.format(", %s -> %s ", entry.getKey().toString(), entry.getValue().toString()));
        }
        return "{" + str.substring(1) + "}";
    }
    
    public static String readStreamAsString(InputStream inputStream) {
        Checks.checkNotNull(inputStream, "Cannot get String from a null object");
        try {
            // Reads in chunks of up to 65,536 chars, decoding as UTF-8. A read failure is rethrown
            // as IllegalStateException.
            char[] cArr = new char[65536];
            StringBuilder stringBuilder = new StringBuilder();
            Reader reader = new InputStreamReader(inputStream, "UTF-8");
            try {
                while (true) {
                    int read = reader.read(cArr, 0, cArr.length);
                    // A read of 0 just loops again; only -1 ends the stream. The reader is closed
                    // below, so the stream is closed too.
                    if (read > 0) {
                        stringBuilder.append(cArr, 0, read);
                    }
                    if (read < 0) {
                        break;
                    }
                }
            } finally {
                reader.close();
            }
            return stringBuilder.toString();
        } catch (IOException e) {
            throw new IllegalStateException("Error while reading response body", e);
        }
    }
    
    /**
     * Scales by xdpi/160. For example, 10 dp at xdpi 320 gives round(10 × 2) = 20 px. Any failure,
     * such as a null context, returns 0.
     */
    public static int dpToPx(int dp, Context context) {
        try {
            return Math.round(((float) dp) * (context.getResources()
                    .getDisplayMetrics().xdpi / 160.0F));
        } catch (Throwable th) {
            return 0;
        }
    }
    
    /**
     * Inverse of dpToPx without rounding. 20 px at xdpi 320 gives 10.0. Any failure returns 0.0.
     */
    public static float pxToDp(int px, Context context) {
        try {
            return (160.0F / context.getResources().getDisplayMetrics().xdpi)
                    * ((float) px);
        } catch (Throwable th) {
            return 0.0F;
        }
    }
    
    /**
     * identifier is the resource type (callers pass "string", "integer", "color" and so on) and
     * resname is the entry name. Both are looked up in the app's own package. The result is 0 when
     * nothing matches or there is no context. Passing 0 on to a Resources getter makes it throw
     * Resources.NotFoundException, which the callers below catch.
     */
    public static int getResourceId(java.lang.String identifier, java.lang.String resname) {
        int resId = 0;
        Context context = NorratiaRuntime.getContext();
        if (context != null) {
            String packageName = context.getPackageName();
            Resources resources = context.getResources();
            resId = resources.getIdentifier(resname, identifier, packageName);
            if (resId == 0) {
                Norratia.NorratiaLogger.warn("No resource with name " + resname + ", class " + identifier + ", and package name " + packageName + " found, there's probably a Resources.NotFoundException coming...");
            }
        } else {
            Norratia.NorratiaLogger.warn("Attempted to get resource id without an application context. There's probably a Resources.NotFoundException coming...");
        }
        return resId;
    }
    
    public static String getStringResource(String name) {
        String string = "";
        Context context = NorratiaRuntime.getContext();
        if (context != null) {
            try {
                // When the lookup yields id 0, getString throws NotFoundException, so the result
                // stays "".
                string = context.getString(MediaUtils.getResourceId("string", name));
            } catch (Resources.NotFoundException e) {
                Norratia.NorratiaLogger.error("No string with name " + name + " found!");
                e.printStackTrace();
            }
        } else {
            Norratia.NorratiaLogger.warn("Attempted to get string resource without an application context, returning the empty string.");
        }
        return string;
    }
    
    public static int getIntegerResource(String name) {
        int value = 0;
        Context context = NorratiaRuntime.getContext();
        if (context != null) {
            try {
                value = context.getResources().getInteger(MediaUtils.getResourceId(
                        "integer", name));
            } catch (Resources.NotFoundException e) {
                Norratia.NorratiaLogger.error("No integer with name " + name + " found!");
                e.printStackTrace();
            }
        } else {
            Norratia.NorratiaLogger.warn("Attempted to get integer resource without an application context, returning 0.");
        }
        return value;
    }
    
    /**
     * Any failure returns "", including a null context or a missing id. quantity selects the
     * plural form, and count is the single format argument.
     */
    public static String getQuantityString(String name, int quantity, long count) {
        try {
            return NorratiaRuntime.getContext().getResources()
                    .getQuantityString(MediaUtils.getResourceId("plurals", name),
                            quantity, Long.valueOf(count));
        } catch (Throwable th) {
            Norratia.NorratiaLogger.error("No string with name " + name + " found!");
            th.printStackTrace();
            return "";
        }
    }
    
    /**
     * Returns 0 when the colour is missing or there is no context.
     */
    public static int getColorResource(String name) {
        int i = 0;
        Context context = NorratiaRuntime.getContext();
        if (context != null) {
            try {
                i = context.getResources().getColor(MediaUtils.getResourceId(
                        "color", name));
            } catch (Resources.NotFoundException e) {
                Norratia.NorratiaLogger.error("No color with name " + name + " found!");
                e.printStackTrace();
            }
        } else {
            Norratia.NorratiaLogger.warn("Attempted to get color resource without an application context, returning the empty string.");
        }
        return i;
    }
    
    /**
     * Returns null when the drawable is missing or there is no context.
     */
    public static Drawable getDrawableResource(String name) {
        Drawable drawable = null;
        Context context = NorratiaRuntime.getContext();
        if (context != null) {
            try {
                drawable = context.getResources().getDrawable(MediaUtils.getResourceId(
                        "drawable", name));
            } catch (Resources.NotFoundException e) {
                Norratia.NorratiaLogger.error("No dimen with name " + name + " found!");
                e.printStackTrace();
            }
        } else {
            Norratia.NorratiaLogger.warn("Attempted to get drawable resource without an application context, returning null.");
        }
        return drawable;
    }
    
    /**
     * Returns the dimension converted to whole pixels, or 0 when it is missing or there is no
     * context.
     */
    public static int getDimenResource(String name) {
        int i = 0;
        Context context = NorratiaRuntime.getContext();
        if (context != null) {
            try {
                i = context.getResources().getDimensionPixelSize(
                        MediaUtils.getResourceId("dimen", name));
            } catch (Resources.NotFoundException e) {
                Norratia.NorratiaLogger.error("No dimen with name " + name + " found!");
                e.printStackTrace();
            }
        } else {
            Norratia.NorratiaLogger.warn("Attempted to get dimension resource without an application context, returning 0.");
        }
        return i;
    }

    /**
     * Reads the int[] field of that name from the app's R$styleable class by reflection. Any
     * failure, including an unknown field, is logged and returns an empty array.
     */
    public static int[] getStyleableArray(String name) {
        int[] attrs = new int[0];
        try {
            Field field;
            try {
                field = Class.forName(NorratiaRuntime.getContext().getPackageName() + ".R$styleable" ).getField(name);
            } catch (ClassNotFoundException e) {
                // The library's own R$styleable is tried only when the app package has no such
                // class. A missing field in the app class does not fall back.
                field = Class.forName("com.norratia.android.R$styleable").getField(name);
            }
            attrs = field != null ? (int[]) field.get(null) : attrs;
        } catch (Throwable th) {
            Norratia.NorratiaLogger.error("No styleable with name " + name + " found!");
            th.printStackTrace();
        }
        return attrs;
    }

    /**
     * Reflection reads the constant named styleable + "_" + attrName, so ("MyView", "color") reads
     * MyView_color. Any failure is logged and returns 0.
     */
    public static int getStyleableAttrId(String styleable, String attrName) {
        int i = 0;
        Field field;
        try {
            try {
                field = Class.forName(NorratiaRuntime.getContext().getPackageName()
                        + ".R$styleable").getField(styleable + "_" + attrName);
            } catch (ClassNotFoundException e) {
                field = Class.forName("com.norratia.android.R$styleable").getField(
                        styleable + "_" + attrName);
            }
            i = field != null ? ((Integer) field.get(null)).intValue() : 0;
        } catch (Throwable th) {
            Norratia.NorratiaLogger.error("No styleable attribute with name " + styleable + " and attr " + attrName + " found!");
            th.printStackTrace();
        }
        return i;
    }
    
    /**
     * An unknown algorithm name is rethrown as an unchecked IllegalArgumentException.
     */
    public static MessageDigest getDigest(String digest) {
        try {
            return MessageDigest.getInstance(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Reads the first 16 bytes as two big-endian longs, most significant half first. A shorter
     * array throws BufferUnderflowException.
     */
    public static UUID bytesToUuid(byte[] bytes) {
        ByteBuffer b = ByteBuffer.wrap(bytes);
        b.order(ByteOrder.BIG_ENDIAN);
        return new UUID(b.getLong(), b.getLong());
    }

    /**
     * Inverse of bytesToUuid, writing big-endian bytes. In the second loop the shift count 8 × (7
     * − i) is negative, and Java uses only its low 6 bits. For i = 8 the shift is −8, which acts
     * as 56, and for i = 15 it is −64, which acts as 0. Bytes 8 to 15 therefore take leastSigBits
     * from its top byte down.
     */
    public static byte[] uuidToBytes(UUID uuid) {
        long mostSigBits = uuid.getMostSignificantBits();
        long leastSigBits = uuid.getLeastSignificantBits();
        byte[] data = new byte[16];
        for (int i = 0; i < 8; i++) {
            data[i] = (byte) (mostSigBits >>> (8 * (7 - i)));
        }
        for (int i = 8; i < 16; i++) {
            data[i] = (byte) (leastSigBits >>> (8 * (7 - i)));
        }
        return data;
    }

    /**
     * Null input gives null. UTF-8 is always supported, so the Error branch is not expected to
     * run.
     */
    public static String fromUtf8Bytes(byte[] data) {
        try {
            if (data != null) {
                return new String(data, "UTF-8");
            }
            return null;
        } catch (UnsupportedEncodingException e) {
            throw new Error(e);
        }
    }

    public static byte[] toUtf8Bytes(String value) {
        try {
            if (value != null) {
                return value.getBytes("UTF-8");
            }
            return null;
        } catch (UnsupportedEncodingException e) {
            throw new Error(e);
        }
    }

    /**
     * Counts encoded bytes, not chars. For example, "é" has length 1 but gives 2. Null gives 0.
     */
    public static int utf8Length(String value) {
        try {
            if (value != null) {
                return value.getBytes("UTF-8").length;
            }
            return 0;
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException();
        }
    }

    /**
     * Anonymous classes have an empty simple name, so the fully qualified name is used with its
     * package stripped. For example, "app.Foo$1" becomes "Foo$1". The output is the name, "{", and
     * the identity hash in hex, with no closing brace added here.
     */
    public static void appendObjectId(Object obj, StringBuilder out) {
        if (obj == null) {
            out.append("null");
            return;
        }
        String name = obj.getClass().getSimpleName();
        if (name == null || name.length() <= 0) {
            name = obj.getClass().getName();
            int idx = name.lastIndexOf('.');
            if (idx > 0) {
                name = name.substring(idx + 1);
            }
        }
        out.append(name);
        out.append('{');
        out.append(Integer.toHexString(System.identityHashCode(obj)));
    }

    /**
     * MP4 times count seconds from 1904, while Java dates count milliseconds from 1970. The
     * constant is the gap between the two epochs in seconds, so subtracting it and multiplying by
     * 1000 converts.
     */
    public static Date fromMp4Date(long secondsSince1904) {
        return new Date((secondsSince1904 - 2082844800L) * 1000L);
    }

    /**
     * Inverse of fromMp4Date. Sub-second milliseconds are dropped by the integer division.
     */
    public static long dateToMp4Time(Date date) {
        return (date.getTime() / 1000L) + 2082844800L;
    }

    /**
     * Narrows only when the value fits in int. Anything outside the int range throws instead of
     * wrapping.
     */
    public static int longToInt(long value) {
        if (value <= Integer.MAX_VALUE && value >= Integer.MIN_VALUE) {
            return (int) value;
        }
        throw new RuntimeException("A cast to int has gone wrong. Please contact the mp4parser discussion group (" + value + ")");
    }

    /**
     * Each call allocates a new wrapper object through the constructor rather than using a cached
     * instance.
     */
    public static Object boxLong(long value) {
        return new Long(value);
    }

    public static Object boxInt(int value) {
        return new Integer(value);
    }

    public static Object boxTrue() {
        return new Boolean(true);
    }

    public static Object boxDouble(double value) {
        return new Double(value);
    }

    /**
     * Reads an unsigned big-endian integer of 1, 2, 3, 4 or 8 bytes and advances the buffer by
     * that many bytes. Any other size, such as 5, throws.
     */
    public static long readSizedLong(ByteBuffer bb, int size) {
        switch (size) {
            case 1:
                return (long) IsoTypeReader.readUInt8(bb);
            case 2:
                return (long) IsoTypeReader.readUInt16(bb);
            case 3:
                return (long) IsoTypeReader.readUInt24(bb);
            case 4:
                return IsoTypeReader.readUInt32(bb);
            case 8:
                return IsoTypeReader.readUInt64(bb);
            default:
                throw new RuntimeException("I don't know how to read " + size + " bytes");
        }
    }

    /**
     * Values for widths 1 to 3 are masked to that width first. For example, 0x1FF written with len
     * 1 stores 0xFF. Widths 4 and 8 pass the full long on. Any other width throws.
     */
    public static void writeSizedLong(long value, ByteBuffer bb, int len) {
        switch (len) {
            case 1:
                IsoTypeWriter.writeUInt8(bb, (int) (255 & value));
                return;
            case 2:
                IsoTypeWriter.writeUInt16(bb, (int) (65535 & value));
                return;
            case 3:
                IsoTypeWriter.writeUInt24(bb, (int) (16777215 & value));
                return;
            case 4:
                IsoTypeWriter.writeUInt32(bb, value);
                return;
            case 8:
                IsoTypeWriter.writeUInt64(bb, value);
                return;
            default:
                throw new RuntimeException("I don't know how to read " + len + " bytes");
        }
    }

    /**
     * Only rejects a null field, throwing NullPointerException.
     */
    public MediaUtils(Field field) {
        requireNonNull(field);
    }

    /**
     * On API level HONEYCOMB_MR2 or newer, CreatorCompat is used. Older levels get the adapter
     * below.
     */
    public static <T> Parcelable.Creator<T> createParcelCreator(final ParcelReader<T> reader) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            return new CreatorCompat<T>(reader);
        }
        return new ParcelCreatorAdapter<T>(reader);
    }

    /**
     * Adapts a ParcelReader to Parcelable.Creator. It always calls the reader's two-argument
     * createFromParcel with null as the second argument.
     */
    static final class ParcelCreatorAdapter<T> implements Parcelable.Creator<T> {
        private ParcelReader<T> reader;

        public ParcelCreatorAdapter(ParcelReader<T> r) {
            reader = r;
        }

        @Override
        public final T createFromParcel(Parcel in) {
            return reader.createFromParcel(in, null);
        }

        @Override
        public final T[] newArray(int size) {
            return reader.newArray(size);
        }
    }

    /**
     * Builds a movie from all tracks of the given source. Tracks are named
     * after the source and their track id.
     *
     * @param isoFile the source to read the tracks from
     * @return a movie holding the tracks of the source
     */
    private static Movie readTracks(DataSource isoFile) throws IOException {
        boolean enc;
        IsoFile mp4Iso = new IsoFile(isoFile);
        Movie movie = new Movie();
        Iterator iterator = mp4Iso.getMovieBox().getBoxes(TrackBox.class).iterator();
        while (iterator.hasNext()) {
            TrackBox b = (TrackBox) iterator.next();
            // Follows the first sample entry's protection-info path down to its scheme-type box.
            // The result is null when the track has no such box, for example an unprotected track.
            SchemeTypeBox schm = (SchemeTypeBox) Path.getPath(b, "mdia[0]/minf[0]/stbl[0]/stsd[0]/enc.[0]/sinf[0]/schm[0]");
            if (schm != null) {
                // Only the "cenc" and "cbc1" schemes are treated as encrypted. Any other scheme
                // goes through the plain track class.
                enc = schm.getSchemeType().equals("cenc") || schm.getSchemeType().equals("cbc1");
            } else {
                enc = false;
            }
            if (enc) {
                // Each track is named after the source plus its track id, for example
                // "<source>[1]".
                movie.addTrack(new CencMp4TrackImplImpl(isoFile.toString() + "[" + b.getTrackHeaderBox().getTrackId() + "]", b));
            } else {
                movie.addTrack(new Mp4TrackImpl(isoFile.toString() + "[" + b.getTrackHeaderBox().getTrackId() + "]", b));
            }
        }
        // The source's transformation matrix is carried over so the built movie keeps the same
        // orientation.
        movie.setMatrix(mp4Iso.getMovieBox().getMovieHeaderBox().getMatrix());
        return movie;
    }

    /**
     * Merges the clips into the output file and returns the video duration
     * of each clip in microseconds.
     */
    public static long[] concatClips(ClipSet clips) {
        FileChannel fc;
        // One slot per clip, in clip order. A slot stays 0 when its clip could not be parsed.
        long[] frameDurations = new long[clips.clipCount];
        // A single clip is renamed to the output file without parsing. Its duration comes from the
        // clip set rather than from the file.
        if (clips.clipCount == 1) {
            File clipFile = new File(clips.getClipPath(0));
            clipFile.renameTo(clips.getOutputFile());
            frameDurations[0] = (long) clips.duration;
        } else {
            List<DataSource> clipSources = new LinkedList<DataSource>();
            try {
                List<Track> videoTracks = new LinkedList();
                List<Track> audioTracks = new LinkedList();
                int i = 0;
                while (i < clips.clipCount) {
                    // Sums the durations of the clip's video tracks in microseconds. Audio does
                    // not count.
                    long videoDuration = 0;
                    try {
                        Track track;
                        String clipPath = clips.getClipPath(i);
                        DataSource source = new FileDataSourceImpl(new File(clipPath));
                        clipSources.add(source);
                        Iterator iterator = readTracks(source).getTracks().iterator();
                        while (iterator.hasNext()) {
                            track = (Track) iterator.next();
                            if (track.getHandler().equals("soun")) {
                                audioTracks.add(track);
                            } else if (track.getHandler().equals("vide")) {
                                videoTracks.add(track);
                                // Converts track units to seconds with the timescale and then to
                                // microseconds. For example, duration 90,000 at timescale 30,000
                                // is 3.0 s, which gives 3,000,000 µs.
                                videoDuration += (long) ((((double) track.getDuration()) / ((double) track.getTrackMetaData().getTimescale())) * 1000000.0d);
                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                        Norratia.NorratiaLogger.warn("Error parsing clip " + i + ", were there no frames?");
                    }
                    frameDurations[i] = videoDuration;
                    i++;
                }
                Movie result = new Movie();
                // AppendTrack plays the collected tracks back to back in clip order. Audio is
                // added to the result before video.
                if (audioTracks.size() > 0) {
                    result.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));
                }
                if (videoTracks.size() > 0) {
                    result.addTrack(new AppendTrack(videoTracks.toArray(new Track[videoTracks.size()])));
                }
                Container out = new DefaultMp4Builder().build(result);
                RandomAccessFile raf = new RandomAccessFile(clips.getOutputPath(), "rw");
                try {
                    // Truncating first stops bytes of a longer previous file from trailing after
                    // the new container.
                    raf.setLength(0);
                    fc = raf.getChannel();
                    fc.position(0);
                    out.writeContainer(fc);
                    fc.close();
                } finally {
                    raf.close();
                }
            } catch (IOException e) {
                // On an I/O failure the durations gathered so far are returned, and the clip files
                // are kept.
                e.printStackTrace();
                return frameDurations;
            } finally {
                // Sources are closed only here, after the container has been written, which is the
                // last use of the tracks read from them.
                for (DataSource source : clipSources) {
                    try {
                        source.close();
                    } catch (Exception closeError) {
                        closeError.printStackTrace();
                    }
                }
            }
            // Clip files are deleted only after a successful merge. Any exception skips this loop.
            for (int j = 0; j < clips.clipCount; j++) {
                new File(clips.getClipPath(j)).delete();
            }
        }
        return frameDurations;
    }

    /**
     * Header values that are absent count as "". For enclosing requests the entity body is read
     * line by line, so its line breaks are dropped from the signed text. An I/O or state error
     * while reading leaves the body as "".
     */
    public static void signRequest(HttpRequestBase request) {
        new CommentApi();
        String body = "";
        String key = NorratiaRuntime.getApiKey();
        String userToken = request.containsHeader("user-token") ? request.getFirstHeader("user-token").getValue() : "";
        String deviceToken = request.containsHeader("device-token") ? request.getFirstHeader("device-token").getValue() : "";
        if (request instanceof HttpEntityEnclosingRequest) {
            try {
                HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();
                if (entity != null) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent()));
                    StringBuilder builder = new StringBuilder();
                    while (true) {
                        String s = reader.readLine();
                        if (s == null) {
                            break;
                        }
                        builder.append(s);
                    }
                    body = builder.toString();
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e2) {
                e2.printStackTrace();
            }
        }
        try {
            // The signed message is apiKey + userToken + deviceToken + body, keyed with the UTF-8
            // bytes of the API secret.
            byte[] hmac = hmacSha256(NorratiaRuntime.getApiSecret().getBytes("UTF-8"),
                    (String.format("%s%s%s%s", key, userToken, deviceToken, body) + "").getBytes("UTF-8"));
            // The inner format builds "%0<2×length>x", which is "%064x" for a 32-byte digest. The
            // header is therefore lowercase hex zero-padded to exactly two chars per byte.
            request.addHeader("signature", String.format(Locale.ENGLISH, String.format(Locale.ENGLISH, "%%0%dx", (hmac.length << 1)), new BigInteger(1, hmac)));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the Norratia directory on external storage, <b>creating the
     * directory if it does not exist</b>.
     */
    public static String getCacheDir() {
        // The directory sits at the root of external storage. The mkdirs result is not checked.
        String path = Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/.Norratia";
        File dir = new File(path);
        dir.mkdirs();
        return path;
    }
    
    /**
     * Builds the name "apiKey-packageName", using "" as the package when there is no context.
     * Names longer than 127 chars are cut to their first 126.
     */
    public static String getCacheFilePath() {
        Context context = NorratiaRuntime.getContext();
        String packageName = "";
        if (context != null) {
            packageName = context.getApplicationInfo().packageName;
        }
        String key = NorratiaRuntime.getApiKey();
        String fileName = null;
        if (key != null && key.length() > 0) {
            fileName = key + "-" + packageName;
        }
        if (fileName != null && fileName.length() > 127) {
            fileName = fileName.substring(0, 126);
        }
        return getCacheDir() + "/" + fileName;
    }
    
    /**
     * Deletes the subdirectories that were not modified in the last two days.
     */
    public static void deleteStaleFiles(File dir) {
        // Only direct subdirectories are considered, and plain files at the top level are kept.
        // Age is measured from each directory's own lastModified. The limit 172,800,000 ms is 2 ×
        // 24 × 3600 × 1000. Errors are printed and swallowed.
        try {
            if (!dir.isDirectory()) {
                return;
            }
            String[] list = dir.list();
            for (String str : list) {
                File file = new File(dir, str);
                if (file.isDirectory() && System.currentTimeMillis() - file
                 .lastModified() > 172800000L) {
                    deleteRecursively(file);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes children depth-first and then the directory once it is empty. It returns true
     * whenever no exception was thrown, even if a delete call itself did not succeed.
     */
    public static boolean deleteRecursively(File file) {
        try {
            if (file.isDirectory()) {
                if (file.list().length == 0) {
                    file.delete();
                } else {
                    for (String str : file.list()) {
                        deleteRecursively(new File(file, str));
                    }
                    if (file.list().length == 0) {
                        file.delete();
                    }
                }
            } else {
                file.delete();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * HMAC built by hand over the hash from CommentApi.sha256 with a 64-byte block. Keys longer
     * than 64 bytes are hashed first. Shorter keys are zero-padded, because ByteBuffer.allocate
     * zero-fills. The result is H((K xor opad) || H((K xor ipad) || data)).
     */
    private static byte[] hmacSha256(byte[] secret, byte[] data) {
        int B = 64;
        ByteBuffer k = ByteBuffer.allocate(B);
        if (secret.length > k.capacity()) {
            k.put(CommentApi.sha256(secret));
        } else {
            k.put(secret);
        }
        ByteBuffer o_key_pad = ByteBuffer.allocate(k.capacity());
        ByteBuffer i_key_pad = ByteBuffer.allocate(k.capacity());
        // The absolute put and get calls leave the buffer positions alone. array() then returns
        // all 64 pad bytes, whatever position k reached.
        for (int i = 0; i < k.capacity(); i++) {
            o_key_pad.put(i, (byte) (k.get(i) ^ 0x5c));
            i_key_pad.put(i, (byte) (k.get(i) ^ 0x36));
        }
        ByteBuffer innerInput = ByteBuffer.allocate(i_key_pad.capacity() + data.length);
        innerInput.put(i_key_pad.array());
        innerInput.put(data);
        byte[] innerHash = CommentApi.sha256(innerInput.array());
        ByteBuffer outerInput = ByteBuffer.allocate(o_key_pad.capacity() + innerHash.length);
        outerInput.put(o_key_pad.array());
        outerInput.put(innerHash);
        return CommentApi.sha256(outerInput.array());
    }

    /**
     * Checks if network connection is available
     * 
     * @return true if connected, false if not
     */
    public static boolean isNetworkConnected() {
        // Returns false when there is no context or no active network.
        Context context = NorratiaRuntime.getContext();
        NetworkInfo networkInfo = context == null ? null
                : ((ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE))
                        .getActiveNetworkInfo();
        return networkInfo != null ? networkInfo.isConnected() : false;
    }
    
    /**
     * Calculates the SHA-256 of the first 300KB of the file.
     * @param filePath the path to the file
     * @return the SHA-256 as a hex string
     */
    public static String sha256OfFile(String filePath) {
        // Errors are printed and return null. The stream is closed on both the success and the
        // error path.
        File file = new File(filePath);
        String sha256 = null;
        InputStream inputStream = null;
        try {
            MessageDigest digest = getDigest("SHA-256");
            inputStream = new FileInputStream(file);
            byte[] bytes = new byte[100000];
            int read = 0;
            int totalRead = 0;
            // Each read asks for at most the bytes still allowed under 300,000. For a 1 MB file,
            // three reads of 100,000 reach the limit. The next request is for 0 bytes, which
            // returns 0 rather than −1, and the check below then ends the loop. A smaller file
            // ends on −1 instead.
            while ((read = inputStream.read(bytes, 0,
                    Math.min(300000 - totalRead, bytes.length))) != -1) {
                if (totalRead >= 300000) {
                    break;
                }
                totalRead += read;
                digest.update(bytes, 0, read);
            }
            // Treats the digest as a positive number and prints it in hex.
            sha256 = new BigInteger(1, digest.digest()).toString(16);
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
            }
        }
        return sha256;
    }
}
