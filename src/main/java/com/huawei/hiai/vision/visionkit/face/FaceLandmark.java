package com.huawei.hiai.vision.visionkit.face;

import android.graphics.Point;

import com.google.gson.annotations.SerializedName;

/**
 * One landmark of a face (an eye, the nose, a mouth corner...): its type and its position in the
 * image.
 */
public class FaceLandmark {
    @SerializedName("type")
    private int mType = -1;

    @SerializedName("position")
    private Point mPosition = null;

    public int getType() {
        return mType;
    }

    public Point getPosition() {
        return mPosition;
    }

    /**
     * Scale the position in place; the int casts truncate. A null position is skipped.
     *
     * @param scale scale
     */
    public void doScale(float scale) {
        if (mPosition != null) {
            mPosition.x = (int) (mPosition.x * scale);
            mPosition.y = (int) (mPosition.y * scale);
        }
    }
}
