package com.huawei.hiai.vision.visionkit;

import com.huawei.hiai.vision.visionkit.internal.ErrorResult;

/** The client's callback; the service reports a failed request through it. */
interface IVisionCallback {
    void onDetectedError(in ErrorResult error);
}
