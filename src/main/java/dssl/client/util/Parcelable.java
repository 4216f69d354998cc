package dssl.client.util;

/**
 * android.os.Parcelable whose describeContents is 0, so implementers only write their fields.
 */
public interface Parcelable extends android.os.Parcelable {
    @Override
    default int describeContents() {
        return 0;
    }
}
