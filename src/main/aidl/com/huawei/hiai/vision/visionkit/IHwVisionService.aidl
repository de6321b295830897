package com.huawei.hiai.vision.visionkit;

import android.graphics.Bitmap;
import com.huawei.hiai.vision.visionkit.IVisionCallback;
import com.huawei.hiai.vision.visionkit.internal.AnnotateResult;
import com.huawei.hiai.vision.visionkit.internal.Feature;
import com.huawei.hiai.vision.visionkit.internal.MemoryShare;

/** The vision service that HwVisionManager binds; each detector reaches its engine through it. */
interface IHwVisionService {
    boolean isAIEngineSwitchOn();
    boolean startEngine(int engineType);
    boolean stopEngine(int engineType);
    String getVersionInfo();
    String getServerState();

    AnnotateResult visionDetectFaces(in Bitmap bitmap, in Feature feature, IVisionCallback cb);
    AnnotateResult visionCompareFace(in Bitmap bitmap1, in Bitmap bitmap2, in Feature feature, IVisionCallback cb);
    AnnotateResult visionClusterFaces(in List<MemoryShare> pictures, in Feature feature, IVisionCallback cb);
    AnnotateResult visionDetectImage(in Bitmap bitmap, in Feature feature, IVisionCallback cb);
    AnnotateResult visionDetectBarcode(in Bitmap bitmap, in Feature feature, IVisionCallback cb);
    AnnotateResult visionMultiDetect(in Bitmap bitmap, in Feature feature, IVisionCallback cb);
    AnnotateResult visionDetectTexts(in Bitmap bitmap, in Feature feature, IVisionCallback cb);

    AnnotateResult visionDetectVideo(String path, in Feature feature, IVisionCallback cb);
    AnnotateResult visionDetectVideoScore(String path, in Feature feature, IVisionCallback cb);
    AnnotateResult visionGetVideoCover(in String[] paths, in Feature feature, IVisionCallback cb);
    boolean visionStopDetectVideo(in String[] paths, in Feature feature);
}
