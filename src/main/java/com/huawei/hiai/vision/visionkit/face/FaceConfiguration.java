package com.huawei.hiai.vision.visionkit.face;

/**
 * Configuration of FaceDetector. It has no settings yet; FaceDetector sends it to the service as
 * its JSON parameters.
 */
public class FaceConfiguration {
}
