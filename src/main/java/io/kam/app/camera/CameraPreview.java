package io.kam.app.camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows the camera's live preview. The camera and the surface come and go on their own (the
 * activity opens and releases the camera, the window creates and destroys the surface): the
 * preview runs once both are there.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

	private static final String TAG = "CAMERA PREVIEW";

	Camera mCamera;
	SurfaceHolder mHolder;
	boolean mHasSurface = false;

	public CameraPreview(Context context) {
		super(context);
		mHolder = getHolder();
		mHolder.addCallback(this);
	}

	public void setCamera(Camera camera) {
		mCamera = camera;
	}

	/**
	 * Shows the current camera's preview on the current surface. Without either, nothing happens
	 * until surfaceCreated.
	 */
	public void updatePreview() {
		if (mCamera == null || mHasSurface == false)
			return;
		try {
			mCamera.setPreviewDisplay(mHolder);
			mCamera.startPreview();
		} catch (IOException e) {
			Log.d(TAG, "Error setting camera preview: " + e.getMessage());
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mHasSurface = true;
		updatePreview();
	}

	/**
	 * The activity sets the preview size and the screen stays portrait, so there is nothing to
	 * redo here.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mHasSurface = false;
		if (mCamera != null)
			mCamera.stopPreview();
	}
}
