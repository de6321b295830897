/*
 * Holds one recognized block of text as Gson maps it from the JSON keys in the annotations: the
 * block string, its box, its confidence, its corner points and the TextLine list it contains,
 * where each line in turn holds TextElement entries.
 */
package com.huawei.hiai.vision.visionkit.text;

import android.graphics.Point;

import com.google.gson.annotations.SerializedName;
import com.huawei.hiai.vision.visionkit.common.BoundingBox;

import java.util.List;

public class TextBlock {
    @SerializedName("boundingBox")
    private BoundingBox boundingBox = null;
    @SerializedName("value")
    private String value = null;
    @SerializedName("textLines")
    private List<TextLine> textLines = null;
    @SerializedName("probability")
    private float probability = 0;
    @SerializedName("cornerPoints")
    private Point[] cornerPoints = null;

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }

    public void setBoundingBox(BoundingBox boundingBox) {
        this.boundingBox = boundingBox;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Returns the stored list itself, unlike the corner points, so edits made by a caller change
     * this block.
     */
    public List<TextLine> getTextLines() {
        return textLines;
    }

    public void setTextLines(List<TextLine> textLines) {
        this.textLines = textLines;
    }

    public float getProbability() {
        return probability;
    }

    public void setProbability(float probability) {
        this.probability = probability;
    }

    /**
     * The array is cloned so a caller cannot reassign slots in the stored array; the clone is
     * shallow, so the Point objects are still shared and mutable.
     */
    public Point[] getCornerPoints() {
        return cornerPoints == null ? null : cornerPoints.clone();
    }

    /**
     * Cloning on the way in keeps later changes to the caller's array out of this block; null is
     * kept as null.
     */
    public void setCornerPoints(Point[] cornerPoints) {
        this.cornerPoints = cornerPoints == null ? null : cornerPoints.clone();
    }

}
