/*
 * Maps orientation codes received as ints to constants, and each constant to a quarter-turn count
 * for preview frames and photos.
 */
package com.pelmeria.natcam;

public enum Orientation {
    Unknown(0), Portrait(1), PortraitUpsideDown(2), LandscapeLeft(3), LandscapeRight(4);

    int value;
    Orientation(int value) { this.value = value; }

    /**
     * A linear search over the constants; any code outside 0–4, such as 7, falls back to Unknown
     * instead of throwing.
     */
    public static Orientation fromInt (int value) {
        for (Orientation orientation : Orientation.values())
            if (orientation.value == value)
                return orientation;
        return Unknown;
    }
    /**
     * NatCam.onRender treats an odd result (Portrait 1, PortraitUpsideDown 3) as a sideways turn
     * and swaps preview width and height.
     */
    public int previewRotation (boolean frontCamera) {
        // NatCam Core preview rotations: 0 - 0; 1 - 90; 2 - 180; 3 - 270
        switch (this) {
            case Portrait:
                return 1;
            case LandscapeLeft:
            case LandscapeRight:
                return 2;
            case PortraitUpsideDown:
                return 3;
            case Unknown:
            default:
                return 0;
        }
    }
    /**
     * Same mapping as previewRotation, used by the photo callback for still images.
     */
    public int photoRotation (boolean frontCamera) {
        // NatCam Core image rotations: 0 - 0; 1 - 90; 2 - 180; 3 - 270
        switch (this) {
            case Portrait:
                return 1;
            case LandscapeLeft:
            case LandscapeRight:
                return 2;
            case PortraitUpsideDown:
                return 3;
            case Unknown:
            default:
                return 0;
        }
    }
}
