package io.kam.app.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceView;

/**
 * Shows the camera's live preview.
 */
public class CameraPreview extends SurfaceView {

	Camera mCamera;

	public CameraPreview(Context context) {
		super(context);
	}

	public void setCamera(Camera camera) {
		mCamera = camera;
	}

	public void updatePreview() {
	}
}
