/*
 * Loads images into ImageViews and bitmaps through Picasso's shared instance. Every public
 * view-loading form calls the private eleven-argument show, passing its own options and fixed
 * defaults for the rest. show turns a URL string, File or Integer resource id into a Picasso
 * request via request, adds only the options that are set, and starts an asynchronous load into
 * the view. Request is a small builder for URL loads with a custom cache key, and the two
 * loadBitmap forms skip views. AspectRatioTransform and CornerTransform plug into the transform
 * option; the class keeps no state of its own between calls.
 */
package com.selbezo.app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.selbezo.model.Constant;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.io.IOException;

/**
 * Loads images (a URL, a file or a drawable resource) into views or bitmaps; Picasso does the
 * work. The forms name their options in this order: cache (false: neither read nor keep the
 * image in the memory cache), placeholder, rotation in degrees, target width and height in pixels
 * (0 keeps the image's ratio, both given crop to the centre), transform, error image, callback.
 * A blank URL loads nothing and shows the placeholder.
 */
public class ImageLoader {

    /** Told when an image has been set into its view, or could not be loaded. */
    public interface ImageLoadCallback extends Callback {
    }

    /**
     * Another name for ImageLoadCallback; because it extends that type, a LoadCallback can be
     * passed to any form that asks for an ImageLoadCallback.
     */
    public interface LoadCallback extends ImageLoadCallback {
    }

    /** Gets the loaded bitmap itself. Keep a reference to it while it loads (Picasso holds it weakly). */
    public interface BitmapLoadCallback extends Target {
    }

    /** Changes the loaded bitmap before it is shown; key() names the change for the cache. */
    public interface BitmapTransform extends Transformation {
    }

    /** Crops the centre of the image to a width / height ratio (e.g. 2.0 for twice as wide as high). */
    public static class AspectRatioTransform implements BitmapTransform {
        /**
         * Width divided by height of the wanted crop.
         */
        private final float ratio;

        public AspectRatioTransform(float ratio) {
            this.ratio = ratio;
        }

        @Override
        public Bitmap transform(Bitmap source) {
            // The crop first tries the full width. For 1000x800 and ratio 2.0, cropH = round(1000
            // / 2.0) = 500, which fits, so the result is 1000x500 taken from y = (800 - 500) / 2 =
            // 150.
            int w = source.getWidth();
            int h = source.getHeight();
            int cropW = w;
            int cropH = Math.round(w / ratio);
            // Too tall for the source, so the full height is kept instead. For 800x1000 and ratio
            // 0.5, cropH would be 1600, so cropH becomes 1000 and cropW = round(1000 * 0.5) = 500,
            // centred at x = 150.
            if (cropH > h) {
                cropH = h;
                cropW = Math.round(h * ratio);
            }
            // The source already has the ratio, so it goes back as it is; it must not be recycled,
            // because Picasso still uses a bitmap that a transformation returns unchanged.
            if (cropW == w && cropH == h) {
                return source;
            }
            Bitmap result = Bitmap.createBitmap(source, (w - cropW) / 2, (h - cropH) / 2, cropW, cropH);
            // createBitmap can hand back the source itself. The source is recycled only when a new
            // bitmap was made, which is what Picasso expects of a transformation that returns a
            // different bitmap.
            if (result != source) {
                source.recycle();
            }
            return result;
        }

        @Override
        public String key() {
            // This string is part of Picasso's memory-cache key, so crops of different ratios are
            // cached separately.
            return "aspectRatio(" + ratio + ")";
        }
    }

    /** Rounds the corners by radius pixels; a negative radius leaves them square. */
    private static class CornerTransform implements BitmapTransform {
        private final float radius;

        CornerTransform(float radius) {
            this.radius = radius;
        }

        @Override
        public Bitmap transform(Bitmap source) {
            // A zero radius also returns the source unchanged and unrecycled.
            if (radius <= 0) {
                return source;
            }
            // A new ARGB_8888 bitmap, so the corners cut off by the rounded rectangle stay
            // transparent.
            Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The shader paints the source's pixels inside the rectangle. The rectangle matches
            // the bitmap exactly, so the CLAMP edge mode never comes into play.
            paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            new Canvas(output).drawRoundRect(new RectF(0, 0, source.getWidth(), source.getHeight()), radius, radius, paint);
            // The source is no longer needed once it is drawn into output, and Picasso expects it
            // to be recycled when a different bitmap is returned.
            source.recycle();
            return output;
        }

        @Override
        public String key() {
            return "corner(" + radius + ")";
        }
    }

