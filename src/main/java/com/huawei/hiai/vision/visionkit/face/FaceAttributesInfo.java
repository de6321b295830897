/*
 * Gson-mapped attributes of one face: sex text, age, an emotion code and a nested DressInfo of
 * glass, beard and hat codes. Keys absent from the JSON leave the defaults of empty text, zero and
 * -1 in place. getDressInfo hands out a field-by-field copy, so callers changing the returned
 * object leave this instance unchanged. setDressInfo stores the given object itself.
 */
package com.huawei.hiai.vision.visionkit.face;

import android.util.Log;

import com.google.gson.annotations.SerializedName;

/**
 * FaceAttributesInfo entity class
 *
 */
public class FaceAttributesInfo {
    public static final String TAG = "FaceAttributesInfo";

    @SerializedName("sex")
    private String mSex = "";

    @SerializedName("age")
    private float mAge = 0;

    @SerializedName("emotion")
    private int mEmotion = -1;

    /**
     * Initialised to a fresh DressInfo so getDressInfo has an object to clone even when nothing
     * was set or parsed.
     */
    @SerializedName("dress")
    private DressInfo mDressInfo = new DressInfo();

    /**
     * dressInfo entity class
     *
     */
    public static class DressInfo implements Cloneable {
        @SerializedName("glass")
        private int mGlass = -1;

        @SerializedName("beard")
        private int mBeard = -1;

        @SerializedName("hat")
        private int mHat = 0;

        public void setGlass(int glass) {
            mGlass = glass;
        }

        public int getGlass() {
            return mGlass;
        }

        public void setBeard(int beard) {
            mBeard = beard;
        }

        public int getBeard() {
            return mBeard;
        }

        public void setHat(int hat) {
            mHat = hat;
        }

        public int getHat() {
            return mHat;
        }

        /**
         * Object.clone copies the three int fields. Because the class implements Cloneable, the
         * catch branch, which would return null, is not taken for DressInfo itself.
         */
        @Override
        public DressInfo clone() {
            DressInfo o = null;
            try {
                o = (DressInfo) super.clone();
            } catch (CloneNotSupportedException e) {
                Log.e(TAG, "DressInfo CloneNotSupportedException");
            }
            return o;
        }

    }

    public void setSex(String sex) {
        mSex = sex;
    }

    public String getSex() {
        return mSex;
    }

    public void setAge(float age) {
        mAge = age;
    }

    public float getAge() {
        return mAge;
    }

    public void setDressInfo(DressInfo dressInfo) {
        mDressInfo = dressInfo;
    }

    public DressInfo getDressInfo() {
        return mDressInfo.clone();
    }

    public void setEmotion(int emotion) {
        mEmotion = emotion;
    }

    public int getEmotion() {
        return mEmotion;
    }
}
