package com.huawei.hiai.vision.visionkit.image.entity;

/**
 * Configuration of ShopSignDetector. It has no settings yet, but the detector needs one set; it is
 * sent to the service as the JSON parameters.
 */
public class ShopSignConfiguration {
}
