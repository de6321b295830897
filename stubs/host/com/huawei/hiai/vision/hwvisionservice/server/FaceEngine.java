package com.huawei.hiai.vision.hwvisionservice.server;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.system.ErrnoException;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.huawei.hiai.vision.hwvisionservice.server.HwVisionService.Answer;
import com.huawei.hiai.vision.visionkit.common.BoundingBox;
import com.huawei.hiai.vision.visionkit.face.Face;
import com.huawei.hiai.vision.visionkit.face.FaceAttributesInfo;
import com.huawei.hiai.vision.visionkit.face.FaceFeature;
import com.huawei.hiai.vision.visionkit.face.FaceFeatureConfiguration;
import com.huawei.hiai.vision.visionkit.face.FaceInfoGroup;
import com.huawei.hiai.vision.visionkit.face.FaceLandmark;
import com.huawei.hiai.vision.visionkit.internal.Feature;
import com.huawei.hiai.vision.visionkit.internal.MemoryShare;


import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN face engine of the vision service stand-in: faces are the patches of dark pixels
 * (Pixels.darkPatches). A face's probability is how dark its patch is, its landmarks sit at fixed
 * fractions of its box (types 0-4: left eye, right eye, nose, left and right mouth corner) and its
 * pose angles are 0. Its feature is the patch's 8x8 luma vector; two faces are alike when their
 * vectors' similarity reaches SAME_PERSON. Attributes (sex, age, emotion, dress) can't be told
 * from pixels: each face found gets one entry left at its defaults.
 */
final class FaceEngine {
    /** Similarity (0-1) from which two faces count as the same person or the same group. */
    static final float SAME_PERSON = 0.9f;

    private static final int TYPE_FACES = 65537;
    private static final int TYPE_FEATURES = 65541;

    /** Landmark positions as fractions {x, y} of the face box, in landmark type order. */
    private static final float[][] LANDMARKS = {
            {0.3f, 0.35f}, {0.7f, 0.35f}, {0.5f, 0.55f}, {0.35f, 0.75f}, {0.65f, 0.75f}};

    private final Gson mGson = new Gson();

    /** visionDetectFaces: type 65537 finds faces, 65541 extracts the features of the given faces. */
    Answer detectFaces(Bitmap bitmap, Feature feature) {
        int type = HwVisionService.firstType(feature);
        if (type == TYPE_FACES) {
            return Answer.ok("faces", Json.array(mGson.toJson(faces(bitmap))));
        }
        if (type != TYPE_FEATURES) {
            return null;
        }
        FaceFeatureConfiguration configuration;
        try {
            configuration = mGson.fromJson(feature.getParameters(), FaceFeatureConfiguration.class);
        } catch (JsonSyntaxException e) {
            return Answer.error(HwVisionService.CODE_INPUT_ERROR);
        }
        if (configuration == null || configuration.getFaces() == null || configuration.getFaces().isEmpty()) {
            return Answer.error(HwVisionService.CODE_INPUT_ERROR);
        }
        return Answer.ok("facefeatures", Json.array(mGson.toJson(features(bitmap, configuration.getFaces()))));
    }

    /**
     * visionDetectImage with type 131090: "face_emotion_attributes" with one entry per face found
     * and, when there is one, "face_attributes" with the first; each entry is left at its defaults.
     */
    Answer attributes(Bitmap bitmap) {
        List<Rect> patches = Pixels.darkPatches(bitmap);
        List<FaceAttributesInfo> perFace = new ArrayList<>();
        for (int i = 0; i < patches.size(); i++) {
            perFace.add(new FaceAttributesInfo());
        }
        Answer answer = Answer.ok("face_emotion_attributes", Json.array(mGson.toJson(perFace)));
        if (!patches.isEmpty()) {
            Json.put(answer.json, "face_attributes", Json.object(mGson.toJson(perFace.get(0))));
        }
        return answer;
    }

    /** The similarity of the largest patches of the two bitmaps (whole bitmap when none). */
    Answer compare(Bitmap bitmap1, Bitmap bitmap2) {
        float score = Pixels.similarity(largestFeature(bitmap1), largestFeature(bitmap2));
        JsonObject result = new JsonObject();
        result.addProperty("score", score);
        result.addProperty("isSamePerson", score >= SAME_PERSON);
        return Answer.ok("faceCompare", Json.object(mGson.toJson(result)));
    }

