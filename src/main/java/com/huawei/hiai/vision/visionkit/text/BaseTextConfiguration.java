package com.huawei.hiai.vision.visionkit.text;

import android.graphics.Rect;
import android.util.Log;

import com.google.gson.annotations.SerializedName;

public class BaseTextConfiguration {
    private static final String TAG = "TextConfiguration";
    /** block-level string recognition */
    public static final int TEXT_LEVAL_BLOCK = 0;
    /** line-level string recognition */
    public static final int TEXT_LEVAL_LINE = 1;
    /** character-level string recognition */
    public static final int TEXT_LEVAL_CHAR = 2;
    /** region of interest; null means the whole image */
    @SerializedName("roi")
    private Rect mROI = null;
    /** string recognition level, one of the TEXT_LEVAL_* constants */
    @SerializedName("level")
    private int mLevel = TEXT_LEVAL_LINE;
    @SerializedName("engine_type")
    protected int mEngineType;
    @SerializedName("width")
    private int mOriImageWidth;
    @SerializedName("height")
    private int mOriImageHeight;

    public Rect getROI() {
        return mROI;
    }

    /**
     * Sets the region of interest.
     *
     * @param roi region of interest, or null for the whole image
     * @return whether the region was accepted
     */
    public boolean setROI(Rect roi) {
        // Null clears the region to the whole image. Otherwise left and top must be non-negative
        // and the rectangle non-empty: (0,0,10,10) passes, (5,0,5,10) fails on zero width. The
        // image size is not checked.
        if (roi == null || (roi.left >= 0 && roi.right > roi.left && roi.top >= 0 && roi.bottom > roi.top)) {
            mROI = roi;
            return true;
        }

        Log.w(TAG, "roi is invalid.");
        return false;
    }

    public int getLevel() {
        return mLevel;
    }

    /**
     * Sets the recognition level.
     *
     * @param level one of the TEXT_LEVAL_* constants
     * @return whether the level was accepted
     */
    public boolean setLevel(int level) {
        // Only 0 to 2, the TEXT_LEVAL_* values, pass; a rejected value keeps the previous level.
        if ((level >= TEXT_LEVAL_BLOCK) && (level <= TEXT_LEVAL_CHAR)) {
            mLevel = level;
            return true;
        }

        Log.w(TAG, "level is invalid.");
        return false;
    }

    public int getEngineType() {
        return mEngineType;
    }

    /**
     * 设置引擎类型
     * 
     * @param engineType the type of engine
     * @return whether the engine type was set
     */
    public boolean setEngineType(int engineType) {
        // This must equal the length of validVieID; a larger count would throw
        // ArrayIndexOutOfBoundsException.
        final int[] validVieID = {196609, 196610, 196611};
        boolean isValidVieID = false;
        for (int engineTypeIndex = 0; engineTypeIndex < validVieID.length; ++engineTypeIndex) {
            if (validVieID[engineTypeIndex] == engineType) {
                isValidVieID = true;
                break;
            }
        }

        // An unlisted id leaves mEngineType unchanged.
        if (isValidVieID == false) {
            Log.w(TAG, "engineType is invalid.");
            return false;
        }
        mEngineType = engineType;

        return true;
    }

    public int getOriImageWidth() {
        return mOriImageWidth;
    }

    /**
     * Width and height are stored unchecked, so zero or negative values pass through.
     */
    public void setOriImageWidth(int width) {
        mOriImageWidth = width;
    }

    public int getOriImageHeight() {
        return mOriImageHeight;
    }

    public void setOriImageHeight(int height) {
        mOriImageHeight = height;
    }
}
