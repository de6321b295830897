package com.huawei.hiai.vision.visionkit.image.detector;

/**
 * Configuration of AestheticsScoreDetector. It has no settings yet; the detector sends it to the
 * service as its JSON parameters.
 */
public class AEModelConfiguration {
}
