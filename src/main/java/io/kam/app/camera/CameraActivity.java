/*
 * Drives a portrait camera screen that shows a template outline over the live preview and produces
 * one photo from three sources: a capture, the system image picker, or a friend picker. Each
 * source ends in didTakeImage, which stores the bitmap in static state through setPhotoTaken;
 * setPhotoTaken reruns face detection every time the stored photo changes. Confirming crops the
 * photo to the pan and zoom shown in the preview image, scales it to 480x640 and starts
 * EditorActivity; the photo, faces and id stay readable through the static accessors. The camera
 * is opened in onResume and released in onPause, and the flags dontStartCamera and fromRetake
 * carry state from onActivityResult into the onResume that follows it.
 */
package io.kam.app.camera;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.hardware.Camera;
import android.media.FaceDetector;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.activeandroid.query.Select;
import com.amctv.gameofarms.armyourself.R;
import com.crittercism.app.Crittercism;

import io.kam.app.editor.CAFace;
import io.kam.app.editor.EditorActivity;
import io.kam.app.facebook.FacebookFriendsGalleryFragment;
import io.kam.app.facebook.FriendsPickerActivity;
import io.kam.app.model.Channel;
import io.kam.app.model.Template;
import io.kam.app.util.Analytics;
import io.kam.app.util.Configuration;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Camera and UI state lives in instance fields, while the chosen photo, its faces, its id and the
 * camera index are static, so they outlive this activity instance and can be read by other
 * classes.
 */
public class CameraActivity extends SherlockActivity
{
    private static final String TAG = "NEW CAMERA";
	/**
	 * Request codes told apart in onActivityResult; the editor is started with the literal 16384
	 * instead of a named constant.
	 */
	private static final int SELECT_PHOTO = 2001;
	private static final int SELECT_PHOTO_FROM_FACEBOOK = 2002;

	private Camera mCamera;
	private CameraPreview mPreview;
	private List<String> mFlashModes;
	
	/**
	 * Static, so the camera chosen with the switch button is kept when the activity is recreated;
	 * getCameraInstance opens this index.
	 */
	private static int mCurrentCameraIndex = 0;

	/**
	 * openCamera applies this picture size only when the device lists exactly 640x480; otherwise
	 * the camera default stays.
	 */
	private static final int PHOTO_WIDTH = 640;
	private static final int PHOTO_HEIGHT = 480;
	
	/**
	 * The photo id and name are set when the photo is confirmed; faces holds at most one entry,
	 * and foundFaces counts the filled slots.
	 */
	private static String mFileName;
	private static String mPhotoId;
	private static CAFace[] faces;
	private static int foundFaces = 0;
	private static Bitmap mPhotoTaken = null;
	
	/**
	 * Set in onCreate to the preview height and width, swapped, because camera sizes are given in
	 * landscape sensor terms while the display orientation is rotated 90 degrees; openCamera
	 * matches the preview size against them and cropCurrentPhoto uses them for the visible window.
	 */
	int screenWidth = 640;
	int screenHeight = 480;
	
	/**
	 * Identity until setGuideMatrices builds them from a template outline; openCamera applies one
	 * of them depending on which way the camera faces.
	 */
	Matrix backCameraMatrix = new Matrix();
	Matrix frontCameraMatrix = new Matrix();
	
	LinearLayout captureLayout;
	ImageView guide;
	
	FrameLayout previewLayout;
	TouchImageView previewImage;
	ImageButton flashButton;
	ImageButton retakeButton;
	ImageButton selectButton;
	ImageButton switchCameraButton;
	ImageButton captureButton;
    ImageButton galleryButton;
    ImageButton photoRollButton;

	ImageButton pickButton;
	String tempFileName = null;
	
	/**
	 * Blocks a second takePicture while one is pending; only retakePicture clears it.
	 */
	boolean takingPicture = false;
	/**
	 * Index into mFlashModes; it must be reset or wrapped whenever that list changes, which
	 * openCamera and the flash button do.
	 */
	int currentFlashModeIndex = 0;
	String friendId;
	String friendName;
	Channel channel;
	
	/**
	 * Set when the editor returns without RESULT_OK, so that the next onResume puts the screen
	 * back into capture mode.
	 */
	boolean fromRetake = false;
	
