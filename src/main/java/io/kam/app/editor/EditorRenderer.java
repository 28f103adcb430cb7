package io.kam.app.editor;

import android.content.Context;
import android.graphics.BlendMode;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import io.kam.app.camera.CameraActivity;
import io.kam.app.model.Asset;
import io.kam.app.model.AssetCategory;
import io.kam.app.model.Filter;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Composes the photo with the picked parts and filter, and shows it. The picture is composed on
 * the CPU into one bitmap the size of the photo; GL only shows that bitmap as a textured quad.
 * Touches on the view pick a part, and drag, pinch and turn the movable one touched.
 */
public class EditorRenderer implements GLSurfaceView.Renderer, GestureDetector.OnGestureListener,
		ScaleGestureDetector.OnScaleGestureListener, EditorGLSurfaceView.OnRotationGestureListener {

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

	/**
	 * The photo CameraActivity hands over is 480x640, and so is the composed picture.
	 */
	private static final int WIDTH = 480;
	private static final int HEIGHT = 640;
	/**
	 * Art is drawn at its own size on a face whose eyes are this far apart, the default face's.
	 */
	private static final float BASE_EYES_DISTANCE = 120f;
	private static final String BLEND_MULTIPLY = "kFATexture2DBlendMultiply";

	private static final String VERTEX_SHADER = "attribute vec4 aPosition; attribute vec2 aTexCoord;"
			+ " varying vec2 vTexCoord;"
			+ " void main() { gl_Position = aPosition; vTexCoord = aTexCoord; }";
	private static final String FRAGMENT_SHADER = "precision mediump float; uniform sampler2D uTexture;"
			+ " varying vec2 vTexCoord;"
			+ " void main() { gl_FragColor = texture2D(uTexture, vTexCoord); }";
	/**
	 * x, y, u, v of the four corners of a quad covering the view, the bitmap's top at the top.
	 */
	private static final float[] QUAD = { -1, -1, 0, 1, 1, -1, 1, 1, -1, 1, 0, 0, 1, 1, 1, 0 };

	public boolean toTexture = false;
	public CATexture[] texture = new CATexture[4];

	private Context context;
	private EditorGLSurfaceView view;
	private EditorDataSource dataSource;
	private OnCanvasClickedListener clickedListener;
	private OnTextureGeneratedListener textureListener;
	private ColorMatrix filter;
	/**
	 * Category indexes from back to front.
	 */
	private List<Integer> order = new ArrayList<Integer>(Arrays.asList(0, 1, 2, 3));
	/**
	 * The part under the finger that went down last; the gestures move it when it is movable.
	 */
	private CATexture activePart;
	private int program;
	private int[] textureId = new int[1];
	private FloatBuffer quad = ByteBuffer.allocateDirect(QUAD.length * 4)
			.order(ByteOrder.nativeOrder()).asFloatBuffer().put(QUAD);

	public EditorRenderer(Context context, EditorGLSurfaceView view, EditorDataSource dataSource,
			OnCanvasClickedListener clickedListener, OnTextureGeneratedListener textureListener) {
		this.context = context;
		this.view = view;
		this.dataSource = dataSource;
		this.clickedListener = clickedListener;
		this.textureListener = textureListener;

		// The first picks are already made, so the first frame shows them.
		for (int i = 0; i < texture.length; i++)
			reloadPart(i);
		reloadFilter();
	}

	public synchronized void bringPieceToFront(int index) {
		order.remove(Integer.valueOf(index));
		order.add(index);
	}

	/**
	 * Loads the part picked in the category at index, or clears it for "none". A part is placed
	 * on the face from its offsets, counted in eyes distances; one that doesn't use face detection
	 * is placed from the canvas centre, as on the default face.
	 */
	public synchronized void reloadPart(int index) {
		Asset asset = dataSource.getCurrentAsset(index);
		if (asset == null) {
			texture[index] = null;
			return;
		}

		CATexture part = new CATexture();
		part.asset = asset;
		part.image = loadBitmap(asset.is_hardcoded, asset.hardcoded_image_url, asset.local_image);
		part.layer = loadBitmap(asset.is_hardcoded, asset.hardcoded_layer_url, asset.local_layer);

		PointF anchor = new PointF(WIDTH / 2f, HEIGHT / 2f);
		float eyesDistance = BASE_EYES_DISTANCE;
		if (asset.uses_face_detection) {
			CAFace face = dataSource.getCurrentFace();
			anchor = face.midPoint;
			eyesDistance = face.eyesDistance;
		}
		part.x = anchor.x + asset.offsetx * eyesDistance;
		part.y = anchor.y + asset.offsety * eyesDistance;
		part.scale = asset.scale * eyesDistance / BASE_EYES_DISTANCE;
		part.rotation = asset.rotation;
		texture[index] = part;
	}

	public synchronized void reloadFilter() {
		Filter current = dataSource.getCurrentFilter();
		filter = current == null ? null
				: colorMatrix(current.brightness, current.contrast, current.saturation);
	}

	/**
	 * Hardcoded parts come from resources, the others (the game's badge too) from private files.
	 */
	private Bitmap loadBitmap(boolean hardcoded, int resource, String filename) {
		if (hardcoded)
			return BitmapFactory.decodeResource(context.getResources(), resource);
		if (filename == null)
			return null;

		Bitmap bitmap = null;
		try {
			InputStream is = context.openFileInput(filename);
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Each value is 1 for no change: saturation 0 is grey, contrast scales about mid grey and
	 * brightness scales the colour.
	 */
	static ColorMatrix colorMatrix(float brightness, float contrast, float saturation) {
		ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(saturation);
		float shift = 127.5f * (1 - contrast);
		matrix.postConcat(new ColorMatrix(new float[] {
				contrast, 0, 0, 0, shift,
				0, contrast, 0, 0, shift,
				0, 0, contrast, 0, shift,
				0, 0, 0, 1, 0 }));
		ColorMatrix scale = new ColorMatrix();
		scale.setScale(brightness, brightness, brightness, 1);
		matrix.postConcat(scale);
		return matrix;
	}

	/**
	 * The paint for one bitmap: its colour values, then the filter when given, its opacity and its
	 * blend mode (normal, or multiply).
	 */
	static Paint paint(String blendMode, float brightness, float contrast, float saturation,
			float opacity, ColorMatrix filter) {
		ColorMatrix matrix = colorMatrix(brightness, contrast, saturation);
		if (filter != null)
			matrix.postConcat(filter);
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		paint.setColorFilter(new ColorMatrixColorFilter(matrix));
		paint.setAlpha(Math.round(opacity * 255));
		if (BLEND_MULTIPLY.equals(blendMode))
			paint.setBlendMode(BlendMode.MULTIPLY);
		return paint;
	}

	private synchronized Bitmap compose() {
		Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawBitmap(CameraActivity.getPhotoTaken(), null, new Rect(0, 0, WIDTH, HEIGHT),
				paint(null, 1, 1, 1, 1, filter));
		for (int index : order) {
			if (texture[index] != null)
				texture[index].draw(canvas, filter);
		}
		return bitmap;
	}

	/**
	 * The front-most part with a visible pixel under the touch, or null.
	 */
	private synchronized CATexture partAt(MotionEvent e) {
		float x = e.getX() * WIDTH / view.getWidth();
		float y = e.getY() * HEIGHT / view.getHeight();
		for (int i = order.size() - 1; i >= 0; i--) {
			CATexture part = texture[order.get(i)];
			if (part != null && part.contains(x, y, WIDTH, HEIGHT))
				return part;
		}
		return null;
	}

	private boolean isMoving() {
		return activePart != null && activePart.asset.is_movable;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		activePart = partAt(e);
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		CATexture part = partAt(e);
		if (part != null)
			clickedListener.didClickPart(part);
		else
			clickedListener.didntClickPart();
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		synchronized (this) {
			if (!isMoving())
				return false;
			activePart.x -= distanceX * WIDTH / view.getWidth();
			activePart.y -= distanceY * HEIGHT / view.getHeight();
		}
		view.requestRender();
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		synchronized (this) {
			if (!isMoving())
				return false;
			activePart.scale *= detector.getScaleFactor();
		}
		view.requestRender();
		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
	}

	@Override
	public void onRotate(float degrees) {
		synchronized (this) {
			if (!isMoving())
				return;
			activePart.rotation += degrees;
		}
		view.requestRender();
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
		GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
		GLES20.glLinkProgram(program);

		GLES20.glGenTextures(1, textureId, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId[0]);
		// The picture's sides are no powers of two, which GLES 2 allows only clamped and unmipped.
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
	}

	private static int shader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		return shader;
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		GLES20.glViewport(0, 0, width, height);
	}

	/**
	 * Composes the picture; when toTexture is set, hands it to the texture listener once. Then
	 * shows it.
	 */
	@Override
	public void onDrawFrame(GL10 gl) {
		Bitmap bitmap = compose();
		if (toTexture) {
			toTexture = false;
			textureListener.OnTextureGenerated(bitmap);
		}
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		GLES20.glUseProgram(program);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId[0]);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);

		int position = GLES20.glGetAttribLocation(program, "aPosition");
		int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
		quad.position(0);
		GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, quad);
		GLES20.glEnableVertexAttribArray(position);
		quad.position(2);
		GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, quad);
		GLES20.glEnableVertexAttribArray(texCoord);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	}
}
