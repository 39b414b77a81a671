package ru.selbedex.mid.utils;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Carries an object to a component of this process through an Intent. Only a key is parcelled, so
 * a large body does not hit the Binder transaction limit; the object itself stays here until it
 * is read.
 */
public class DataHolder implements Parcelable {

    private static final Map<Long, Object> sData = new ConcurrentHashMap<>();
    private static final AtomicLong sNextKey = new AtomicLong();

    private final long mKey;

    public DataHolder(Object data) {
        mKey = sNextKey.incrementAndGet();
        sData.put(mKey, data);
    }

    private DataHolder(long key) {
        mKey = key;
    }

    /**
     * Hands the object over once: a second call, or a call in another process, returns null.
     */
    public Object getData() {
        return sData.remove(mKey);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mKey);
    }

    public static final Creator<DataHolder> CREATOR = new Creator<DataHolder>() {
        @Override
        public DataHolder createFromParcel(Parcel source) {
            return new DataHolder(source.readLong());
        }

        @Override
        public DataHolder[] newArray(int size) {
            return new DataHolder[size];
        }
    };
}
