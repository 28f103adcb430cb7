package io.kam.app.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import io.kam.app.model.Asset;
import io.kam.app.model.AssetCategory;
import io.kam.app.model.Filter;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Composes the photo with the picked parts and filter, and shows it.
 */
public class EditorRenderer implements GLSurfaceView.Renderer {

	public interface EditorDataSource {
		public Asset getCurrentAsset(int category_index);
		public Filter getCurrentFilter();
		public CAFace getCurrentFace();
		public AssetCategory getCategoryWithType(String feature_type);
	}

	public interface OnCanvasClickedListener {
		public void didClickPart(CATexture part);
		public void didntClickPart();
	}

	public interface OnTextureGeneratedListener {
		public void OnTextureGenerated(Bitmap bitmap);
	}

	public boolean toTexture = false;
	public CATexture[] texture = new CATexture[4];

	public EditorRenderer(Context context, EditorGLSurfaceView view, EditorDataSource dataSource,
			OnCanvasClickedListener clickedListener, OnTextureGeneratedListener textureListener) {
	}

	public void bringPieceToFront(int index) {
	}

	public void reloadPart(int index) {
	}

	public void reloadFilter() {
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
	}

	@Override
	public void onDrawFrame(GL10 gl) {
	}
}
