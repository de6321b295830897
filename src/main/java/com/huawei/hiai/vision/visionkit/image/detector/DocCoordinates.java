package com.huawei.hiai.vision.visionkit.image.detector;

import android.graphics.Point;

import com.google.gson.annotations.SerializedName;

/**
 * The four corners of a document in an image: found by DocRefine.docDetect, and given to
 * DocRefine.docRefine.
 */
public class DocCoordinates {
    @SerializedName("topLeft")
    private Point mTopLeft = null;

    @SerializedName("topRight")
    private Point mTopRight = null;

    @SerializedName("bottomLeft")
    private Point mBottomLeft = null;

    @SerializedName("bottomRight")
    private Point mBottomRight = null;

    public DocCoordinates() {
    }

    public DocCoordinates(Point topLeft, Point topRight, Point bottomLeft, Point bottomRight) {
        mTopLeft = topLeft;
        mTopRight = topRight;
        mBottomLeft = bottomLeft;
        mBottomRight = bottomRight;
    }

    /**
     * Copies the corners into new Points, so scaling the copy leaves the original unchanged.
     *
     * @param other the coordinates to copy
     */
    public DocCoordinates(DocCoordinates other) {
        mTopLeft = copy(other.mTopLeft);
        mTopRight = copy(other.mTopRight);
        mBottomLeft = copy(other.mBottomLeft);
        mBottomRight = copy(other.mBottomRight);
    }

    public Point getTopLeft() {
        return mTopLeft;
    }

    public Point getTopRight() {
        return mTopRight;
    }

    public Point getBottomLeft() {
        return mBottomLeft;
    }

    public Point getBottomRight() {
        return mBottomRight;
    }

    /**
     * Scale every corner in place; the int casts truncate. Null corners are skipped.
     *
     * @param scale scale
     */
    public void scaleDocCoordinates(float scale) {
        scale(mTopLeft, scale);
        scale(mTopRight, scale);
        scale(mBottomLeft, scale);
        scale(mBottomRight, scale);
    }

    private static Point copy(Point point) {
        return point == null ? null : new Point(point.x, point.y);
    }

    private static void scale(Point point, float scale) {
        if (point != null) {
            point.x = (int) (point.x * scale);
            point.y = (int) (point.y * scale);
        }
    }
}
