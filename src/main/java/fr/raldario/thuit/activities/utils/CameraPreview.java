/*
 * Attaches the given camera's preview to this view's surface and keeps CameraActivity's picture
 * flag in step with it. Registering as the holder's callback lets surface events drive everything:
 * creation starts the preview, a change stops and restarts it, and destruction only clears the
 * flag. The flag is set true only after a preview has started, and a failed start is logged
 * without setting it.
 */
package fr.raldario.thuit.activities.utils;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import fr.raldario.core.log.LogLevel;
import fr.raldario.core.log.Logger;
import fr.raldario.thuit.activities.CameraActivity;
import fr.raldario.thuit.environment.Environment;

import java.io.IOException;

/**
 * Shows the camera's preview. A picture may be taken once the preview runs.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private final Environment mEnvironment;
    private final Camera mCamera;

    public CameraPreview(Context pContext, Environment pEnvironment, Camera pCamera) {
        super(pContext);
        mEnvironment = pEnvironment;
        mCamera = pCamera;
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder pHolder) {
        startPreview(pHolder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder pHolder, int pFormat, int pWidth, int pHeight) {
        if (pHolder.getSurface() == null) {
            return;
        }
        // Cleared before the restart so no picture is taken while the preview is stopped;
        // startPreview sets it back only if the restart succeeds.
        CameraActivity.setSafeToTakePicture(false);
        try {
            mCamera.stopPreview();
        } catch (RuntimeException e) {
            // the preview was not running
        }
        startPreview(pHolder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder pHolder) {
        // The activity stops the preview and releases the camera.
        CameraActivity.setSafeToTakePicture(false);
    }

    private void startPreview(SurfaceHolder pHolder) {
        try {
            mCamera.setPreviewDisplay(pHolder);
            mCamera.startPreview();
            CameraActivity.setSafeToTakePicture(true);
        } catch (IOException | RuntimeException e) {
            // Errors are logged and not rethrown, so the surface callbacks return normally.
            Logger.log(LogLevel.ERROR, getContext(), mEnvironment, "Error starting camera preview: " + e.getMessage(), CameraPreview.class, "startPreview");
        }
    }
}
