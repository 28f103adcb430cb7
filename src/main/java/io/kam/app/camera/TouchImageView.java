package io.kam.app.camera;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose bitmap can be panned and pinch-zoomed.
 */
public class TouchImageView extends ImageView {

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public float getRealScale() {
		return 1f;
	}

	public PointF getRealTranslation() {
		return new PointF();
	}

	public void resetConstructing() {
	}
}