    /** A request built step by step: with(context).load(url).signature(key).placeholder(res).into(view). */
    public static class Request {
        private final Context context;
        /**
         * These stay null or 0 until set. into reads them once, so a setter called after into has
         * no effect on that load.
         */
        private String url;
        private String signature;
        private int placeholder;

        Request(Context context) {
            this.context = context;
        }

        public Request load(String url) {
            this.url = url;
            return this;
        }

        /** Another key for the cache: an image whose URL stays while its content changes. */
        public Request signature(String signature) {
            this.signature = signature;
            return this;
        }

        public Request placeholder(int resId) {
            this.placeholder = resId;
            return this;
        }

        public void into(ImageView view) {
            RequestCreator rc = picasso(context).load(blankToNull(url));
            // stableKey replaces the URL in Picasso's cache key. Two URLs with the same signature
            // share one cached image, and a new signature makes Picasso load the image again.
            if (signature != null) {
                rc.stableKey(signature);
            }
            // 0 is read as no placeholder, since 0 is never a valid resource id.
            if (placeholder != 0) {
                rc.placeholder(placeholder);
            }
            // No memory policy, size or callback is set here, so the load uses Picasso's defaults
            // with the memory cache on.
            rc.into(view);
        }
    }

    /**
     * Starts a Request; nothing is loaded until into is called on it.
     */
    public static Request with(Context context) {
        return new Request(context);
    }

    private static Picasso picasso(Context context) {
        // Picasso.with returns its shared instance, so every load here shares one memory cache.
        return Picasso.with(context.getApplicationContext());
    }

    private static String blankToNull(String url) {
        // A whitespace-only string counts as blank: "  " gives null, while " a " is returned
        // untrimmed.
        return url == null || url.trim().length() == 0 ? null : url;
    }

    /** An image path of the server made absolute on the image host; full URLs stay as they are. */
    public static String getImageUrl(String path) {
        if (path == null || path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        // Exactly one slash joins host and path: "img/a.png" and "/img/a.png" both give
        // Constant.ImgUrl + "/img/a.png". An empty path gives the host followed by "/".
        return Constant.ImgUrl + (path.startsWith("/") ? "" : "/") + path;
    }

    public static String getFullUrl(String path) {
        return getImageUrl(path);
    }

    private static RequestCreator request(Context context, Object source) {
        Picasso p = picasso(context);
        if (source instanceof File) {
            return p.load((File) source);
        }
        // A boxed int takes the resource branch; Picasso refuses id 0 with an
        // IllegalArgumentException.
        if (source instanceof Integer) {
            return p.load((Integer) source);
        }
        // Anything that is neither a File nor an Integer is cast to String, so any other type
        // throws ClassCastException. A null source passes the cast and becomes a request with no
        // image.
        return p.load(blankToNull((String) source));
    }

    /** The one load that all forms below come to. */
    private static void show(Context context, Object source, ImageView view, boolean cache, Drawable placeholder,
                             Float rotate, int width, int height, Transformation transform, Drawable error,
                             Callback callback) {
        // With no context or view, nothing is requested and the callback is never called.
        if (context == null || view == null) {
            return;
        }
        RequestCreator rc = request(context, source);
        // NO_CACHE skips reading the memory cache and NO_STORE skips keeping the result in it;
        // this policy covers only the memory cache.
        if (!cache) {
            rc.memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE);
        }
        if (placeholder != null) {
            rc.placeholder(placeholder);
        }
        if (rotate != null) {
            rc.rotate(rotate);
        }
        // A size below 1 counts as unset. With both set, as 200x100, the image is resized and
        // centre-cropped to exactly 200x100. With one set, as (200, 0), Picasso keeps the image's
        // ratio and onlyScaleDown leaves smaller images as they are. Negative values are clamped,
        // so (-5, 100) acts as (0, 100).
        if (width > 0 || height > 0) {
            rc.resize(Math.max(width, 0), Math.max(height, 0));
            if (width > 0 && height > 0) {
                rc.centerCrop();
            } else {
                rc.onlyScaleDown();
            }
        }
        // Picasso applies custom transforms after rotation and resize, so a CornerTransform radius
        // is measured in pixels of the resized image.
        if (transform != null) {
            rc.transform(transform);
        }
        if (error != null) {
            rc.error(error);
        }
        // Returns at once while the load runs in the background, and callback may be null. A newer
        // load into the same view replaces one that is still pending.
        rc.into(view, callback);
    }

    private static void show(Context context, Object source, ImageView view) {
        // Defaults for every three-argument form: memory cache on, and no placeholder, rotation,
        // size, transform, error image or callback.
        show(context, source, view, true, null, null, 0, 0, null, null, null);
    }

    // (context, url, view)

