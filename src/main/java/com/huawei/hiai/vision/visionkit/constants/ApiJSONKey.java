package com.huawei.hiai.vision.visionkit.constants;

/**
 * API key for json parse.
 *
 */
public class ApiJSONKey {
    /**
     * JSON key for face.
     *
     */
    public static class FaceKey {
        /**
         * JSON key for faces.
         */
        public static final String FACES = "faces";

        /**
         * JSON key for face feature.
         */
        public static final String FACE_FEATURES = "facefeatures";

        /**
         * JSON key for head pose.
         */
        public static final String HEADPOSEVL = "headposevl";

        /**
         * JSON key for face emotion attribution.
         */
        public static final String FACE_EMOTION_ATTRIBUTIES = "face_emotion_attributes";

        /**
         * JSON key for face cluster.
         */
        public static final String FACE_CLUSTER = "faceCluster";

        /**
         * JSON key for face compare.
         */
        public static final String FACE_COMPARE = "faceCompare";
    }

    /**
     * JSON key for image.
     *
     */
    public static class ImageKey {
        /**
         * JSON key for scene.
         */
        public static final String SCENE = "scene";

        /**
         * JSON key for label.
         */
        public static final String LABEL = "label";

        /**
         * JSON key for landmark.
         */
        public static final String LANDMARK = "landmark";

        /**
         * JSON key for face attribution.
         */
        public static final String FACEATTRIBUTIES = "face_attributes";

        /**
         * JSON key for doc detect.
         */
        public static final String DOCDETECT = "doc";

        /**
         * JSON key for aesthetics score.
         */
        public static final String AESTHETICS_SCORE = "aestheticsScore";

        /**
         * JSON key for aesthetics score list.
         */
        public static final String AESTHETICS_SCORE_LIST = "aestheticsScoreList";

        /**
         * JSON key for shop sign list.
         */
        public static final String SHOP_SIGN_LIST = "ShopSigns";

        /**
         * JSON key for place landmark list.
         */
        public static final String PLACE_LANDMARK_LIST = "placeLandMarks";

        /**
         * JSON key for video static cover list.
         */
        public static final String VIDEO_STATIC_COVER = "videoStaticCover";

        /**
         * JSON key for video live cover list.
         */
        public static final String VIDEO_LIVE_COVER = "videoLiveCover";

        /**
         * JSON key for video summerization list.
         */
        public static final String VIDEO_SUMMERIZATION = "videoSummerization";
    }

    /**
     * JSON key for barcode.
     *
     */
    public static class BarcodeKey {
        /**
         * JSON key for barcode.
         */
        public static final String BARCODE = "barcode";
    }

    /**
     * JSON key for text.
     *
     */
    public static class TextKey {
        /**
         * JSON key for common text.
         */
        public static final String COMMON_TEXT = "common_text";
    }

    /**
     * JSON key for result code.
     *
     */
    public static class ResultCodeKey {
        /**
         * JSON key for result code.
         */
        public static final String RESULT_CODE = "resultCode";

        /**
         * JSON key for warning message.
         */
        public static final String WARNING_MSG = "warningMsg";
    }

    /**
     * JSON key for video process.
     *
     */
    public static class VideoProcessKey {
        /**
         * JSON key for video processing status.
         */
        public static final String PROCESSINGSTATUS = "processingStatus";
    }

    /**
     * JSON key for video process percent.
     *
     */
    public static class VideoProcessPercentKey {
        /**
         * JSON key for video process percent.
         */
        public static final String PROCESSPERCENT = "processPercent";
    }
}
