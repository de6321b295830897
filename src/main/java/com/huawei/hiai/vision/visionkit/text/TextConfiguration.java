package com.huawei.hiai.vision.visionkit.text;

/**
 * Configuration of TextDetector. A new one uses engine type 196609, so TextDetector can use it
 * before any setTextConfiguration.
 */
public class TextConfiguration extends BaseTextConfiguration {
    public TextConfiguration() {
        mEngineType = 196609;
    }
}