    public static void display(Context context, String url, ImageView view) {
        // Each name in this group does the same load. The URL is used as given, so a relative
        // server path must go through getImageUrl first.
        show(context, url, view);
    }

    public static void displayAvatar(Context context, String url, ImageView view) {
        show(context, url, view);
    }

    public static void displayIcon(Context context, String url, ImageView view) {
        show(context, url, view);
    }

    public static void displayImage(Context context, String url, ImageView view) {
        show(context, url, view);
    }

    public static void displayUrl(Context context, String url, ImageView view) {
        show(context, url, view);
    }

    public static void load(Context context, String url, ImageView view) {
        show(context, url, view);
    }

    public static void loadAvatar(Context context, String url, ImageView view) {
        show(context, url, view);
    }

    public static void loadAvatarImage(Context context, String url, ImageView view) {
        show(context, url, view);
    }

    public static void loadHeadImage(Context context, String url, ImageView view) {
        show(context, url, view);
    }

    public static void loadIcon(Context context, String url, ImageView view) {
        show(context, url, view);
    }

    public static void loadImage(Context context, String url, ImageView view) {
        show(context, url, view);
    }

    public static void loadProfileImage(Context context, String url, ImageView view) {
        show(context, url, view);
    }

    // (context, drawable resource, view)

    public static void loadImage(Context context, int resId, ImageView view) {
        // resId is boxed to Integer, which request sends to Picasso's resource loader; an id of 0
        // is refused.
        show(context, resId, view);
    }

    public static void displayResource(Context context, int resId, ImageView view) {
        show(context, resId, view);
    }

    public static void loadResource(Context context, int resId, ImageView view) {
        show(context, resId, view);
    }

    public static void loadResourceImage(Context context, int resId, ImageView view) {
        show(context, resId, view);
    }

    // (context, url, view, cache)

    private static void show(Context context, String url, ImageView view, boolean cache) {
        // The same defaults as the three-argument forms, plus the cache flag; false bypasses the
        // memory cache, so every call decodes the image again.
        show(context, url, view, cache, null, null, 0, 0, null, null, null);
    }

    public static void display(Context context, String url, ImageView view, boolean cache) {
        show(context, url, view, cache);
    }

    public static void displayAuth(Context context, String url, ImageView view, boolean cache) {
        show(context, url, view, cache);
    }

    public static void displayIcon(Context context, String url, ImageView view, boolean cache) {
        show(context, url, view, cache);
    }

    public static void displayImage(Context context, String url, ImageView view, boolean cache) {
        show(context, url, view, cache);
    }

    public static void load(Context context, String url, ImageView view, boolean cache) {
        show(context, url, view, cache);
    }

    public static void loadImage(Context context, String url, ImageView view, boolean cache) {
        show(context, url, view, cache);
    }

    public static void loadIcon(Context context, String url, ImageView view, boolean cache) {
        show(context, url, view, cache);
    }

    public static void loadImageWithOption(Context context, String url, ImageView view, boolean cache) {
        show(context, url, view, cache);
    }

    public static void loadPicture(Context context, String url, ImageView view, boolean cache) {
        show(context, url, view, cache);
    }

    public static void loadThumbnail(Context context, String url, ImageView view, boolean cache) {
        show(context, url, view, cache);
    }

    public static void loadUrl(Context context, String url, ImageView view, boolean cache) {
        show(context, url, view, cache);
    }

    // (context, url, view, callback)

    private static void show(Context context, String url, ImageView view, ImageLoadCallback callback) {
        // The callback gets onSuccess once the bitmap is set in the view, or onError if the load
        // fails. A blank URL triggers neither, because no request is made.
        show(context, url, view, true, null, null, 0, 0, null, null, callback);
    }

    public static void load(Context context, String url, ImageView view, ImageLoadCallback callback) {
        show(context, url, view, callback);
    }

    public static void loadImage(Context context, String url, ImageView view, ImageLoadCallback callback) {
        show(context, url, view, callback);
    }

    public static void displayWithCallback(Context context, String url, ImageView view, ImageLoadCallback callback) {
        show(context, url, view, callback);
    }

    public static void loadImageWithCallback(Context context, String url, ImageView view, ImageLoadCallback callback) {
        show(context, url, view, callback);
    }

    public static void loadWithCallback(Context context, String url, ImageView view, ImageLoadCallback callback) {
        show(context, url, view, callback);
    }

    public static void loadImageWithTransform(Context context, String url, BitmapTransform transform, ImageView view) {
        // Here the transform comes before the view, unlike in the seven-argument transform forms.
        show(context, url, view, true, null, null, 0, 0, transform, null, null);
    }

