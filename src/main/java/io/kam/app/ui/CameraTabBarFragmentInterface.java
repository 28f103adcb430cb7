package io.kam.app.ui;

/**
 * Implemented by the screens shown in content_frame; MainActivity's camera tab bar calls them.
 */
public interface CameraTabBarFragmentInterface {

	public void takePictureButtonClicked();

	public void galleryButtonClicked();
}
