/*
 * Holds the smallest unit of recognized text inside a TextLine: its string, confidence, box and
 * corner points, filled in by Gson from the annotated JSON keys.
 */
package com.huawei.hiai.vision.visionkit.text;

import android.graphics.Point;

import com.google.gson.annotations.SerializedName;
import com.huawei.hiai.vision.visionkit.common.BoundingBox;

public class TextElement {
    @SerializedName("value")
    private String value = null;
    @SerializedName("probability")
    private float probability = 0;
    @SerializedName("elementRect")
    private BoundingBox elementRect = null;
    @SerializedName("cornerPoints")
    private Point[] cornerPoints = null;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public float getProbability() {
        return probability;
    }

    public void setProbability(float probability) {
        this.probability = probability;
    }

    public BoundingBox getElementRect() {
        return elementRect;
    }

    public void setElementRect(BoundingBox elementRect) {
        this.elementRect = elementRect;
    }

    /**
     * The array is cloned both on the way in and on the way out; the copy is shallow, so the Point
     * instances stay shared.
     */
    public Point[] getCornerPoints() {
        return cornerPoints == null ? null : cornerPoints.clone();
    }

    public void setCornerPoints(Point[] cornerPoints) {
        this.cornerPoints = cornerPoints == null ? null : cornerPoints.clone();
    }

}