    // five options

    public static void loadImage(Context context, String url, ImageView view, boolean cache, BitmapTransform transform) {
        show(context, url, view, cache, null, null, 0, 0, transform, null, null);
    }

    /**
     * The memory cache stays on; see show for how width and height combine.
     */
    public static void loadImage(Context context, String url, ImageView view, int width, int height) {
        show(context, url, view, true, null, null, width, height, null, null, null);
    }

    public static void displayImage(Context context, String url, ImageView view, int width, int height) {
        show(context, url, view, true, null, null, width, height, null, null, null);
    }

    /**
     * The placeholder here is a Drawable, not a resource id as in Request.
     */
    public static void load(Context context, String url, ImageView view, Drawable placeholder, ImageLoadCallback callback) {
        show(context, url, view, true, placeholder, null, 0, 0, null, null, callback);
    }

    // (context, url, view, width, height, cache)

    public static void displayImage(Context context, String url, ImageView view, int width, int height, boolean cache) {
        show(context, url, view, cache, null, null, width, height, null, null, null);
    }

    public static void load(Context context, String url, ImageView view, int width, int height, boolean cache) {
        show(context, url, view, cache, null, null, width, height, null, null, null);
    }

    public static void loadImage(Context context, String url, ImageView view, int width, int height, boolean cache) {
        show(context, url, view, cache, null, null, width, height, null, null, null);
    }

    public static void loadImageSized(Context context, String url, ImageView view, int width, int height, boolean cache) {
        show(context, url, view, cache, null, null, width, height, null, null, null);
    }

    public static void loadImageWithSize(Context context, String url, ImageView view, int width, int height, boolean cache) {
        show(context, url, view, cache, null, null, width, height, null, null, null);
    }

    /** Rounded corners of cornerRadius pixels; a negative radius keeps them square. */
    public static void loadImage(Context context, String url, ImageView view, int width, int height, float cornerRadius) {
        // An int radius also reaches this form, because an int argument widens to float but cannot
        // become boolean. loadImage(c, url, v, 100, 100, 8) therefore rounds the corners by 8 px.
        show(context, url, view, true, null, null, width, height, new CornerTransform(cornerRadius), null, null);
    }

    // (context, file, view, width, height, cache, callback)

    private static void showFile(Context context, File file, ImageView view, int width, int height, boolean cache,
                                 ImageLoadCallback callback) {
        // The file takes request's File branch; width, height and cache work as they do for URLs.
        show(context, file, view, cache, null, null, width, height, null, null, callback);
    }

    public static void displayFile(Context context, File file, ImageView view, int width, int height, boolean cache, ImageLoadCallback callback) {
        showFile(context, file, view, width, height, cache, callback);
    }

    public static void displayImage(Context context, File file, ImageView view, int width, int height, boolean cache, ImageLoadCallback callback) {
        showFile(context, file, view, width, height, cache, callback);
    }

    public static void displayImageFile(Context context, File file, ImageView view, int width, int height, boolean cache, ImageLoadCallback callback) {
        showFile(context, file, view, width, height, cache, callback);
    }

    public static void displayLocalImage(Context context, File file, ImageView view, int width, int height, boolean cache, ImageLoadCallback callback) {
        showFile(context, file, view, width, height, cache, callback);
    }

    public static void loadFile(Context context, File file, ImageView view, int width, int height, boolean cache, ImageLoadCallback callback) {
        showFile(context, file, view, width, height, cache, callback);
    }

    public static void loadFileImage(Context context, File file, ImageView view, int width, int height, boolean cache, ImageLoadCallback callback) {
        showFile(context, file, view, width, height, cache, callback);
    }

    public static void loadImage(Context context, File file, ImageView view, int width, int height, boolean cache, ImageLoadCallback callback) {
        showFile(context, file, view, width, height, cache, callback);
    }

    public static void loadImageFile(Context context, File file, ImageView view, int width, int height, boolean cache, ImageLoadCallback callback) {
        showFile(context, file, view, width, height, cache, callback);
    }

    public static void loadScaledImage(Context context, File file, ImageView view, int width, int height, boolean cache, ImageLoadCallback callback) {
        showFile(context, file, view, width, height, cache, callback);
    }

    // (context, file or drawable resource, view, width, height, callback)

    public static void loadImage(Context context, Object source, ImageView view, int width, int height, ImageLoadCallback callback) {
        // source may be a File, an Integer resource id or a String URL; request chooses the branch
        // by its runtime type.
        show(context, source, view, true, null, null, width, height, null, null, callback);
    }

    // (context, source, view, rotation, width, height, callback)

