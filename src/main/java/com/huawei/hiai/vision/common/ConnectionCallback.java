package com.huawei.hiai.vision.common;

/**
 * Told by HwVisionManager when the vision service connects or disconnects.
 */
public interface ConnectionCallback {
    void onServiceConnect();

    void onServiceDisconnect();
}
