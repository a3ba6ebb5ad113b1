package com.norratia.android.assets;

import android.content.Context;
import android.graphics.Typeface;

import app.media.util.MediaUtils;
import com.norratia.android.Norratia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.HashMap;

/**
 * FontManager.java:
 * ----------------------
 * Loads, caches and overrides the fonts kept in the Norratia fonts directory.
 */
public final class FontManager {
    public static enum FontWeight {
        LIGHT,
        REGULAR,
        SEMIBOLD;

        private static final FontWeight[] ALL_WEIGHTS = { LIGHT, REGULAR, SEMIBOLD };
    }

    private static HashMap<FontWeight, Typeface> typefaceCache = new HashMap<FontWeight, Typeface>();

    /**
     * Get the Typeface for a given weight, and cache the result.
     * Any errors encountered loading a Typeface will be reported as warnings.
     *
     * @param fontWeight The weight of the font to get.
     * @return The Typeface for the given weight, or null if it can't be loaded.
     */
    public static Typeface getTypeface(FontWeight fontWeight) {
        Typeface retTypeface = null;

        if (typefaceCache.containsKey(fontWeight)) {
            retTypeface = typefaceCache.get(fontWeight);
        } else {
            try {
                String baseDir = MediaUtils.getCacheDir() + "/fonts";
                switch (fontWeight) {
                    case REGULAR:
                        retTypeface = Typeface.createFromFile(baseDir + "");
                        break;
                    case LIGHT:
                        retTypeface = Typeface.createFromFile(baseDir + "");
                        break;
                    case SEMIBOLD:
                        retTypeface = Typeface.createFromFile(baseDir + "");
                        break;
                }

                typefaceCache.put(fontWeight, retTypeface);
            } catch (Throwable t) {
                Norratia.Logger.warn("Unable to load proxima nova " + fontWeight.toString().toLowerCase());
            }
        }

        return retTypeface;
    }

    /**
     * Copies a font from the app's raw resources into the fonts folder of the given directory.
     * Failures are logged and the font is skipped.
     */

    public static void copyFontResource(Context context, String norratiaDir, String filename, String extension) {
        try {
            String fontDir = norratiaDir + "/fonts", outputFilePath = fontDir + "/" + filename + "." + extension;
            (new File(fontDir)).mkdir();

            InputStream in = context.getResources().openRawResource(MediaUtils.getResourceId("", filename));
            OutputStream out = new FileOutputStream(outputFilePath);
            byte[] buff = new byte[1024];
            int read;
            while ((read = in.read(buff)) != -1) {
                out.write(buff, 0, read);
            }
            in.close();
            out.close();
        } catch (Throwable t) {
            Norratia.Logger.info("Unable to move font " + filename + "." + extension + ", skipping.");
            t.printStackTrace();
        }
    }

    /**
     * Override a field in the Typeface class. This is useful for overriding default typefaces that
     * show up when TextView.setTypeface is called with null.
     * @param fieldName Name of the field to override in the Typeface class.
     * @param filename Name of the file to load.
     */
    public static void overrideTypefaceField(String fieldName, String filename) {
        try {
            String fontPath = MediaUtils.getCacheDir() + "/fonts/" + filename;
            Norratia.Logger.info("Trying to load font at " + fontPath);
            Typeface font = Typeface.createFromFile(fontPath);

            try {
                Field field = Typeface.class.getDeclaredField(fieldName);
                field.setAccessible(true);
                field.set(null, font);
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        } catch (RuntimeException e) {
            Norratia.Logger.warn("FontsOverride", "Couldn't load font " + filename + ", does it exist?");
        }
    }
}