    public static void loadImage(Context context, String url, ImageView view, Float rotate, int width, int height, ImageLoadCallback callback) {
        // Rotation in degrees about the image's centre; null leaves the image unrotated.
        show(context, url, view, true, null, rotate, width, height, null, null, callback);
    }

    public static void loadImage(Context context, File file, ImageView view, Float rotate, int width, int height, ImageLoadCallback callback) {
        show(context, file, view, true, null, rotate, width, height, null, null, callback);
    }

    // (context, url, view, placeholder, transform, error, callback)

    public static void displayImage(Context context, String url, ImageView view, Drawable placeholder, BitmapTransform transform, Drawable error, ImageLoadCallback callback) {
        // The error drawable takes the placeholder's place in the view when the load fails.
        show(context, url, view, true, placeholder, null, 0, 0, transform, error, callback);
    }

    public static void displayTransformedImage(Context context, String url, ImageView view, Drawable placeholder, BitmapTransform transform, Drawable error, ImageLoadCallback callback) {
        show(context, url, view, true, placeholder, null, 0, 0, transform, error, callback);
    }

    public static void load(Context context, String url, ImageView view, Drawable placeholder, BitmapTransform transform, Drawable error, ImageLoadCallback callback) {
        show(context, url, view, true, placeholder, null, 0, 0, transform, error, callback);
    }

    public static void loadImageWithTransform(Context context, String url, ImageView view, Drawable placeholder, BitmapTransform transform, Drawable error, ImageLoadCallback callback) {
        show(context, url, view, true, placeholder, null, 0, 0, transform, error, callback);
    }

    // (context, url, view, cache, placeholder, transform, callback)

    public static void displayImageWithCallback(Context context, String url, ImageView view, boolean cache, Drawable placeholder, BitmapTransform transform, ImageLoadCallback callback) {
        show(context, url, view, cache, placeholder, null, 0, 0, transform, null, callback);
    }

    public static void loadImageWithOptions(Context context, String url, ImageView view, boolean cache, Drawable placeholder, BitmapTransform transform, ImageLoadCallback callback) {
        show(context, url, view, cache, placeholder, null, 0, 0, transform, null, callback);
    }

    // (context, url, view, cache, placeholder, transform, error, callback)

    public static void displayImage(Context context, String url, ImageView view, boolean cache, Drawable placeholder, BitmapTransform transform, Drawable error, ImageLoadCallback callback) {
        show(context, url, view, cache, placeholder, null, 0, 0, transform, error, callback);
    }

    public static void load(Context context, String url, ImageView view, boolean cache, Drawable placeholder, BitmapTransform transform, Drawable error, ImageLoadCallback callback) {
        show(context, url, view, cache, placeholder, null, 0, 0, transform, error, callback);
    }

    public static void loadImage(Context context, String url, ImageView view, boolean cache, Drawable placeholder, BitmapTransform transform, Drawable error, ImageLoadCallback callback) {
        show(context, url, view, cache, placeholder, null, 0, 0, transform, error, callback);
    }

    // bitmaps

    /** Loads the bitmap in the background and hands it to callback on the main thread. */
    public static void loadBitmap(Context context, String url, BitmapLoadCallback callback) {
        // Picasso keeps only a weak reference to callback, so a Target held nowhere else can be
        // collected before it is called. A blank URL delivers no bitmap.
        picasso(context).load(blankToNull(url)).into(callback);
    }

    /** Loads the bitmap on the calling thread (not the main thread); null when it can't be had. */
    public static Bitmap loadBitmap(Context context, String url, boolean cache) {
        // Width and height of 0 skip the resize, so the bitmap keeps its natural size.
        return loadScaledBitmap(context, url, cache, 0, 0);
    }

    public static Bitmap loadScaledBitmap(Context context, String url, boolean cache, int width, int height) {
        // A blank URL returns null before any request is made.
        if (blankToNull(url) == null) {
            return null;
        }
        RequestCreator rc = picasso(context).load(url);
        if (!cache) {
            rc.memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE);
        }
        // Unlike show, a single size here has no onlyScaleDown. For example, (200, 0) scales a
        // 100-px-wide image up to 200 px while keeping its ratio.
        if (width > 0 || height > 0) {
            rc.resize(Math.max(width, 0), Math.max(height, 0));
            if (width > 0 && height > 0) {
                rc.centerCrop();
            }
        }
        try {
            // get blocks until the bitmap is decoded. Picasso throws IllegalStateException when
            // get is called on the main thread, and that exception is not caught here.
            return rc.get();
        } catch (IOException e) {
            // A network or decode failure arrives as an IOException and is returned as null.
            return null;
        }
    }
}
