package com.huawei.hiai.vision.visionkit.barcode;

/**
 * Configuration of BarcodeDetector. It has no settings yet; BarcodeDetector sends it to the
 * service as its JSON parameters.
 */
public class BarcodeConfiguration {
}
