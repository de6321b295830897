/*
 * Holds one recognized line of text: its string, confidence, box and corner points, plus the
 * TextElement list that makes up the line. Gson fills the fields from the annotated JSON keys.
 */
package com.huawei.hiai.vision.visionkit.text;

import android.graphics.Point;

import com.google.gson.annotations.SerializedName;
import com.huawei.hiai.vision.visionkit.common.BoundingBox;

import java.util.List;

public class TextLine {

    @SerializedName("value")
    private String value = null;

    @SerializedName("cornerPoints")
    private Point[] cornerPoints = null;

    @SerializedName("probability")
    private float probability = 0;

    @SerializedName("lineRect")
    private BoundingBox lineRect = null;

    /**
     * Held by reference: getElements and setElements neither copy nor check the list, so null
     * stays null and outside changes show through.
     */
    @SerializedName("elements")
    private List<TextElement> elements = null;

    public List<TextElement> getElements() {
        return elements;
    }

    public void setElements(List<TextElement> elements) {
        this.elements = elements;
    }

    public BoundingBox getLineRect() {
        return lineRect;
    }

    public void setLineRect(BoundingBox lineRect) {
        this.lineRect = lineRect;
    }

    public float getProbability() {
        return probability;
    }

    public void setProbability(float probability) {
        this.probability = probability;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * This is a shallow clone in both directions: the stored array cannot be changed slot by slot
     * from outside, but its Point objects are shared.
     */
    public Point[] getCornerPoints() {
        return cornerPoints == null ? null : cornerPoints.clone();
    }

    public void setCornerPoints(Point[] cornerPoints) {
        this.cornerPoints = cornerPoints == null ? null : cornerPoints.clone();
    }

}
