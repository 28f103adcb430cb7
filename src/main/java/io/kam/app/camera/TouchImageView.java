package io.kam.app.camera;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView whose bitmap can be panned and pinch-zoomed. The bitmap always covers the view:
 * it is fitted so, zoom never goes below that fit, and panning stops at the bitmap's edges.
 */
public class TouchImageView extends ImageView {

	private static final float MAX_ZOOM = 3f;

	Matrix matrix = new Matrix();
	float[] values = new float[9];
	float fitScale = 1f;
	PointF last = new PointF();
	ScaleGestureDetector mScaleDetector;

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float scale = getRealScale();
				float factor = Math.max(fitScale, Math.min(scale * detector.getScaleFactor(), fitScale * MAX_ZOOM)) / scale;
				matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
	}

	/**
	 * The scale of the bitmap on screen.
	 */
	public float getRealScale() {
		matrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	/**
	 * Where the bitmap's top left corner is in the view; zero or negative, as the bitmap covers
	 * the view.
	 */
	public PointF getRealTranslation() {
		matrix.getValues(values);
		return new PointF(values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y]);
	}

	/**
	 * Fits a new bitmap: scaled to cover the view keeping its aspect, centred. A view not laid out
	 * yet is fitted when it gets its size.
	 */
	public void resetConstructing() {
		Drawable d = getDrawable();
		if (d == null || getWidth() == 0 || getHeight() == 0)
			return;
		fitScale = Math.max((float)getWidth() / d.getIntrinsicWidth(), (float)getHeight() / d.getIntrinsicHeight());
		matrix.setScale(fitScale, fitScale);
		matrix.postTranslate((getWidth() - d.getIntrinsicWidth() * fitScale) / 2, (getHeight() - d.getIntrinsicHeight() * fitScale) / 2);
		setImageMatrix(matrix);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		resetConstructing();
	}

	/**
	 * One finger pans, two pinch-zoom and pan together: the pan follows the fingers' centre.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);

		int action = event.getActionMasked();
		int up = (action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1);
		float x = 0, y = 0;
		int count = 0;
		for (int i = 0; i < event.getPointerCount(); i++) {
			if (i != up) {
				x += event.getX(i);
				y += event.getY(i);
				count++;
			}
		}
		x /= count;
		y /= count;

		if (action == MotionEvent.ACTION_MOVE)
			matrix.postTranslate(x - last.x, y - last.y);
		last.set(x, y);

		keepCovered();
		setImageMatrix(matrix);
		return true;
	}

	private void keepCovered() {
		Drawable d = getDrawable();
		if (d == null)
			return;
		float scale = getRealScale();
		PointF t = getRealTranslation();
		float minX = getWidth() - d.getIntrinsicWidth() * scale;
		float minY = getHeight() - d.getIntrinsicHeight() * scale;
		matrix.postTranslate(Math.max(minX, Math.min(0, t.x)) - t.x, Math.max(minY, Math.min(0, t.y)) - t.y);
	}
}