	/**
	 * Set after a picked image is shown, so that the next onResume keeps the confirmation screen
	 * and openCamera leaves the flash button hidden; onResume clears it once.
	 */
	boolean dontStartCamera;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
        Crittercism.init(getApplicationContext(), "YOUR_CRITTERCISM_APP_ID");

	    ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.kamio_camera_action_bar_layout);
        View actionBarView = actionBar.getCustomView();
        
        // The retake, select, switch and flash buttons live in the custom action bar view, so they
        // are looked up there instead of in this content view.
        setContentView(R.layout.kamio_camera_layout);
        
        // The preview starts with no camera; onResume opens one and hands it over.
        mPreview = new CameraPreview(this);
        FrameLayout preview = (FrameLayout) findViewById(R.id.camera_preview);
        preview.addView(mPreview);
        
        captureLayout = (LinearLayout) findViewById(R.id.layout_capture);
        captureButton = (ImageButton)findViewById(R.id.button_capture);
    	captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) 
            {
            	// takePicture runs asynchronously and delivers the JPEG to mPicture, so the flag
            	// is set first to ignore taps until the user retakes.
            	if(takingPicture == false && mCamera != null)
            	{
            		takingPicture = true;
            		mCamera.takePicture(null, null, mPicture);
            	}
            }
        });
        
        TextView pickFacebookText = (TextView)findViewById(R.id.pick_facebook_text);
        pickFacebookText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) 
            {
            	pickPhotoFromFacebook();
            }
        });

    	
        // The gallery button opens the friend picker, the same as the text link above it.
        galleryButton = (ImageButton)findViewById(R.id.button_gallery);
        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) 
            {
            	pickPhotoFromFacebook();
            }
        });
        
        pickButton = (ImageButton)findViewById(R.id.button_photoroll);
        pickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) 
            {
                tempFileName = Environment.getExternalStorageDirectory() + "/temp.jpg";
                // The chosen image returns under SELECT_PHOTO and is handled by the general
                // RESULT_OK branch of onActivityResult, which reads the URI from the result data.
                Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
                startActivityForResult(intent, SELECT_PHOTO);
                
                Map<String, String> eventProperties = new HashMap<String, String>();
        		eventProperties.put("source", "camera");
        		eventProperties.put("channel", channel != null ? channel.name : null);
        		Analytics.track("Pick From Gallery", eventProperties);
            }
        });
        
        retakeButton = (ImageButton)actionBarView.findViewById(R.id.button_retake);
        retakeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) 
            {
            	retakePicture();
            }
        });
        
        selectButton = (ImageButton)actionBarView.findViewById(R.id.button_select);
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) 
            {
            	// A fresh UUID names the photo, and the crop replaces the stored bitmap through
            	// setPhotoTaken, so face detection reruns on the cropped 480x640 image before the
            	// editor starts.
            	newPhotoId();
              	setPhotoName(photoId()+".jpg");
            	cropCurrentPhoto();

            	int channel_id = getIntent().getExtras().getInt("channel_id"); 
        		Intent returnIntent = new Intent(CameraActivity.this, EditorActivity.class);
	    	   	returnIntent.putExtra("path","path_should_be_here");
	    	   	returnIntent.putExtra("channel_id",channel_id);
	    	   	if(friendId!=null)
	    	   		returnIntent.putExtra("friend_id",friendId);
	    	   	if(friendName!=null)
	    	   		returnIntent.putExtra("friend_name",friendName);
	    	   	
	    	   	Intent data = getIntent();
	    	   	if( data != null )
	    	   	{
	    	   		// The badge, privacy and game extras are forwarded only when a badge string
	    	   		// was passed in; getExtras is assumed non-null here, as it already is for
	    	   		// channel_id above.
	    	   		if( data.getExtras().getString("badge") != null )
	    	   		{
	    	   			returnIntent.putExtra("badge",data.getExtras().getString("badge"));
		    	   		returnIntent.putExtra("is_private",data.getExtras().getBoolean("is_private"));
			    	   	returnIntent.putExtra("from_game",data.getExtras().getBoolean("from_game"));
	    	   		}
	    	   	}
	    	   	
	    	   	startActivityForResult(returnIntent, 16384);
	    	    
                Analytics.track("Use Photo");

            }
        });

        switchCameraButton = (ImageButton)actionBarView.findViewById(R.id.button_camera);
        switchCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) 
            {
            	// The old camera is stopped and released before the next one is opened. The index
            	// wraps modulo the camera count: with two cameras, index 1 becomes (1+1)%2 = 0.
            	if (Camera.getNumberOfCameras() > 1) 
            	{
            		// release the old camera instance
            		// switch camera, from the front and the back and vice versa
                    	
            		if( mCamera != null )
            			mCamera.stopPreview();
            		releaseCamera();

            		mCurrentCameraIndex = (mCurrentCameraIndex+1) % Camera.getNumberOfCameras();
                    	
            		openCamera();
            		mPreview.updatePreview();
            	}            }
        });
        
        if (Camera.getNumberOfCameras() > 1) 
    	{
            switchCameraButton.setVisibility(View.VISIBLE);
        	
    	}
        else
        {
            switchCameraButton.setVisibility(View.INVISIBLE);
        }
        

        
        flashButton = (ImageButton)actionBarView.findViewById(R.id.button_flash);
        flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) 
            {
        	   	// Cycles through the supported modes and wraps: with three modes, index 2 goes
        	   	// back to 0.
        	   	if (mFlashModes != null) 
        	   	{
        	   		currentFlashModeIndex = (currentFlashModeIndex+1) % mFlashModes.size();
        	   		configureCurrentFlashMode();
        	   		
        	   	}
            }
        });
        
        previewImage = (TouchImageView)findViewById(R.id.preview_image);
        
        FrameLayout previewLayout = (FrameLayout)findViewById(R.id.layout_preview);
        
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        
        // A density of 1 keeps these values in raw pixels.
        float density  = 1.f;
        float dpHeight = outMetrics.heightPixels / density;
        float dpWidth  = outMetrics.widthPixels / density;

        Log.i(TAG, "WIDTH: "+dpWidth+" "+dpHeight);
        // Gives the preview a 3:4 portrait box as wide as the screen: a 720 pixel wide screen
        // gives a height of round(720/0.75) = 960, so screenWidth becomes 960 and screenHeight
        // becomes 720.
        dpHeight =  Math.round(dpWidth / .75);
        screenWidth = (int)dpHeight;
        screenHeight = (int)dpWidth;
        
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)dpWidth,(int)dpHeight);
        previewLayout.setLayoutParams(params);
        
        guide = (ImageView)findViewById(R.id.guideImage);

        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams((int)dpWidth,(int)dpHeight);
        guide.setLayoutParams(params1);
        
    	LinearLayout friendPickerLayout = (LinearLayout)findViewById(R.id.friend_picker_layout);
    	friendPickerLayout.setVisibility(View.INVISIBLE);
        
        // Determine template
        int channel_id = getIntent().getExtras().getInt("channel_id");
        
        // Hardcoded channels are looked up first, then the database row whose remote_id matches.
        channel = Configuration.getHardcodedChannelFromId(channel_id);
		if( channel == null )
			channel = new Select().from(Channel.class).where("remote_id = ?",channel_id).executeSingle();
		
        if(channel != null)
        {
			List<Template> templates = channel.templates();
			if( templates != null && templates.size() > 0 )
			{
				// Only the first template's outline is shown: a hardcoded one is a drawable
				// resource, and any other is a file in the app's private storage, opened with
				// openFileInput.
				Template template = templates.get(0);
				
				if( template.is_hardcoded == true )
				{
					Bitmap bm = BitmapFactory.decodeResource(getResources(), template.hardcoded_outline);
				   	setGuideMatrices(guide, bm, dpWidth, dpHeight);
					guide.setImageBitmap(bm);
				}
				else if(template.local_outline != null && template.local_outline.length() > 0)
				{
					Log.i(TAG, "OUTLINE: "+template.local_outline);
					
					InputStream is;
					try {
						is = openFileInput(template.local_outline);
						Bitmap bm = BitmapFactory.decodeStream(is);
					   	setGuideMatrices(guide, bm, dpWidth, dpHeight);
						guide.setImageBitmap(bm);
						is.close();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Builds matrices that stretch the outline bitmap over the preview box. For the front camera
	 * it is also mirrored: after preTranslate(-bWidth) and preScale(-sx, sy), x becomes (bWidth -
	 * x)*sx, so x=0 lands on the right edge. With a 480x640 bitmap in a 720x960 box, sx = sy =
	 * 1.5. A null or empty bitmap leaves the previous matrices unchanged, and the result shows
	 * only after openCamera applies it.
	 */
	private void setGuideMatrices(ImageView guide, Bitmap bm, float dpWidth, float dpHeight)
	{
	   	if( bm != null && bm.getHeight() > 0 && bm.getWidth() > 0 )
	   	{
	   		float bWidth = bm.getWidth();
	   		float bHeight = bm.getHeight();
	   		
	   		Matrix frontMatrix = new Matrix();
	   		frontMatrix.preScale(-1f*dpWidth/bWidth, 1f*dpHeight/bHeight);
	   		frontMatrix.preTranslate(-bWidth,0f);
	   		frontCameraMatrix = frontMatrix;

	   		Matrix backMatrix = new Matrix();
	   		backMatrix.preScale(1f*dpWidth/bWidth, 1f*dpHeight/bHeight);
	   		backCameraMatrix = backMatrix;
	   	}
	}
    
	/**
	 * The friend picker returns only ids in its result; the picked bitmap is read later from
	 * FacebookFriendsGalleryFragment.getPickedBitmap.
	 */
	private void pickPhotoFromFacebook()
	{
	   	Intent intent = new Intent();
       	intent.setData(FriendsPickerActivity.FRIEND_PICKER);
       	intent.setClass(CameraActivity.this, FriendsPickerActivity.class);
   	   	startActivityForResult(intent,SELECT_PHOTO_FROM_FACEBOOK);
	}
	
	/**
	 * Returns to capture mode: it clears the capture guard, hides the still image, restarts the
	 * live preview and shows the capture controls again. Flash and switch buttons appear only when
	 * flash modes exist or more than one camera exists. The stored photo is not cleared here; the
	 * next photo replaces it.
	 */
	private void retakePicture()
	{
    	takingPicture = false;
    	
    	previewImage.setVisibility(View.GONE);
    	if( mCamera != null )
    		mCamera.startPreview();

    	retakeButton.setVisibility(View.INVISIBLE);
    	selectButton.setVisibility(View.INVISIBLE);
    	captureLayout.setVisibility(View.VISIBLE);
    	
    	if( mFlashModes != null )
    	{
		    flashButton.setVisibility(View.VISIBLE);
		    Log.i(TAG,"FLASH VISIBLE 1");
    	}
	    else
    	{
		    flashButton.setVisibility(View.INVISIBLE);
    	}

    	
    	if(Camera.getNumberOfCameras() > 1)
		{
	   		switchCameraButton.setVisibility(View.VISIBLE);
		}
    	else
    	{
       		switchCameraButton.setVisibility(View.INVISIBLE);
    	}

    	
		Map<String, String> eventProperties = new HashMap<String, String>();
		eventProperties.put("source", "confirmation_screen");
		eventProperties.put("channel", channel != null ? channel.name : null);
		Analytics.track("Show Camera", eventProperties);
	}
	
	/**
	 * Maps the window shown in the zoomable preview back onto bitmap pixels. Negated translation
	 * divided by scale gives the top-left offset, and the preview box divided by scale gives the
	 * size, clamped to the bitmap. Example: scale 1.5, translation (-150,-300) and a 720x960 box
	 * give x=100, y=200, width min(bmW-100, 480) and height min(bmH-200, 640). The crop is then
	 * scaled to 480x640.
	 */
	private void cropCurrentPhoto()
	{
        float scale = previewImage.getRealScale();
        PointF translation = previewImage.getRealTranslation();
        
    	Log.i(TAG, "SCALE: "+scale+" TRANSLATION: "+translation.x+" "+translation.y);

		int x = -(int)(translation.x / scale);
		int y = -(int)(translation.y / scale);

		Bitmap bm = getPhotoTaken();
		
		int width = Math.min(bm.getWidth()-x, (int)(screenHeight/scale));
		int height = Math.min(bm.getHeight()-y, (int)(screenWidth/scale));
		
		Bitmap crop = Bitmap.createBitmap(bm, x, y, width, height);
		Bitmap newCrop = Bitmap.createScaledBitmap(crop, 480, 640, true);
		
		// createScaledBitmap can return its input when the size already matches, so the crop is
		// recycled only when it is a different object.
		if( newCrop != crop )
		{
			crop.recycle();
			crop = null;
		}
		
		// setPhotoTaken recycles the full-size photo; that is safe here because the crop was
		// already copied from it.
		setPhotoTaken(newCrop);
		
    	Log.i(TAG, "CROP:  X: "+x+" Y:"+y+" W: "+width+" H: "+height);

	}
	
	
	/**
	 * Ends the screen the same way as the back button: it tracks the exit and finishes with
	 * RESULT_CANCELED.
	 */
	private void gotoGallery(String param)
	{
		Analytics.track("Exit Camera");

		Intent returnIntent = new Intent();

	    setResult(RESULT_CANCELED,returnIntent);
        finish();
	}
	
    /**
     * Applies the mode at currentFlashModeIndex to the camera and shows a matching icon; any mode
     * string not listed falls back to the flash-on icon. Does nothing without a camera or a list
     * of modes.
     */
    protected void configureCurrentFlashMode() 
    {
	   	if (mFlashModes != null && mCamera != null) 
    	{
    		String newFlashMode = mFlashModes.get(currentFlashModeIndex);
	    	
		    Log.i(TAG,"SET FLASH MODE: "+newFlashMode);

		    Camera.Parameters params = mCamera.getParameters();
	    	    
		    params.setFlashMode(newFlashMode);
		    mCamera.setParameters(params);
	    	    
		    if(newFlashMode.equalsIgnoreCase("on"))
		    	flashButton.setImageResource(R.drawable.actionbar_flashon_button_icon);
			else if(newFlashMode.equalsIgnoreCase("off"))
				flashButton.setImageResource(R.drawable.actionbar_noflash_button_icon);
			else if(newFlashMode.equalsIgnoreCase("auto"))
				flashButton.setImageResource(R.drawable.actionbar_automaticflash_button_icon);
			else if(newFlashMode.equalsIgnoreCase("red-eye"))
				flashButton.setImageResource(R.drawable.actionbar_flashredeye_button_icon);
			else if(newFlashMode.equalsIgnoreCase("torch"))
				flashButton.setImageResource(R.drawable.actionbar_flashtorch_button_icon);
			else 
				flashButton.setImageResource(R.drawable.actionbar_flashon_button_icon);
	    }
    }
   
	
	@Override
	protected void onResume() 
	{
	    super.onResume();
	    // The camera is reopened on every resume because onPause releases it.
	    openCamera();
	    mPreview.updatePreview();

	    // onActivityResult runs before onResume, so the flags it sets are read here: a newly shown
	    // picked image keeps its confirmation screen once, and an editor cancel resets the screen
	    // to capture mode.
	    if(dontStartCamera == true)
	    {
	    	dontStartCamera = false;
	    }
	    else
	    {
	    	if(fromRetake == true)
	    	{
	    		retakePicture();
	    	}
	    
	    	fromRetake = false;
	    }
	}
	
	@Override
	protected void onPause() 
	{
	    super.onPause();

	    // Releasing here lets other apps use the camera, and detaching it keeps the preview from
	    // using a released instance.
	    releaseCamera();
		mPreview.setCamera(null);
	}
	
	
	@Override
	protected void onStart() 
	{
		super.onStart();
		Analytics.start(this, false);
	}
	
	@Override
	protected void onStop() 
	{
		super.onStop();
		Analytics.stop(this);
	}
	 
	/**
	 * Decodes in two passes. The first reads only the bounds, and the second decodes with a
	 * power-of-two sample size chosen from the pixel count. Returns null when the URI cannot be
	 * opened. When no sampling is needed, the image is loaded at full size through MediaStore
	 * instead.
	 */
	public Bitmap readBitmap( Uri selectedImage )
	{
		
    	Bitmap bm = null;
    	AssetFileDescriptor fileDescriptor = null;

    	try 
    	{
    		fileDescriptor = getContentResolver().openAssetFileDescriptor(selectedImage,"r");
    	} 
    	catch (FileNotFoundException e) 
    	{
    		e.printStackTrace();
    	}
    	finally
    	{
    		if( fileDescriptor != null )
    		{
    			try
    			{
    				final BitmapFactory.Options options = new BitmapFactory.Options();
    				options.inJustDecodeBounds = true;
    				BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor(), null, options);
    	        
    				Log.i(TAG, "PICK IMAGE W: "+options.outWidth+" H: "+options.outHeight );

    				// downsample very large images before decoding them fully
    				int samplingSize = 1;
    				int size = (options.outWidth * options.outHeight);
    				int sizeLimit = 1280 * 960;
    	        
    				// The sample size divides both sides, so the pixel count falls by its square.
    				// Example: 3264x2448 (7,990,272 px) needs a sample size of 4 to fall under
    				// 1,228,800, and decodes to about 816x612.
    				while( (size/(samplingSize*samplingSize)) > sizeLimit )
    				{
    					samplingSize*=2;
    				}
    	        
    				Log.i(TAG, "PICK SAMPLE SIZE: "+samplingSize);
    	        
    				if( samplingSize > 1)
    				{
    					final BitmapFactory.Options options2 = new BitmapFactory.Options();
    					options2.inSampleSize = samplingSize;

    					bm = BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor(), null, options2);
    				}
    				else
    					bm = MediaStore.Images.Media.getBitmap(this.getContentResolver(),selectedImage);
    	        
    				fileDescriptor.close();
    			} 
    			catch (FileNotFoundException e) 
    			{
    				e.printStackTrace();
    			} 
    			catch (IOException e) 
    			{
    				e.printStackTrace();
    			}
    		}
    	}

	    return bm;
	    
	}
	
	@Override
	public void onBackPressed()
	{
	    Analytics.track("Exit Camera");

		Intent resultIntent = new Intent();
	    setResult(RESULT_CANCELED,resultIntent);
        finish();
	}
	 
    /**
     * Called when an activity you launched exits, giving you the requestCode
     * you started it with, the resultCode it returned, and any additional
     * data from it.  The <var>resultCode</var> will be
     * {@link #RESULT_CANCELED} if the activity explicitly returned that,
     * didn't return any result, or crashed during its operation.
     * <p/>
     * <p>You will receive this call immediately before onResume() when your
     * activity is re-starting.
     * <p/>
     *
     * @param requestCode The integer request code originally supplied to
     *                    startActivityForResult(), allowing you to identify who this
     *                    result came from.
     * @param resultCode  The integer result code returned by the child activity
     *                    through its setResult().
     * @param data        An Intent, which can return result data to the caller
     *                    (various data can be attached to Intent "extras").
     * @see #startActivityForResult
     * @see #createPendingResult
     * @see #setResult(int)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) 
    {
        Log.i(TAG, "ON ACTIVITY RESULT: "+requestCode+" "+resultCode);
    
    	// Editor result: OK with pick_again opens the friend picker again, any other OK passes
    	// RESULT_OK up and finishes, and anything else sets fromRetake for the coming onResume.
    	if( requestCode == 16384 )
    	{
    		if( resultCode == RESULT_OK )
    		{
		   		if( data.getBooleanExtra("pick_again", false) == true )
		   		{
		           	pickPhotoFromFacebook();
		   		}
		   		else
		   		{
	        		Intent returnIntent = new Intent();
	        	    setResult(RESULT_OK,returnIntent);
	                finish();
		   		}
    		}
    		else
    		{
		    	fromRetake = true;
    		}
    	}
    	else if( requestCode == SELECT_PHOTO_FROM_FACEBOOK )
    	{
    		// The friend id and name are kept only for this path, and the select button later
    		// forwards them to the editor; other photo sources set them to null.
    		if( data != null && data.getExtras() != null)
    		{
    			Log.i(TAG, "FRIEND: "+data.getExtras().getString("id")+" "+data.getExtras().getString("display_name"));

        		if(FacebookFriendsGalleryFragment.getPickedBitmap()!=null){
        			dontStartCamera = true;
        			 
        			friendId = data.getExtras().getString("id");
    				friendName = data.getExtras().getString("display_name");
        			
        			didTakeImage(FacebookFriendsGalleryFragment.getPickedBitmap(),false);
        		}
        		else
        		{
        			Toast.makeText(this, getString(R.string.at145), Toast.LENGTH_LONG).show();
        		}
    		}
    	}
        else if (resultCode == RESULT_OK) 
        {
        	final Uri imageUri = data.getData();

            AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>()
            {
        		  ProgressDialog dialog;
        		  
        		  @Override
        		  protected void onPreExecute() 
        		  {
        		  	dialog = new ProgressDialog(CameraActivity.this);
        		  	dialog.setMessage(getString(R.string.at705));
        		  	dialog.setCancelable(false);

        		  	dialog.show();
        		  }
        		  
    				@Override
    				protected Bitmap doInBackground(Void... params) 
    				{
    		        	Bitmap bitmap = null;
    		        	try
    		        	{
    		        		bitmap = readBitmap(imageUri);
    		        		if( bitmap == null )
    		        			return null;

    		        		
	    		            // The rotation comes from the MediaStore orientation column and stays
	    		            // 0 when the query gives no row.
	    		            String[] orientationColumn = {MediaStore.Images.Media.ORIENTATION};
		    				
	    		            Cursor cur = getContentResolver().query(imageUri, orientationColumn, null, null, null);
		    				     
		    				int orientation = 0;
		    				if (cur != null && cur.moveToFirst()) 
		    				{
		    				   orientation = cur.getInt(cur.getColumnIndex(orientationColumn[0]));
		    				}
		    				if (cur != null)
		    					cur.close();

		    				Log.i(TAG,"ORIENTATION: "+orientation);

	    		        	float scaleW;
	    		        	float scaleH;
	    		        	
		    				// The target box is compared before rotation: a 90 or 270 degree image
		    				// is stored landscape, so it is measured against 640x480. Example:
		    				// 1632x1224 at 90 degrees gives scaleW = scaleH = 2.55, which scales
		    				// it to 640x480 and then rotates it to 480x640.
		    				switch(orientation)
		    				{
		    					case 90:
		    					case 270:
		    					{
		    						scaleW = bitmap.getWidth() / 640.f;
		    						scaleH = bitmap.getHeight() / 480.f;
		    						break;
		    					}
		    					default:
		    					{ 
		    						scaleW = bitmap.getWidth() / 480.f;
		    						scaleH = bitmap.getHeight() / 640.f;
		    					}
		    				}

		    				Matrix matrix = new Matrix();
		    				boolean needsTransform = false;

		    				// Only shrinks, and only when both sides exceed the box; the smaller
		    				// ratio keeps both sides at or above the box. For scaleW 2 and scaleH
		    				// 3 the factor is 0.5, giving 480 by 960 from a 960 by 1920 image.
		    				if( scaleW > 1.0f && scaleH > 1.0f )
		    				{
		    					needsTransform = true;
		    					if( scaleW < scaleH )
		    						matrix.postScale(1.0f/scaleW, 1.0f/scaleW);
		    					else
			    					matrix.postScale(1.0f/scaleH, 1.0f/scaleH);
		    				}

		    				if( orientation != 0 )
		    				{
		    					needsTransform = true;
			    				// postRotate after postScale rotates the scaled image, and
			    				// createBitmap with this matrix gives the rotated dimensions.
			    				matrix.postRotate(orientation);
		    				}
		    				
    		        		if( needsTransform )
    		        		{
    		        			Bitmap transformedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    		        				
    		        			// createBitmap can return its source unchanged, so the source is
    		        			// recycled only when a new bitmap came back.
    		        			if ((bitmap != transformedBitmap) && (transformedBitmap != null)) 
    		        			{
    		        				bitmap.recycle();
    		        				bitmap = transformedBitmap;
    		        			}  
    		        		}

    	    		        Log.i(TAG, "PICKED IMAGE SIZE: "+bitmap.getWidth()+" "+bitmap.getHeight());
    		        	}
    			        catch (Exception e)
    			        {
    			            e.printStackTrace();
    			        }
    			        
    					return bitmap;
    				}
    				  
    				@Override
    				protected void onPostExecute(Bitmap result) 
    				{
       		        	// The camera may not be ready when this runs, so didTakeImage gets false
       		        	// and does not touch mCamera; friend data is cleared because this photo
       		        	// came from the gallery.
       		        	if( result != null )
        		        {
	    	            	dontStartCamera = true;
	    		        	
	        	            friendName = null;
	        	            friendId = null;
	        	            
	        	            didTakeImage(result, false);
        		        }
    		        	else
    		        	{
    		        		Toast.makeText(CameraActivity.this, getString(R.string.at145), Toast.LENGTH_LONG).show();
    		        	}
        		        dialog.dismiss();
    				}
    			};
	            task.execute();
	    }
        else
            Log.i(TAG,"CANCELLED");

    }

    /**
     * Resolves a content URI to its file path by reading the DATA column of the first row.
     */
    public String getPath(Uri uri) {
      String[] projection = { MediaStore.Images.Media.DATA };
      Cursor cursor = managedQuery(uri, projection, null, null, null);
      int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
      cursor.moveToFirst();
      return cursor.getString(column_index);
    }
 
  
	/**
	 * Opens the camera at the static index and hands it to the preview even when it is null. Then
	 * it picks the guide matrix by facing, asks for a 640x480 picture size and a preview size
	 * equal to screenWidth by screenHeight, each only on an exact match, and restores the flash
	 * mode the camera already reports.
	 */
	private void openCamera()
	{
	    mCamera = getCameraInstance();
		mPreview.setCamera(mCamera);
		// Without a camera (busy or failed to open) the screen stays for picking photos.
		if( mCamera == null )
			return;
		
   		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
   		Camera.getCameraInfo(mCurrentCameraIndex, cameraInfo);
   		if(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
   		{
   			guide.setScaleType(ImageView.ScaleType.MATRIX);
   			guide.setImageMatrix(frontCameraMatrix);
   		}
   		else
   		{
   			guide.setScaleType(ImageView.ScaleType.MATRIX);
   			guide.setImageMatrix(backCameraMatrix);
   		}
		
		// Each matching size is written with its own setParameters call; with no match the camera
		// defaults stay, which the logs below report.
		List<Camera.Size> pictureSizeList = mCamera.getParameters().getSupportedPictureSizes();
		
		
		for (Camera.Size size : pictureSizeList) 
		{
       		if( size.height == PHOTO_HEIGHT && size.width == PHOTO_WIDTH )
       		{
                Log.i(TAG, "SUPPORTED SIZE: " + size.width + ", " + size.height);

       			Log.i(TAG, "UPDATE PHOTO SIZE" );

                Camera.Parameters params = mCamera.getParameters();
                params.setPictureSize(size.width, size.height);
                mCamera.setParameters(params);
       		}
		}

		Camera.Size size = mCamera.getParameters().getPictureSize();
        Log.i(TAG, "CURRENT SIZE: " + size.width + ", " + size.height);

        
        List<Camera.Size> previewSizeList = mCamera.getParameters().getSupportedPreviewSizes();
		
		
		for (Camera.Size previewSize : previewSizeList) 
		{
       		if( previewSize.height == screenHeight && previewSize.width == screenWidth )
       		{
                Log.i(TAG, "PREVIEW SIZE: " + previewSize.width + ", " + previewSize.height);
                Log.i(TAG, "UPDATE PREVIEW SIZE" );

                Camera.Parameters params = mCamera.getParameters();
                params.setPreviewSize(previewSize.width, previewSize.height);
                mCamera.setParameters(params);
       		}
		}

		size = mCamera.getParameters().getPreviewSize();
        Log.i(TAG, "CURRENT PREVIEW SIZE: " + size.width + ", " + size.height);

        // getSupportedFlashModes returns null on cameras without flash, which hides the button and
        // leaves mFlashModes null for the cycling code.
        mFlashModes = mCamera.getParameters().getSupportedFlashModes();
	    if( mFlashModes != null )
    	{
    		if( dontStartCamera == false )
    			flashButton.setVisibility(View.VISIBLE);
    		Log.i(TAG,"FLASH VISIBLE 2");
    		
    		String currentFlashMode = mCamera.getParameters().getFlashMode();
    		// The index falls back to 0, the first supported mode, when the current mode is null
    		// or not in the list.
    		currentFlashModeIndex = 0;

	    	int i = 0;
    		if( currentFlashMode != null )
    		{
		    	for( String flash : mFlashModes )
		    	{
		    		if( currentFlashMode.equalsIgnoreCase(flash))
		    		{
			    		Log.i(TAG,"CURRENT FLASH MODE: "+flash);
		    			currentFlashModeIndex = i;
		    			break;
		    		}
		    		
		    		i++;
		    	}
    		}
    		else
    		{
	    		Log.i(TAG,"NO CURRENT FLASH MODE");
    		}

    		configureCurrentFlashMode();
    	}
	    else
    	{
		    flashButton.setVisibility(View.INVISIBLE);
    	}
	    
	}
	
	private void releaseCamera()
	{
	    if (mCamera != null)
	    {
	        // Setting the field to null after release makes every later mCamera check skip the
	        // camera until openCamera runs again.
	        mCamera.release();        // release the camera for other applications
	        mCamera = null;
	    }
	}
	
    /**
     * Receives the JPEG from takePicture, rotates and samples it in bitmapFromData, clears friend
     * data and shows it with the preview stopped.
     */
    private Camera.PictureCallback mPicture = new Camera.PictureCallback() 
    { 
        @Override
        public void onPictureTaken(byte[] data, Camera camera) 
        {
        	Bitmap bitmap = bitmapFromData(data);
            friendName = null;
            friendId = null;
            
            didTakeImage(bitmap, true);
        }
    };

    
    /**
     * Switches the screen to confirmation mode with the given bitmap, which becomes the stored
     * photo. stopPreview is true only for camera captures, because other sources may arrive while
     * no camera is open. A null bitmap changes nothing.
     */
    private void didTakeImage(Bitmap bitmap, boolean stopPreview)
    {
        if (bitmap != null) 
        {
        	previewImage.setImageBitmap(bitmap);
        	previewImage.resetConstructing();

        	setPhotoTaken(bitmap);
        	
        	if( stopPreview == true )
        		mCamera.stopPreview();
        	
        	previewImage.setVisibility(View.VISIBLE);
        	retakeButton.setVisibility(View.VISIBLE);
        	selectButton.setVisibility(View.VISIBLE);
        	
        	flashButton.setVisibility(View.GONE);
        	switchCameraButton.setVisibility(View.GONE);
        	
        	captureLayout.setVisibility(View.INVISIBLE);
        }

    }
	
    /**
     * Writes the bitmap as a quality 90 JPEG to a timestamped file under the public Pictures
     * directory. Broadcasting a media scan makes the file show in galleries. Returns null when the
     * file cannot be created or written.
     */
    public static File savePhoto(Context context, Bitmap bitmap)
    {
		File pictureFile = null;
		Log.i(TAG, "TAKE PICTURE: ");

        pictureFile = getOutputMediaFile(MEDIA_TYPE_IMAGE);
        if (pictureFile == null) 
        {
            Log.d(TAG, "Error creating media file, check storage permissions: ");
            return null;
        }

        try
        {
			FileOutputStream fos = new FileOutputStream(pictureFile);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
		    fos.close();

		    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		    Uri contentUri = Uri.fromFile(pictureFile);
		    mediaScanIntent.setData(contentUri);
		    context.sendBroadcast(mediaScanIntent);
		} 
		catch (FileNotFoundException e) 
		{
			Log.d(TAG, "File not found: " + e.getMessage());
			pictureFile = null;
		} 
		catch (IOException e) 
		{
			Log.d(TAG, "Error accessing file: " + e.getMessage());
			pictureFile = null;
		}  
        
        return pictureFile;
    }
	
    /**
     * Decodes a camera JPEG to portrait orientation at a size close to 480x640. A landscape image
     * is rotated 90 degrees after its sides are swapped. The sample size doubles while halving
     * still leaves at least 480x640: 2592x1944 becomes 1944x2592, then 972x1296 at sample 2, then
     * 486x648 at sample 4, and it stops there because 243 is below 480.
     */
    private Bitmap bitmapFromData(byte[] data)
    {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length,options);

        int orientation = 0;
        int height = options.outHeight;
        int width = options.outWidth;
        Log.i(TAG, "ORIGINAL WIDTH: "+width+" HEIGHT: "+height);

        if( height < width )
        {
        	int temp = width;
        	width = height;
        	height = temp;
        	
        	orientation = 90;
        }
        
        
        int samplingSize = 1;
        
        while( (width/2) >= 480 && (height/2) >= 640)
        {
        	samplingSize *= 2;
        	width/=2;
        	height/=2;
        }
        
        Log.i(TAG, "SAMPLE SIZE: "+samplingSize);
        
        final BitmapFactory.Options options2 = new BitmapFactory.Options();
        options2.inSampleSize = samplingSize;
        
        Bitmap bMap = BitmapFactory.decodeByteArray(data, 0, data.length, options2); //decode bitmap
        
        Log.i(TAG, "WIDTH: "+bMap.getWidth()+" HEIGHT: "+bMap.getHeight());

		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		Camera.getCameraInfo(mCurrentCameraIndex, cameraInfo);
    	
		if( orientation != 0)
		{
    		Matrix matrix = new Matrix();
    		matrix.postRotate(orientation);

    		Bitmap tempBitmap = bMap;
    		bMap = Bitmap.createBitmap(bMap, 0, 0, bMap.getWidth(), bMap.getHeight(), matrix, true);
    		tempBitmap.recycle();
		}

		// Front camera images are mirrored: on SDK versions above 13 both axes are flipped,
		// otherwise only the horizontal one.
		if(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
		{
    		Matrix matrix = new Matrix();
    		if( Build.VERSION.SDK_INT > 13 )
    		{
    			matrix.preScale(-1.0f, -1.0f);
    		}
    		else
    		{
	    		matrix.preScale(-1.0f, 1.0f);
    		}

    		Bitmap tempBitmap = bMap;
    		bMap = Bitmap.createBitmap(bMap, 0, 0, bMap.getWidth(), bMap.getHeight(), matrix, true);
    		tempBitmap.recycle();
		}
    	
    	return bMap;
    }
    
    /**
     * Type codes accepted by getOutputMediaFile; any other value yields null.
     */
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;

    
    
    /** Create a file Uri for saving an image or video */
    private static Uri getOutputMediaFileUri(int type)
    {
          return Uri.fromFile(getOutputMediaFile(type));
    }

    /** Create a File for saving an image or video */
    @SuppressLint("SimpleDateFormat")
	private static File getOutputMediaFile(int type)
    {
        // The folder is created on first use. Names carry a timestamp accurate to the second, so
        // two saves within the same second share a path.
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                  Environment.DIRECTORY_PICTURES), "MyCameraApp");

        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()){
                Log.d("MyCameraApp", "failed to create directory");
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mediaFile = null;
        if (type == MEDIA_TYPE_IMAGE){
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
            "IMG_"+ timeStamp + ".jpg");
        } else if(type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
            "VID_"+ timeStamp + ".mp4");
        } else {
            return null;
        }

        return mediaFile;
    }
    
    /**
     * Opens the camera at the static index with a 90 degree display orientation for portrait use.
     * An out-of-range index, a device without cameras, or any exception from open yields null,
     * which callers check.
     */
    public static Camera getCameraInstance()
    {
        Camera c = null;
        try 
        {
            Log.i(TAG, "Cameras: " + Camera.getNumberOfCameras());
            if(Camera.getNumberOfCameras() > 0 && mCurrentCameraIndex >= 0 && mCurrentCameraIndex < Camera.getNumberOfCameras() )
            {
        		c = Camera.open(mCurrentCameraIndex); // attempt to get a Camera instance
                c.setDisplayOrientation(90);
            }
        }
        catch (Exception e)
        {
            // Camera is not available (in use or does not exist)
        }
        return c; // returns null if camera is unavailable
    }
	
	/**
	 * Bounds-checked read of the stored faces; null when there is no photo or the index is out of
	 * range.
	 */
	public static CAFace getFace( int index )
	{
		return (faces!=null && index >= 0 && index < faces.length ? faces[index]:null);
	}
	
	/**
	 * Zero when no photo is stored.
	 */
	public static int faceCount()
	{
		return (faces!=null ? foundFaces:0);
	}
	
	/**
	 * Runs Android's FaceDetector, which needs an RGB_565 bitmap, for at most one face on the
	 * stored photo. A face counts only at confidence 0.3 or higher. If none does, a fixed face is
	 * stored, so faceCount is 1 whenever a photo exists and 0 after the photo is cleared.
	 */
	private static void detectPhotoFaces()
	{
		if( mPhotoTaken != null )
		{ 	
	        FaceDetector.Face[] detectorFaces = new FaceDetector.Face[1];
	        for( int i = 0; i<1; i++ )
	        	detectorFaces[i] = null;
	        
	        FaceDetector detector = new FaceDetector(getPhotoTaken().getWidth(), getPhotoTaken().getHeight(), 1);
	        int detectorFoundFaces = detector.findFaces(to565(getPhotoTaken()), detectorFaces);
	        Log.i(TAG, "FOUND FACES: "+detectorFoundFaces);
	        faces = new CAFace[1];
	        foundFaces = 0;
	        for(int i=0;i<detectorFoundFaces;i++)
	        {
	        	if(detectorFaces[i].confidence() >= 0.3f )
	        	{
	        		CAFace detectedFace = new CAFace();
	        		detectedFace.midPoint = new PointF(); 

	        		detectedFace.confidence = detectorFaces[i].confidence();
	            	detectedFace.eyesDistance = detectorFaces[i].eyesDistance();
	            	
	            	detectorFaces[i].getMidPoint(detectedFace.midPoint);
	            	faces[foundFaces] = detectedFace;
	            	foundFaces++;
	        	}
	        }

	        if( foundFaces <= 0 )
	        {
        		CAFace detectedFace = new CAFace();
        		detectedFace.midPoint = new PointF(); 

        		detectedFace.confidence = 0.3f;
            	detectedFace.eyesDistance = 120.f;
            	detectedFace.midPoint.x = 240.f;
            	detectedFace.midPoint.y = 150.f;
            	
            	faces[foundFaces] = detectedFace;
            	foundFaces++;
	        }
		}
		else
		{
			faces = null;
			foundFaces = 0;
		}

		
	}
	
	/**
	 * Copies the bitmap into a new RGB_565 bitmap of the same size by drawing it onto a canvas;
	 * the original is left as it was and the caller owns the copy.
	 */
	public static Bitmap to565(Bitmap bmpOriginal)
	{                
	    int height = bmpOriginal.getHeight();
	    int width = bmpOriginal.getWidth();

	    // create a Bitmap with the options(help avoid memory leaks here!)
	    Bitmap bmp565 = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
	    // create a canvas so we can draw bmpOriginal into the new bitmap
	    Canvas canvas = new Canvas(bmp565);
	    // draw the bitmap
	    canvas.drawBitmap(bmpOriginal, 0, 0, null);

	    return bmp565;
	}
	
	/**
	 * Takes ownership of the bitmap: the previous photo is recycled, so callers must not use it
	 * afterwards, and faces are detected again. Passing the stored bitmap again does nothing, and
	 * null clears the photo and its faces.
	 */
	static public void setPhotoTaken(Bitmap photo)
	{
		if( mPhotoTaken != photo )
		{
			if( mPhotoTaken != null )
			{
				mPhotoTaken.recycle();
				mPhotoTaken = null;
			}
			
			mPhotoTaken = photo;
			detectPhotoFaces();
		}
	}
	
	static public Bitmap getPhotoTaken()
	{
		return mPhotoTaken;
	}

	/**
	 * Null until newPhotoId runs, which the select button does before cropping.
	 */
	static public String photoId()
	{
		return mPhotoId;
	}
	
	static public void newPhotoId()
	{
		UUID uuid = UUID.randomUUID();
		mPhotoId = uuid.toString();
	}
	
	static public void setPhotoName(String name)
	{
		mFileName = name;
	}
	
	static public String getPhotoName()
	{
		return mFileName;
	}
	
	
	/**
	 * Returns a new random file name each call, independent of mPhotoId.
	 */
	static public String buildFilename()
    {
    	UUID uuid = UUID.randomUUID();
    	String fileName = uuid.toString()+".jpg";
    	
    	return fileName;
    }
}
