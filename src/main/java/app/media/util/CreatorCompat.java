/*
 * Adapts a ParcelReader to Android's ClassLoaderCreator, so one reader serves both ways of
 * creating an object; each call goes straight to the reader.
 */
package app.media.util;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A Parcelable.ClassLoaderCreator over a ParcelReader, which hands the reader the class loader.
 */
public final class CreatorCompat<T> implements Parcelable.ClassLoaderCreator<T> {
    private final ParcelReader<T> reader;

    public CreatorCompat(ParcelReader<T> reader) {
        this.reader = reader;
    }

    @Override
    public T createFromParcel(Parcel in) {
        // The plain path has no loader, so the reader gets null and must cope with it.
        return reader.createFromParcel(in, null);
    }

    @Override
    public T createFromParcel(Parcel in, ClassLoader loader) {
        return reader.createFromParcel(in, loader);
    }

    @Override
    public T[] newArray(int size) {
        return reader.newArray(size);
    }
}
