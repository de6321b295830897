package com.huawei.hiai.vision.visionkit.internal;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A request to the service: the detect types to run and their parameters as a JSON string.
 */
public class Feature implements Parcelable {
    private final List<Integer> mDetectTypes = new ArrayList<>();

    private String mParameters;

    public Feature() {
    }

    protected Feature(Parcel in) {
        in.readList(mDetectTypes, Integer.class.getClassLoader());
        mParameters = in.readString();
    }

    /**
     * Adds a detect type; MultiDetector passes null for a task it has no type for, which the
     * service refuses.
     */
    public void addDetectType(Integer detectType) {
        mDetectTypes.add(detectType);
    }

    public List<Integer> getDetectTypes() {
        return mDetectTypes;
    }

    public void setParameters(String parameters) {
        mParameters = parameters;
    }

    public String getParameters() {
        return mParameters;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(mDetectTypes);
        dest.writeString(mParameters);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Feature> CREATOR = new Creator<Feature>() {
        @Override
        public Feature createFromParcel(Parcel in) {
            return new Feature(in);
        }

        @Override
        public Feature[] newArray(int size) {
            return new Feature[size];
        }
    };
}
