package com.ixvatro.common.util;

public class ARHelper {
	private static final double DEG_TO_RAD = Math.PI / 180.0d;

    public static int getPixelOffset(float fieldOfView, int viewWidth, float objectAngle) {
        // Calculate the focal length so that the viewPortWidth matches the
        // angle between the left and the right of the device.
        double fov = fieldOfView * DEG_TO_RAD;
        double objectAngleRad = objectAngle * DEG_TO_RAD;

        double focalLength = viewWidth / (2.0 * Math.tan(fov/2.0));
        // Fov 90 and width 1000 give focal length 500, so 45 degrees maps to 500 px, truncated to
        // int.
        int off = (int) (focalLength * Math.tan(objectAngleRad));

        return off;
    }
}
