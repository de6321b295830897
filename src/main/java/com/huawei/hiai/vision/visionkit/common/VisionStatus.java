package com.huawei.hiai.vision.visionkit.common;

/**
 * Status of the connection to the vision service and of its engines.
 */
public enum VisionStatus {
    STATUS_OK,
    STATUS_ERROR_DISCONNECTED,
    STATUS_ERROR_ENGINE_CLOSED,
    STATUS_ERROR_UNSUPPORTED,
    STATUS_ERROR_UNKNOWN
}
