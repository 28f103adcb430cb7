package io.kam.app.editor;

import android.graphics.PointF;

/**
 * A face found on the photo: the point between the eyes, the detector's confidence and the
 * distance between the eyes, in photo pixels.
 */
public class CAFace {

	public PointF midPoint;
	public float confidence;
	public float eyesDistance;
}
