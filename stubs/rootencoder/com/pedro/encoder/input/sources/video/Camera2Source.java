/*
 * Stand-in for the RootEncoder library (com.pedro.*), written from the Belnelia app's calls;
 * not the real library. Only the members the app uses.
 */
package com.pedro.encoder.input.sources.video;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Range;
import android.view.MotionEvent;
import android.view.View;
import com.pedro.encoder.input.video.CameraHelper;

/** Phone camera as a video source: ids and facing come from CameraManager, controls are kept as state. */
public class Camera2Source extends VideoSource {
    private final CameraManager manager;
    private CameraHelper.Facing facing = CameraHelper.Facing.BACK;
    private String currentId;
    private boolean running, lantern, autoFocus = true, autoExposure = true, exposureLock;
    private float zoom = 1f;

    public Camera2Source(Context context) {
        manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    @Override public boolean create(int width, int height, int fps, int rotation) { return true; }
    /**
     * This stub only picks a camera id and sets a flag, and the surfaceTexture argument goes
     * unused; RootEncoder's Camera2Source opens the chosen camera and sends its frames into that
     * texture.
     */
    @Override public void start(SurfaceTexture surfaceTexture) { if (currentId == null) currentId = pick(); running = true; }
    @Override public void stop() { running = false; lantern = false; }
    @Override public void release() { stop(); }
    @Override public boolean isRunning() { return running; }

    public String[] camerasAvailable() throws CameraAccessException { return manager.getCameraIdList(); }

    public String getCurrentCameraId() { if (currentId == null) currentId = pick(); return currentId; }

    public void openCameraId(String id) {
        currentId = id;
        Integer f = get(CameraCharacteristics.LENS_FACING);
        facing = f != null && f == CameraCharacteristics.LENS_FACING_FRONT ? CameraHelper.Facing.FRONT : CameraHelper.Facing.BACK;
        zoom = 1f; lantern = false;
    }

    public void switchCamera() {
        facing = facing == CameraHelper.Facing.BACK ? CameraHelper.Facing.FRONT : CameraHelper.Facing.BACK;
        currentId = pick(); zoom = 1f; lantern = false;
    }

    public CameraHelper.Facing getCameraFacing() { return facing; }

    public Range<Float> getZoomRange() {
        Float max = get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        return new Range<>(1f, max != null && max >= 1f ? max : 1f);
    }

    public float getZoom() { return zoom; }
    public void setZoom(float level) { zoom = getZoomRange().clamp(level); }

    public boolean isLanternEnabled() { return lantern; }
    public void enableLantern() {
        if (!Boolean.TRUE.equals(get(CameraCharacteristics.FLASH_INFO_AVAILABLE))) throw new IllegalStateException("camera has no flash");
        lantern = true;
    }
    public void disableLantern() { lantern = false; }

    /** Switches to focus on the tapped point; false without a camera. */
    public boolean tapToFocus(View view, MotionEvent event) { autoFocus = false; return getCurrentCameraId() != null; }
    public void tapToMeterExposure(View view, MotionEvent event) { autoExposure = false; }
    public void enableExposureLock() { exposureLock = true; }
    public void disableExposureLock() { exposureLock = false; }
    public void enableAutoExposure() { autoExposure = true; }
    public void enableAutoFocus() { autoFocus = true; }

    /** First camera with the wanted facing, else the first one, else null. */
    private String pick() {
        try {
            String[] ids = manager.getCameraIdList();
            int want = facing == CameraHelper.Facing.FRONT ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
            for (String id : ids) {
                Integer f = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (f != null && f == want) return id;
            }
            return ids.length > 0 ? ids[0] : null;
        } catch (Exception e) { return null; }
    }

    private <T> T get(CameraCharacteristics.Key<T> key) {
        try { return currentId == null ? null : manager.getCameraCharacteristics(currentId).get(key); } catch (Exception e) { return null; }
    }
}
