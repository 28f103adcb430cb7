package io.kam.app.editor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.Matrix;
import android.graphics.Paint;

import io.kam.app.model.Asset;

/**
 * One part placed on the photo: its asset, the asset's image and layer bitmaps, the canvas point
 * its centre lies on, its scale and its rotation in degrees.
 */
public class CATexture {

	public Asset asset;
	public Bitmap image;
	public Bitmap layer;
	public float x;
	public float y;
	public float scale = 1f;
	public float rotation = 0f;

	/**
	 * Maps the bitmap's pixels onto a canvas of the given size. A fullscreen part is stretched over
	 * the whole canvas; any other is centred on x, y, scaled and turned.
	 */
	public Matrix matrix(Bitmap bitmap, int width, int height) {
		Matrix matrix = new Matrix();
		if (asset.is_fullscreen) {
			matrix.setScale((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
		} else {
			matrix.setTranslate(-bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f);
			matrix.postScale(scale, scale);
			matrix.postRotate(rotation);
			matrix.postTranslate(x, y);
		}
		return matrix;
	}

	/**
	 * True when the canvas point falls on a visible pixel of the image, or of the layer when there
	 * is no image.
	 */
	public boolean contains(float px, float py, int width, int height) {
		Bitmap bitmap = image != null ? image : layer;
		if (bitmap == null)
			return false;

		Matrix inverse = new Matrix();
		matrix(bitmap, width, height).invert(inverse);
		float[] point = { px, py };
		inverse.mapPoints(point);
		int bx = (int) Math.floor(point[0]);
		int by = (int) Math.floor(point[1]);
		return bx >= 0 && by >= 0 && bx < bitmap.getWidth() && by < bitmap.getHeight()
				&& Color.alpha(bitmap.getPixel(bx, by)) > 0;
	}

	/**
	 * Draws the image, then the layer over it, each with its own blend mode and colour values. The
	 * filter applies unless the asset is unfiltered.
	 */
	public void draw(Canvas canvas, ColorMatrix filter) {
		if (asset.is_unfiltered)
			filter = null;
		draw(canvas, image, EditorRenderer.paint(asset.image_blend_mode, asset.image_brightness,
				asset.image_contrast, asset.image_saturation, asset.image_opacity, filter));
		draw(canvas, layer, EditorRenderer.paint(asset.layer_blend_mode, asset.layer_brightness,
				asset.layer_contrast, asset.layer_saturation, asset.layer_opacity, filter));
	}

	private void draw(Canvas canvas, Bitmap bitmap, Paint paint) {
		if (bitmap != null)
			canvas.drawBitmap(bitmap, matrix(bitmap, canvas.getWidth(), canvas.getHeight()), paint);
	}
}