    /**
     * Puts each face of group -1 in the group holding the face it is most alike, when they are
     * alike enough, else in a new group; later faces may join the new groups. Answers the group
     * of each face of group -1.
     */
    Answer cluster(List<MemoryShare> pictures) {
        Map<Integer, List<FaceFeature>> groups = new LinkedHashMap<>();
        List<FaceFeature> unclustered = new ArrayList<>();
        int nextGroupId = 0;
        try {
            for (MemoryShare picture : pictures) {
                FaceInfoGroup group = mGson.fromJson(
                        new String(picture.read(), StandardCharsets.UTF_8), FaceInfoGroup.class);
                if (group == null || group.getFaceInfos() == null) {
                    continue;
                }
                if (group.getGroupId() == -1) {
                    unclustered.addAll(group.getFaceInfos());
                } else {
                    groups.put(group.getGroupId(), new ArrayList<>(group.getFaceInfos()));
                    nextGroupId = Math.max(nextGroupId, group.getGroupId() + 1);
                }
            }
        } catch (ErrnoException | JsonSyntaxException e) {
            return Answer.error(HwVisionService.CODE_INPUT_ERROR);
        }
        if (unclustered.isEmpty()) {
            return Answer.error(HwVisionService.CODE_INPUT_ERROR);
        }
        JsonArray results = new JsonArray();
        for (FaceFeature face : unclustered) {
            int bestGroup = -1;
            float best = SAME_PERSON;
            for (Map.Entry<Integer, List<FaceFeature>> group : groups.entrySet()) {
                for (FaceFeature member : group.getValue()) {
                    float similarity = Pixels.similarity(vector(face), vector(member));
                    if (similarity >= best) {
                        best = similarity;
                        bestGroup = group.getKey();
                    }
                }
            }
            if (bestGroup == -1) {
                bestGroup = nextGroupId++;
                groups.put(bestGroup, new ArrayList<FaceFeature>());
            }
            groups.get(bestGroup).add(face);
            JsonObject result = new JsonObject();
            result.addProperty("id", face.getId());
            result.addProperty("groupId", bestGroup);
            results.add(result);
        }
        return Answer.ok("faceCluster", Json.array(mGson.toJson(results)));
    }

    /** The faces found in a bitmap (also used per video frame). */
    List<Face> faces(Bitmap bitmap) {
        List<Rect> patches = Pixels.darkPatches(bitmap);
        List<Face> faces = new ArrayList<>();
        for (int i = 0; i < patches.size(); i++) {
            Rect box = patches.get(i);
            Face face = new Face();
            face.setId(i);
            face.setProbability(1 - Pixels.meanLuma(bitmap, box) / 255f);
            face.setFaceRect(new BoundingBox(box.left, box.top, box.width(), box.height()));
            JsonArray landmarks = new JsonArray();
            for (int type = 0; type < LANDMARKS.length; type++) {
                JsonObject position = new JsonObject();
                position.addProperty("x", box.left + (int) (box.width() * LANDMARKS[type][0]));
                position.addProperty("y", box.top + (int) (box.height() * LANDMARKS[type][1]));
                JsonObject landmark = new JsonObject();
                landmark.addProperty("type", type);
                landmark.add("position", position);
                landmarks.add(landmark);
            }
            face.setLandmarks(mGson.<List<FaceLandmark>>fromJson(landmarks,
                    new TypeToken<List<FaceLandmark>>() { }.getType()));
            face.setYaw(0);
            face.setPitch(0);
            face.setRoll(0);
            faces.add(face);
        }
        return faces;
    }

    /**
     * The features of the given faces of a bitmap (also used per video frame); a face without a
     * box inside the bitmap gets an empty vector.
     */
    List<FaceFeature> features(Bitmap bitmap, List<Face> faces) {
        List<FaceFeature> features = new ArrayList<>();
        for (Face face : faces) {
            BoundingBox box = face.getFaceRect();
            Rect region = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            boolean inside = box != null && region.intersect(box.getLeft(), box.getTop(),
                    box.getLeft() + box.getWidth(), box.getTop() + box.getHeight());
            FaceFeature feature = new FaceFeature();
            feature.setId(face.getId());
            feature.setFeature(inside ? Pixels.feature(bitmap, region) : new float[0]);
            features.add(feature);
        }
        return features;
    }

    private float[] largestFeature(Bitmap bitmap) {
        Rect largest = Pixels.largestPatch(bitmap);
        return Pixels.feature(bitmap, largest == null ? new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()) : largest);
    }

    private static float[] vector(FaceFeature face) {
        return face.getFeature() == null ? new float[0] : face.getFeature();
    }
}
