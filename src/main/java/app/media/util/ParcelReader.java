package app.media.util;

import android.os.Parcel;

/**
 * Reads an object back from a Parcel, the way a Parcelable.Creator does, with the class loader to
 * use when it is known.
 */
public interface ParcelReader<T> {
    T createFromParcel(Parcel in, ClassLoader loader);

    T[] newArray(int size);
}
