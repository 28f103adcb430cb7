/*
 * Sends each touch to a tap and drag detector, a pinch detector and a two-finger turn tracker once
 * activateGestureDetection has been called; before that, touches get GLSurfaceView's own handling.
 * The turn tracker keeps the angle of the finger line between events and reports only its change,
 * so the first two-finger event of a gesture only records an angle.
 */
package io.kam.app.editor;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * The editor's GL view; routes touches to the renderer's gesture listeners.
 */
public class EditorGLSurfaceView extends GLSurfaceView {

	/**
	 * Two-finger rotation: degrees turned since the last call, clockwise positive.
	 */
	public interface OnRotationGestureListener {
		public void onRotate(float degrees);
	}

	private GestureDetector gestureDetector;
	private ScaleGestureDetector scaleDetector;
	private OnRotationGestureListener rotationListener;
	private boolean rotating = false;
	/**
	 * Meaningful only while rotating is true; the first two-finger event sets it before any turn
	 * is reported.
	 */
	private float lastAngle;

	public EditorGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The rotation listener is called without a null check, so it must be given whenever two
	 * fingers can touch the view.
	 */
	public void activateGestureDetection(GestureDetector.OnGestureListener tapListener,
			ScaleGestureDetector.OnScaleGestureListener scaleListener,
			OnRotationGestureListener rotationListener) {
		gestureDetector = new GestureDetector(getContext(), tapListener);
		scaleDetector = new ScaleGestureDetector(getContext(), scaleListener);
		this.rotationListener = rotationListener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (gestureDetector == null)
			return super.onTouchEvent(event);

		gestureDetector.onTouchEvent(event);
		scaleDetector.onTouchEvent(event);

		// The angle of the line through the two fingers; its change between moves is the turn.
		if (event.getPointerCount() == 2 && event.getActionMasked() != MotionEvent.ACTION_POINTER_UP) {
			float angle = (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0),
					event.getX(1) - event.getX(0)));
			if (rotating) {
				float degrees = angle - lastAngle;
				// Wraps the change into -180..180: a line going from 170 to -170 degrees gives
				// -340, which becomes +20, so crossing the atan2 seam reads as a small turn, not
				// nearly a full one.
				if (degrees > 180)
					degrees -= 360;
				else if (degrees < -180)
					degrees += 360;
				rotationListener.onRotate(degrees);
			}
			lastAngle = angle;
			rotating = true;
		} else {
			// One finger, three fingers or a lifting finger ends the turn, so the next two-finger
			// event starts a fresh one instead of jumping by the angle in between.
			rotating = false;
		}
		return true;
	}
}
