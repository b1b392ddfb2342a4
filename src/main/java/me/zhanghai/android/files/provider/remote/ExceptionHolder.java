/*
 * Holds at most one exception from a remote call. The serving side sets it, and writeToParcel
 * writes it as one serialized object. The calling side's readFromParcel then overwrites its own
 * field with what was read, which is null when the server set none.
 */
package me.zhanghai.android.files.provider.remote;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Carries the failure of a remote call back to the caller. The exception crosses the Parcel
 * serialized whole, so the caller gets the same class and message.
 */
public class ExceptionHolder implements Parcelable {

    private Exception mException;

    public ExceptionHolder() {}

    public Exception getException() {
        return mException;
    }

    public void setException(Exception exception) {
        mException = exception;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(mException);
    }

    public void readFromParcel(Parcel source) {
        mException = (Exception) source.readSerializable();
    }
}
