/*
 * Builds a photo editor screen for one channel. It loads the channel's first template, groups that
 * template's assets by feature type under its categories, and picks a random starting item for
 * each category. Four category buttons open a horizontal picker over either the category's assets
 * or the channel's filters. A picker tap stores the choice in selectedIndex and has the OpenGL
 * renderer, on its own thread, reload that part or the filter; the renderer reads the choices back
 * through the data-source methods and reports taps on parts. After the done item, a rendered
 * bitmap arriving in OnTextureGenerated is handed, with the chosen asset ids, to a share screen.
 */
package io.kam.app.editor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.activeandroid.query.Select;
import com.amctv.gameofarms.armyourself.R;

import io.kam.app.camera.CameraActivity;
import io.kam.app.model.Asset;
import io.kam.app.model.AssetCategory;
import io.kam.app.model.Channel;
import io.kam.app.model.Filter;
import io.kam.app.model.Template;
import io.kam.app.ui.ShareFragment;
import io.kam.app.util.Analytics;
import io.kam.app.util.Configuration;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the renderer's data source, canvas-click listener and texture listener, which is why the
 * same object is passed to EditorRenderer for all three roles.
 */
public class EditorFragment extends Fragment implements
	EditorRenderer.EditorDataSource,
	EditorRenderer.OnCanvasClickedListener,
	EditorRenderer.OnTextureGeneratedListener
{
	private static final String TAG = "Editor";
	
	/**
	 * Comes from the local database by remote_id, or is the hardcoded channel when the database
	 * has no row; it can stay null, leaving every list below null.
	 */
	Channel channel;
	DisplayMetrics outMetrics;
	public String baseImagePath;
	HorizontalScrollView pickerView;
	LinearLayout pickerLayout;
	Template template;
	List<Filter> filters;
	List<AssetCategory> categories;
	List<Asset> assets;
	/**
	 * Asset lists keyed by category feature_type; only non-dirty assets whose type matches a
	 * category are stored, in sorted order.
	 */
	Hashtable<String, List<Asset>> hashedAssets;
	/**
	 * Four fixed slots; slot c belongs to position c in the sorted categories list.
	 */
	ImageButton[] categoryButton = new ImageButton[4];
	/**
	 * The chosen item for each category slot: an index into filters for a filter category and into
	 * the hashedAssets list otherwise. A value equal to the list size means the trailing none
	 * button, for which getCurrentAsset and getCurrentFilter return null.
	 */
	int[] selectedIndex = new int[4];
	/**
	 * from_game, badge and channel_id are all read in onCreate, so the caller must set them before
	 * the fragment is created.
	 */
	boolean from_game = false;
	String badge;
	public int channel_id;
	boolean badge_is_private = false;
	
	EditorGLSurfaceView glEditorView;
	EditorRenderer renderer;
	
	/**
	 * Buttons of the picker now on screen, rebuilt by populatePartPicker so that one tap can clear
	 * the others' selection.
	 */
	private List<ImageButton> buttons = new ArrayList<ImageButton>();

	@Override public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        outMetrics = new DisplayMetrics ();
        display.getMetrics(outMetrics);

    	Channel hardcoded_channel = Configuration.getHardcodedChannelFromId(channel_id);
    	
    	// A database row wins; in that case the hardcoded channel is kept only so its assets and
    	// filters can be appended below.
    	channel = new Select().from(Channel.class).where("remote_id = ?", channel_id).executeSingle();
    	if (channel == null) {
    		channel = hardcoded_channel;
    		// Cleared because the hardcoded channel is now the channel itself, and appending its
    		// content would add it twice.
    		hardcoded_channel = null;
    	}
    	
    	if (channel != null) {
	    	List<Template> templates = channel.templates();
	    	if (templates != null && templates.size() > 0) {
	    		template = templates.get(0);
	    		assets = template.assets();
	    		
	    		// After a game, categories flagged hide_after_game are dropped and a badge
	    		// category is added; addGameCategory also appends to assets, so assets has to be
	    		// loaded first.
	    		if (from_game) {
	    			categories = new ArrayList<>();
	    			for (AssetCategory category : template.categories()) {
	    				if (!category.hide_after_game) {
	    					categories.add(category);
	    				} else {
	    					Log.i(TAG, "HIDE CATEGORY: " + category.name);
	    				}
	    			}
	    			addGameCategory(categories);
	    		} else {
	    			categories = template.categories();
	    		}
	    		
	    		List<Filter> tempFilters = channel.filters();
				filters = new ArrayList<>();
				if (tempFilters != null) {
		    		// Dirty filters are left out of the picker and of the renderer's choices.
		    		for (Filter tempFilter : tempFilters)
		    			if (!tempFilter.isDirty())
		    				filters.add(tempFilter);
				}
	    		
	    		if (hardcoded_channel != null) {
	    			// Hardcoded assets and filters join the database ones before sorting, so they
	    			// are ordered together with them.
	    			assets.addAll(hardcoded_channel.templates().get(0).assets);
	    			filters.addAll(hardcoded_channel.filters);
	    		}
	    	}
    	}
		
		hashedAssets = new Hashtable<String, List<Asset>>();
		if (categories != null) {
			// Sorting happens before any index is handed out, so a category's position here is its
			// button slot and its selectedIndex slot everywhere else.
			Collections.sort(categories);
			for (AssetCategory category : categories) {
				List<Asset> emptyAssets = new ArrayList<Asset>();
				// Each category starts with an empty bucket; a second category with the same
				// feature_type replaces it, so both end up sharing one list.
				hashedAssets.put(category.feature_type, emptyAssets);
				Log.i(TAG, "CATEGORY: " + category.feature_type);
			}
		}
		if (assets != null) {
			Collections.sort(assets);
			for (Asset asset : assets) {
				List<Asset> filteredAssets = hashedAssets.get(asset.feature_type);
				// An asset with no category bucket, or one that is dirty, is never offered.
				if (filteredAssets != null && !asset.isDirty()) {
					filteredAssets.add(asset);
				} else {
					if (filteredAssets == null)
						Log.i(TAG, "NO CATEGORY FOR ASSET: " + asset.objectId);
					else
						Log.i(TAG, "ASSET IS DIRTY: " + asset.objectId);
				}
			}
		}
		if (filters != null) {
			Collections.sort(filters);
		}
	
		Random random = new Random();
		if (categories != null) {
			int c = 0;
			for (AssetCategory category : categories) {
				List<?> elements = null;
				if (category.is_filter) {
					elements = filters;
				} else {
					elements = hashedAssets.get(category.feature_type);
				}
				
				if (elements != null) {
					// nextInt(size) yields 0 to size-1, so the start never lands on the none
					// button unless the list is empty. With 5 assets the slot gets 0 to 4; with 0
					// assets it gets 0, which is the none button.
					selectedIndex[c] = elements.size() == 0 ? 0 : random.nextInt(elements.size());
				} else {
					selectedIndex[c] = 0;
				}
				
				c++;
			}
		}
	}
	
	/**
	 * Builds the badge category and its one asset in code. Both use feature_type badge-999, so the
	 * asset lands in that category's bucket, and the asset's local image is the badge field set by
	 * the caller. Because hide_after_game is true, in game mode this category's button stays
	 * hidden and its click only closes the picker.
	 */
	private void addGameCategory(List<AssetCategory> categories) {
		AssetCategory category = new AssetCategory();
		categories.add(category);
		
		category.base_type = "none";
		category.feature_type = "badge-999";
		category.is_filter = false;
		category.name = "Badge";
		category.is_hardcoded = false;
		category.hide_after_game = true;
		
		category.local_version = 1;
		category.version = 1;
		category.template = template;
		
		Asset asset = new Asset();
		asset.is_hardcoded = false;
		asset.template = template;
		assets.add(asset);
		
		asset.feature_type = "badge-999";
		asset.filename = "local_badge_0";
		asset.image_blend_mode = "kFATexture2DBlendNormal";
		asset.image_brightness = 1.0f;
		asset.image_contrast = 1.0f;
		asset.image_opacity = 1.0f;
		asset.image_saturation = 1.0f;
		asset.is_active = true;
		asset.is_fullscreen = false;
		asset.layer_blend_mode = "kFATexture2DBlendMultiply";
		asset.layer_brightness = 1.0f;
		asset.layer_contrast = 1.0f;
		asset.layer_opacity = 1.0f;
		asset.layer_saturation = 1.0f;
		asset.local_image = badge;
		asset.objectId = "badge_0";
		asset.offsetx = 0.0f;
		asset.offsety = -2.37f;
		asset.rotation = 0.0f;
		asset.scale = 1.0f;
		asset.sort_order = 0;
		asset.uses_face_detection = false;
		asset.is_unfiltered = true;
		asset.is_movable = true;
		asset.show_in_splash = false;
		asset.version = 1;
		asset.local_version = 1;
	}
	
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.kamio_editor_layout, container, false);
        
        // Buttons are set up before the GL view, but the delayed first click that uses
        // glEditorView fires 500 ms later, after configureOpenGLEditor has run in this same call.
        configureButtons(v);
        
        configureOpenGLEditor(v);
     
        // setHasOptionsMenu enables the done item, and invalidateOptionsMenu makes the activity
        // rebuild its menu with it.
        setHasOptionsMenu(true);
        
        this.getActivity().invalidateOptionsMenu();
        
        return v;
	}
	
	@Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    inflater.inflate(R.menu.kamio_editor_menu, menu);
	}
	
	@Override public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case R.id.done_item:
	        	// With render-when-dirty mode nothing is drawn without requestRender, so the flag
	        	// is raised and a frame requested together. The fragment is registered as the
	        	// renderer's texture listener, which is where OnTextureGenerated comes in.
	        	this.renderer.toTexture = true;
	            glEditorView.requestRender();
	            break;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
		
		return true;
	}
	
	private void configureOpenGLEditor(View v) {
        // Set up the OpenGL ES 2.0 surface and its renderer.
        glEditorView = (EditorGLSurfaceView) v.findViewById(R.id.glEditorView);
        renderer = new EditorRenderer(this.getActivity().getBaseContext(), glEditorView, this, this, this);
        
        // Every GL call is checked for errors and logged.
        glEditorView.setDebugFlags(GLSurfaceView.DEBUG_CHECK_GL_ERROR|GLSurfaceView.DEBUG_LOG_GL_CALLS);
        glEditorView.activateGestureDetection(renderer, renderer, renderer);

        // The client version has to be set before setRenderer, which starts the render thread.
        glEditorView.setEGLContextClientVersion(2);
        glEditorView.setRenderer(renderer);
        // Frames are drawn only on request, which is why each change in this class ends with
        // requestRender.
        glEditorView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        
        // Full screen width with a 3:4 aspect ratio.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(outMetrics.widthPixels, (int)(outMetrics.widthPixels / 0.75));
        // Height is width divided by 0.75; a 1080-pixel-wide screen gives a 1440-pixel-high
        // canvas.
        glEditorView.setLayoutParams(layoutParams);

        if (CameraActivity.getPhotoTaken() != null) {

        }
	}
	
	private void configureButtons(View v) {
		pickerView = (HorizontalScrollView) v.findViewById(R.id.pickerView);
		pickerLayout = (LinearLayout) v.findViewById(R.id.pickerLayout);
		
		categoryButton[0] = (ImageButton) v.findViewById(R.id.category0Button);
		categoryButton[1] = (ImageButton) v.findViewById(R.id.category1Button);
		categoryButton[2] = (ImageButton) v.findViewById(R.id.category2Button);
		categoryButton[3] = (ImageButton) v.findViewById(R.id.category3Button);
		// All four start hidden, so slots without a category stay gone.
		for (int i = 0; i < 4; i++)
			categoryButton[i].setVisibility(View.GONE);
		
		if (categories != null) {
			int c = 0;
			for (AssetCategory category : categories) {
				Log.i(TAG, "Category index: " + category.sort_order);
				// A button is shown unless this is game mode and the category is hidden after a
				// game.
				if (!from_game || !category.hide_after_game) {
					categoryButton[c].setVisibility(View.VISIBLE);
				}
				
				// Hardcoded categories use a bundled resource; others decode their icon file, and
				// an icon that fails to load leaves the button's layout image.
				if (category.is_hardcoded) {
					categoryButton[c].setImageResource(category.hardcoded_icon_hd);
				} else {
					Bitmap bitmap = loadLocalBitmap(category.local_icon);
					if (bitmap != null) {
						categoryButton[c].setImageBitmap(bitmap);
					}
				}
				
				// A hidden category still gets a listener, which only closes the picker.
				if (from_game && category.hide_after_game) {
					categoryButton[c].setOnClickListener(new View.OnClickListener() {
						@Override public void onClick(View v) {
							didntClickPart();
						}
					});
				} else {
					// Copied into finals so the listener keeps this iteration's category and slot.
					final AssetCategory assetCategory = category;
					final int categoryIndex = c;
					categoryButton[c].setOnClickListener(new View.OnClickListener() {
						@Override public void onClick(View v) {
							Log.i(TAG, "CLICKED: " + assetCategory.feature_type);
							List<Asset> filteredAssets = hashedAssets.get(assetCategory.feature_type);
							
							// The toggle returns false when this button was already selected and
							// the picker closes, so the picker is filled only when it opens.
							boolean visible = EditorFragment.this.togglePickerViewVisibility(v);
							if (visible) {
								if (assetCategory.is_filter) {
									populatePartPicker(filters, categoryIndex, true);
								} else {
									populatePartPicker(filteredAssets, categoryIndex, false);
									// Only asset categories bring their piece forward; choosing
									// the filter category moves nothing.
									renderer.bringPieceToFront(categoryIndex);
									
									glEditorView.requestRender();
								}
							}
						}
					});
				}
				
				c++;
			}
		}
		
		// Open the first category shortly after the view is created, unless the fragment has
		// left its activity by then. The timer's thread ends with its one task.
		final Timer timer = new Timer();
		TimerTask task = new TimerTask() {
		   @Override
		   public void run() {
		      timer.cancel();
		      Activity activity = getActivity();
		      if (activity == null)
		         return;
		      // TimerTask runs on the timer's thread, but views may only be touched on the main
		      // thread.
		      activity.runOnUiThread(new Runnable() {
		          @Override
		          public void run() {
		        	  // Clicking slot 0 runs that category's own listener, so the first category's
		        	  // picker opens as if tapped.
		        	  categoryButton[0].performClick();
		        	  glEditorView.requestRender();
		          }
		        });
		   }
		};
		timer.schedule(task, 500);
	}
	
    @Override public void onPause() {
    	super.onPause();
        // GLSurfaceView must be told of the pause and resume so it can pause and resume its render
        // thread.
        glEditorView.onPause();
    } 
    
    @Override public void onResume() {
    	super.onResume();           
    	// Guarded because onResume can run when no view has been created.
    	if (glEditorView != null) {
    		glEditorView.onResume();
    		glEditorView.requestRender();
    	}        
    }
    
    /**
     * Rebuilds the picker from scratch: one button per item at indexes 0 to n-1, then a none
     * button at index n. A button starts selected when its index equals the category's
     * selectedIndex.
     */
    protected void populatePartPicker(List<?> list, int categoryIndex, boolean is_filter) {
    	int i = 0;
    	buttons.clear();
    	pickerLayout.removeAllViews();
    	if (list != null) {
	    	for (Object part : list) {
	    		createPickerButton(part, i, is_filter, i == selectedIndex[categoryIndex], categoryIndex);
	    		i ++;
	    	}
    	}
    	
    	createPickerNoneButton(i, is_filter, i == selectedIndex[categoryIndex], categoryIndex);
    	
    	int buttonSide = (int)getResources().getDimension(R.dimen.picker_button_side);
    	int buttonInnerMargin = (int)getResources().getDimension(R.dimen.picker_button_inner_margin);
    	
    	// Scrolls to the chosen button; with selectedIndex 3, a side of 80 and an inner margin of
    	// 8 the offset is 3 × 88 = 264 pixels.
    	pickerView.scrollTo(selectedIndex[categoryIndex] * (buttonSide + buttonInnerMargin), 0);
    }
    
    /**
     * Adds one thumbnail button for an Asset or a Filter; a tap records index i for the category
     * slot and reloads that part or the filter in the renderer.
     */
    protected void createPickerButton(Object part, int i, boolean is_filter, boolean selected, int categoryIndex) {
    	Bitmap bitmap = null;
    	int resource = 0;
    	
		// Hardcoded parts use a bundled resource id, others decode their thumbnail file.
		if (part instanceof Asset) {
			Asset asset = (Asset) part;
			if (asset.is_hardcoded)
				resource = asset.hardcoded_thumbnail;
			else 
				bitmap = loadLocalBitmap(asset.local_thumbnail);
		} else if (part instanceof Filter) {
			Filter filter = (Filter) part;
			if (filter.is_hardcoded)
				resource = filter.harcoded_thumbnail_url;
			else 
				bitmap = loadLocalBitmap(filter.local_thumbnail);
		}
		
	   	ImageButton currentButton = new ImageButton(getActivity());
    	
    	int buttonSide = (int)getResources().getDimension(R.dimen.picker_button_side);
    	int buttonMargin = (int)getResources().getDimension(R.dimen.picker_button_margin);
    	int buttonInnerMargin = (int)getResources().getDimension(R.dimen.picker_button_inner_margin);
    	int thumbnailInnerMargin = (int)getResources().getDimension(R.dimen.picker_thumbnail_inner_margin);
    	
    	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(buttonSide, buttonSide);
    	// Only the first button gets the outer margin on its left; the rest are spaced by the
    	// inner margin.
    	if (i == 0)
    		params.leftMargin = buttonMargin;
    	else
    		params.leftMargin = buttonInnerMargin;
    	params.rightMargin = buttonInnerMargin;
    	params.bottomMargin = buttonMargin;
    	params.topMargin = buttonMargin;

    	FrameLayout buttonLayout = new FrameLayout(getActivity());
    	currentButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_picker_button));
    	currentButton.setSelected(selected);
    	currentButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				deselectAllPickerButtons();
	  			v.setSelected(true);
	  			selectedIndex[categoryIndex] = i;
	  			// queueEvent runs the reload on the GL thread, where the renderer's context is
	  			// current; requestRender then draws the result.
	  			glEditorView.queueEvent(new Runnable() {
		  			@Override public void run() {
		  				if (is_filter)
		  					renderer.reloadFilter();
		  				else
		  					renderer.reloadPart(categoryIndex);
	  		    	}	    
		  	    });
	  			glEditorView.requestRender();
			}
		});
    	
    	FrameLayout.LayoutParams frameParamsThumbnail = new FrameLayout.LayoutParams(
    			FrameLayout.LayoutParams.MATCH_PARENT,
    			FrameLayout.LayoutParams.MATCH_PARENT);
    	frameParamsThumbnail.setMargins(thumbnailInnerMargin, thumbnailInnerMargin, thumbnailInnerMargin, thumbnailInnerMargin);
    	
    	ImageView currentThumbnail = new ImageView(getActivity());
    	// A decoded file wins; otherwise the hardcoded resource id is used.
    	if (bitmap == null)
    		currentThumbnail.setImageResource(resource);
    	else
    		currentThumbnail.setImageBitmap(bitmap);
    	currentThumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
    	buttonLayout.addView(currentThumbnail, frameParamsThumbnail);
    	
    	FrameLayout.LayoutParams frameParamsButton = new FrameLayout.LayoutParams(
    			FrameLayout.LayoutParams.MATCH_PARENT,
    			FrameLayout.LayoutParams.MATCH_PARENT);
    	// Added after the thumbnail, so the button is drawn over it and takes the touches.
    	buttonLayout.addView(currentButton, frameParamsButton);
    	
    	buttons.add(currentButton);
    	pickerLayout.addView(buttonLayout, params);
    }
    
    /**
     * Adds the trailing none button at index i, which equals the list size.
     */
    protected void createPickerNoneButton(int i, boolean is_filter, boolean selected, int categoryIndex) {
	   	ImageButton currentButton = new ImageButton(getActivity());
    	
    	int buttonSide = (int)getResources().getDimension(R.dimen.picker_button_side);
    	int buttonMargin = (int)getResources().getDimension(R.dimen.picker_button_margin);
    	int buttonInnerMargin = (int)getResources().getDimension(R.dimen.picker_button_inner_margin);
    	int thumbnailInnerMargin = (int)getResources().getDimension(R.dimen.picker_thumbnail_inner_margin);
    	
    	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(buttonSide, buttonSide);
    	// It ends the row, so it takes the outer margin on the right.
    	params.rightMargin = buttonMargin;
    	params.bottomMargin = buttonMargin;
    	params.topMargin = buttonMargin;
    	params.leftMargin = buttonInnerMargin;

    	FrameLayout buttonLayout = new FrameLayout(getActivity());
    	currentButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_picker_button));
    	currentButton.setSelected(selected);
    	currentButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				deselectAllPickerButtons();
	  			v.setSelected(true);
	  			// i is past every item, so the renderer's lookups return null for this slot and
	  			// the part or filter is cleared.
	  			selectedIndex[categoryIndex] = i;
	  			glEditorView.queueEvent(new Runnable() {
		  			@Override public void run() {
		  				if (is_filter)
		  					renderer.reloadFilter();
		  				else
		  					renderer.reloadPart(categoryIndex);
	  		    	}	    
		  	    });
	  			glEditorView.requestRender();
			}
		});
    	
    	FrameLayout.LayoutParams frameParamsThumbnail = new FrameLayout.LayoutParams(
    			FrameLayout.LayoutParams.MATCH_PARENT,
    			FrameLayout.LayoutParams.MATCH_PARENT);
    	frameParamsThumbnail.setMargins(thumbnailInnerMargin, thumbnailInnerMargin, thumbnailInnerMargin, thumbnailInnerMargin);
    	
    	ImageView currentThumbnail = new ImageView(getActivity());
   		currentThumbnail.setImageResource(R.drawable.edit_remove_icon);
    	currentThumbnail.setScaleType(ImageView.ScaleType.CENTER);
    	buttonLayout.addView(currentThumbnail, frameParamsThumbnail);
    	
    	FrameLayout.LayoutParams frameParamsButton = new FrameLayout.LayoutParams(
    			FrameLayout.LayoutParams.MATCH_PARENT,
    			FrameLayout.LayoutParams.MATCH_PARENT);
    	buttonLayout.addView(currentButton, frameParamsButton);
    	
    	buttons.add(currentButton);
    	pickerLayout.addView(buttonLayout, params);
    }
    
    /**
     * Opens or closes the picker for a category button and returns true only when it opened. A tap
     * on the selected button closes it; a tap on another selects only that one and shows the
     * picker.
     */
    private boolean togglePickerViewVisibility(View v) {
    	boolean retValue = false;
    	
    	if (v.isSelected()) {
    		for (int i = 0; i < 4; i++)
    			categoryButton[i].setSelected(false);
    		pickerView.setVisibility(LinearLayout.GONE);
    	}
    	else {
    		for (int i = 0; i < 4; i++)
    			categoryButton[i].setSelected(false);
    		pickerView.setVisibility(LinearLayout.VISIBLE);
    		v.setSelected(true);
    		retValue = true;
    	}
    	
    	return retValue;
    }
    
    private void deselectAllPickerButtons() {
    	for (ImageButton button : buttons)
    		button.setSelected(false);
    }
    
    /**
     * Decodes a bitmap from the app's private files; returns null for a null or empty name, a
     * missing file or a read error.
     */
    Bitmap loadLocalBitmap(String filename) {
    	Bitmap bitmap = null;
 		
		if (filename != null && filename.length() > 0) {
			try {
				InputStream is = getActivity().openFileInput(filename);
				bitmap = BitmapFactory.decodeStream(is);
				is.close();
			} catch (FileNotFoundException e) {
				// Errors are only printed, and the method falls through to return null.
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
    	return bitmap;
    }

	/**
	 * Looks up the chosen asset for category slot category_index; returns null for a bad slot, a
	 * filter category or the none index.
	 */
	@Override
	public Asset getCurrentAsset(int category_index) {
		Asset currentAsset = null;
		if (categories == null || category_index < 0 || category_index >= categories.size())
			return currentAsset;
		
		int index = selectedIndex[category_index];
		AssetCategory currentCategory = categories.get(category_index);
		if (currentCategory != null && !currentCategory.is_filter) {
			List<Asset> currentlyListedAssets = hashedAssets.get(currentCategory.feature_type);
			if (currentlyListedAssets != null && index >= 0 && index < currentlyListedAssets.size()) {
				currentAsset = currentlyListedAssets.get(index);
			}
		}

		return currentAsset;
	}

	/**
	 * Returns the chosen filter, using the selectedIndex slot of the first filter category.
	 */
	@Override
	public Filter getCurrentFilter() {
		Filter currentFilter = null;
		if (categories == null)
			return currentFilter;
		
		int c = 0;
		AssetCategory filterCategory = null;
		for (AssetCategory category : categories) {
			if (category.is_filter) {
				filterCategory = category;
				break;
			}
			c++;
		}
		
		// With no filter category c ends at the list size and filterCategory is null, so null is
		// returned; c < 4 keeps the read inside selectedIndex.
		if (filterCategory != null && c >= 0 && c < categories.size() && c < 4) {
			int index = selectedIndex[c];
			if (filters != null && index >= 0 && index < filters.size()) {
				currentFilter = filters.get(index);
			}
		}
		
		return currentFilter;
	}

	/**
	 * Uses the camera's first detected face; with none, a default face with fixed values is built
	 * so that an object is returned even when detection found nothing.
	 */
	@Override
	public CAFace getCurrentFace() {
		CAFace currentFace = null;
		
		if (CameraActivity.faceCount() > 0) {
			currentFace = CameraActivity.getFace(0);
		} else {
			currentFace = new CAFace();
			currentFace.midPoint = new PointF();
			currentFace.confidence = .3f;
			currentFace.eyesDistance = 120;
			currentFace.midPoint.x = 240;
			currentFace.midPoint.y = 150;
		}
		
		return currentFace;
	}

	/**
	 * Linear search returning the first category whose feature_type matches, or null.
	 */
	@Override
	public AssetCategory getCategoryWithType(String feature_type) {
		if (categories == null || feature_type == null)
			return null;
		
		for (AssetCategory category : categories) {
			if (category.feature_type != null && category.feature_type.equals(feature_type)) {
				return category;
			}
		}
		
		return null;
	}

	/**
	 * Finds the category whose renderer texture is the tapped part, by reference. All buttons are
	 * deselected first so that performClick's toggle sees an unselected button and opens the
	 * picker rather than closing it.
	 */
	@Override
	public void didClickPart(CATexture part) {
		pickerLayout.removeAllViews();
		for (int i = 0; i < 4; i++)
			categoryButton[i].setSelected(false);
		for (int i = 0; i < 4; i++) {
			if (part == renderer.texture[i])
				categoryButton[i].performClick();
		}
	}

	/**
	 * A tap on empty canvas closes the picker, clears every category selection and redraws.
	 */
	@Override
	public void didntClickPart() {
		pickerView.setVisibility(LinearLayout.GONE);
		pickerLayout.removeAllViews();
		for (int i = 0; i < 4; i++)
			categoryButton[i].setSelected(false);
		glEditorView.requestRender();
	}
	
	/**
	 * The bitmap handoff can arrive off the main thread, so the fragment transaction is posted to
	 * the UI thread.
	 */
	@Override
	public void OnTextureGenerated(final Bitmap bitmap) {
		getActivity().runOnUiThread(new Runnable() {
			@Override public void run() {
        		FragmentManager manager = getFragmentManager();
                FragmentTransaction ft = manager.beginTransaction();
                // On the back stack, so Back returns to this editor with its choices.
                ft.addToBackStack(null);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ShareFragment fragment = new ShareFragment();
                fragment.template = template;
                fragment.asset_list = csvFromCurrentAssets();
                fragment.bitmap = bitmap;
                ft.replace(R.id.content_frame, fragment);
                ft.commit();
                Map<String, String> params = new HashMap<String, String>();
                params.put("source", "edit_screen");
                params.put("channel", channel.name);
                Analytics.track("Done editing", params);
			}
		});
	}
	
	/**
	 * Joins the objectId of each category's chosen asset, in category order, skipping filter and
	 * none slots. With chosen assets a and c in slots 0 and 2 and none in slot 1 the result is
	 * "a,c"; with nothing chosen it is empty.
	 */
	public String csvFromCurrentAssets() {
		String returnValue = "";
		boolean isFirst = true;
		
		if (categories != null) {
			for (int c = 0; c < categories.size(); c++) {
				Asset asset = getCurrentAsset(c);
				if (asset != null) {
					if (!isFirst) {
						returnValue += ",";
					} else {
						isFirst = false;
					}
					
					returnValue += asset.objectId;
				}
			}
		}
		
		return returnValue;
	}
}
