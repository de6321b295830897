package com.huawei.hiai.vision.visionkit.image.detector;

import android.graphics.Rect;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of LabelDetector: the image's category, its probability, and the boxes of the objects
 * found. The list of boxes is empty, not null, when the key is absent.
 */
public class Label {
    @SerializedName("category")
    private int mCategory = -1;

    @SerializedName("categoryProbability")
    private float mCategoryProbability = 0;

    @SerializedName("objectRects")
    private List<Rect> mObjectRects = new ArrayList<Rect>();

    public int getCategory() {
        return mCategory;
    }

    public float getCategoryProbability() {
        return mCategoryProbability;
    }

    public List<Rect> getObjectRects() {
        return mObjectRects;
    }
}
