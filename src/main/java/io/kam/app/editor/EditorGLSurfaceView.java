package io.kam.app.editor;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

/**
 * The editor's GL view; routes touches to the renderer's gesture listeners.
 */
public class EditorGLSurfaceView extends GLSurfaceView {

	public EditorGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void activateGestureDetection(EditorRenderer tapListener, EditorRenderer scaleListener,
			EditorRenderer rotationListener) {
	}
}
