package com.huawei.hiai.vision.visionkit.image.sr;

/**
 * Configuration of ImageSuperResolution. It has no settings yet; it is sent to the service as the
 * JSON parameters.
 */
public class SuperResolutionConfiguration {
}
