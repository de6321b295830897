package com.huawei.hiai.vision.common;

import android.content.ServiceConnection;
import android.os.IBinder;

import com.huawei.hiai.vision.VisionTestBase;
import com.huawei.hiai.vision.face.FaceDetector;
import com.huawei.hiai.vision.hwvisionservice.server.HwVisionService;
import com.huawei.hiai.vision.internal.HwVisionManager;
import com.huawei.hiai.vision.visionkit.common.VisionStatus;

import org.junit.Test;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ConnectionTest extends VisionTestBase {
    private static final HwVisionManager MANAGER = HwVisionManager.getInstance();

    @Test
    public void versionStateSwitchAndEngineStatuses() throws Exception {
        FaceDetector detector = new FaceDetector(app);
        // A detector whose engine type is 1, for which the test expects prepare to report
        // STATUS_ERROR_UNSUPPORTED.
        VisionBase unknownEngine = new VisionBase(app) {
            @Override
            public int getEngineType() {
                return 1;
            }
        };
        assertTrue(VisionBase.getEngineSwitch());
        assertEquals(HwVisionService.VERSION, detector.getVersionInfo());
        // The order matters here. A release before any prepare is expected to give
        // STATUS_ERROR_DISCONNECTED, a release after prepare gives STATUS_OK, and a second release
        // gives STATUS_ERROR_UNKNOWN.
        assertEquals(VisionStatus.STATUS_ERROR_DISCONNECTED, onWorker(detector::release));
        assertEquals(VisionStatus.STATUS_OK, onWorker(detector::prepare));
        assertTrue(MANAGER.getServerState().endsWith("engines started: 1"));
        assertEquals(VisionStatus.STATUS_OK, onWorker(detector::release));
        assertEquals(VisionStatus.STATUS_ERROR_UNKNOWN, onWorker(detector::release));
        assertEquals(VisionStatus.STATUS_ERROR_UNSUPPORTED, onWorker(unknownEngine::prepare));
        // Turning the switch off on the service shows in VisionBase.getEngineSwitch and makes a
        // later prepare report the engine closed.
        service.setEngineSwitch(false);
        assertFalse(VisionBase.getEngineSwitch());
        assertEquals(VisionStatus.STATUS_ERROR_ENGINE_CLOSED, onWorker(detector::prepare));
    }

    @Test
    public void destroyUnbindsAndLeavesNoService() throws Exception {
        FaceDetector detector = new FaceDetector(app);
        VisionBase.destroy();
        assertNull(MANAGER.getHwVisionService());
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        assertFalse(VisionBase.getEngineSwitch());
        assertEquals(VisionStatus.STATUS_ERROR_DISCONNECTED, onWorker(detector::prepare));
        // With no service left after destroy, the server state and version info fall back to fixed
        // values instead of asking the service.
        assertEquals("unknown!", MANAGER.getServerState());
        assertEquals("", detector.getVersionInfo());
    }

    @Test
    public void disconnectIsToldUntilClearedAndUnbindReleasesTheBinding() {
        ServiceConnection connection = shadowOf(app).getBoundServiceConnections().get(0);
        connection.onServiceDisconnected(HwVisionService.COMPONENT);
        assertTrue(disconnected);
        assertNull(MANAGER.getHwVisionService());

        // The flags are reset and the manager is cleared. This shows that a connect followed by a
        // disconnect on the old connection then reaches neither callback.
        connected = false;
        disconnected = false;
        HwVisionManager.clear();
        connection.onServiceConnected(HwVisionService.COMPONENT, service);
        connection.onServiceDisconnected(HwVisionService.COMPONENT);
        assertFalse(connected || disconnected);

        MANAGER.unBindService();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void binderDeathDropsTheService() throws Exception {
        // deathRecipient is private, so reflection fetches it in order to call binderDied as the
        // system would when the binder dies.
        Field recipient = HwVisionManager.class.getDeclaredField("deathRecipient");
        recipient.setAccessible(true);
        IBinder.DeathRecipient death = (IBinder.DeathRecipient) recipient.get(MANAGER);
        death.binderDied();
        assertNull(MANAGER.getHwVisionService());
        // A later notice, as after onServiceDisconnected has run, finds no service and passes.
        death.binderDied();
    }
}
