package com.huawei.hiai.vision.visionkit.internal;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SharedMemory;
import android.system.ErrnoException;

import java.nio.ByteBuffer;

/**
 * One block of shared memory handed to the service; release() frees it.
 */
public class MemoryShare implements Parcelable {
    private SharedMemory mMemory;

    /**
     * Copies the bytes into a new block of shared memory.
     *
     * @param name name of the block
     * @param data bytes to share
     * @throws ErrnoException if the block cannot be made
     */
    public MemoryShare(String name, byte[] data) throws ErrnoException {
        mMemory = SharedMemory.create(name, data.length);
        ByteBuffer buffer = mMemory.mapReadWrite();
        buffer.put(data);
        SharedMemory.unmap(buffer);
    }

    protected MemoryShare(Parcel in) {
        mMemory = in.readParcelable(SharedMemory.class.getClassLoader());
    }

    /**
     * Reads the whole block back.
     *
     * @return the shared bytes
     * @throws ErrnoException if the block cannot be mapped
     */
    public byte[] read() throws ErrnoException {
        ByteBuffer buffer = mMemory.mapReadOnly();
        byte[] data = new byte[buffer.remaining()];
        buffer.get(data);
        SharedMemory.unmap(buffer);
        return data;
    }

    public void release() {
        if (mMemory != null) {
            mMemory.close();
            mMemory = null;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mMemory, flags);
    }

    @Override
    public int describeContents() {
        return CONTENTS_FILE_DESCRIPTOR;
    }

    public static final Creator<MemoryShare> CREATOR = new Creator<MemoryShare>() {
        @Override
        public MemoryShare createFromParcel(Parcel in) {
            return new MemoryShare(in);
        }

        @Override
        public MemoryShare[] newArray(int size) {
            return new MemoryShare[size];
        }
    };
}
