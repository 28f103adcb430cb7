/*
 * Shows one channel's title and description, starts a background download service for that
 * channel, and turns the service's broadcasts into a progress bar and thumbnails. The caller must
 * set channel, and optionally title, before the view is created: onCreateView starts the download
 * and registers two broadcast receivers only when channel is non-null. The progress receiver and
 * the tap handler share retryActivated, so a failed download can be restarted by tapping the
 * screen. Once every object has downloaded, the progress receiver opens the camera for the channel
 * and pops this fragment off the back stack. Both receivers are unregistered in onDestroy.
 */
package io.kam.app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.amctv.gameofarms.armyourself.R;

import io.kam.app.camera.CameraActivity;
import io.kam.app.model.Channel;
import io.kam.app.util.Analytics;
import io.kam.app.util.Configuration;
import io.kam.app.util.DownloadManager;
import io.kam.app.util.FadeInNetworkImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

public class ChannelHomeFragment extends Fragment implements
CameraTabBarFragmentInterface { 
	
	private static final String TAG = "CHANNEL HOME";
	Timer timer;
	int timerCalls = 0;
	/**
	 * Must be assigned before onCreateView runs; when it is null the progress bar is hidden and no
	 * download or receivers are started.
	 */
	public Channel channel;
	/**
	 * Action bar title; when null a fixed default title is shown instead.
	 */
	public String title= null;
	/**
	 * Set to true by the progress receiver when a download fails; the tap handler restarts the
	 * download only while it is true, and every tap clears it.
	 */
	public boolean retryActivated = false;
	/**
	 * Both indexes count thumbnails added so far; they select the next position and stop additions
	 * once the matching array is exhausted.
	 */
	int large_index = 0;
	int small_index = 0;
	/**
	 * Large-thumbnail coordinates on a 640x960 reference screen; their five entries cap large
	 * thumbnails at five.
	 */
	static double[] large_tops = {227, 357, 943, 98, 695};
	static double[] large_lefts = {135, 765, 373, 826, -216};
	static double[] large_rotations = {-0.073, 0.17, 0.094, 0.1, 0.094};
	/**
	 * Its twelve entries cap small thumbnails at twelve, although small thumbnails are placed at
	 * random positions.
	 */
	static double[] small_tops = {881, 847, 708, 850, 517, 646, 113, 680, 267, 697, 605, 241};
	static double[] small_lefts = {8, 648, 576, 172, 116, 401, 435, 135, 392, 19, 609, 535};
	static double[] small_rotations = {-0.07, -0.07, 0.1, 0.07, -0.05, 0.07, 0.07, -0.08, 0.4, 0.6, -0.07, 0.07};
	/**
	 * Filled in onCreate and read later to scale the progress bar width and thumbnail margins, so
	 * those uses depend on onCreate having run first.
	 */
	DisplayMetrics outMetrics;
	FrameLayout progressBar;
	RelativeLayout progressBarProgress;
	TextView progressBarMessage;
	RelativeLayout thumbnailContainer;
	TextView channelTitle;
	TextView channelDescription;
	BroadcastReceiver receiver;
	BroadcastReceiver thumbnailReceiver;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
	}

	    
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        // Inflate the layout for this fragment
		
		final RelativeLayout v = (RelativeLayout) inflater.inflate(R.layout.kamio_channel_home_layout,
            container, false);
		
		// Tapping the view restarts a failed download
		v.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v1) {
				// Resets the bar to zero width and green before restarting, the same steps the
				// first download takes.
				if (retryActivated && channel != null){
					progressBarProgress.setLayoutParams(new FrameLayout.LayoutParams(0, FrameLayout.LayoutParams.MATCH_PARENT));
					progressBarProgress.setBackgroundColor(getActivity().getResources().getColor(R.color.progress_bar_green));
					progressBarMessage.setText(getActivity().getString(R.string.at813));
					downloadChannel(channel.id);
				}
				retryActivated=false;
			}

					
		});
		
		progressBar = (FrameLayout) v.findViewById(R.id.progress_bar);
		progressBarProgress = (RelativeLayout) v.findViewById(R.id.progress_bar_progress);
		progressBarMessage = (TextView) v.findViewById(R.id.progress_bar_message);
		
		thumbnailContainer = (RelativeLayout) v.findViewById(R.id.thumbnail_container);		
		
		channelTitle = (TextView) v.findViewById(R.id.channel_title);		
		channelDescription = (TextView) v.findViewById(R.id.channel_description);
		
		if(channel != null){

			if (channel.title != null){
				channelTitle.setText(channel.title);
			}
			if (channel.description != null) {
				channelDescription.setText(channel.description);
			}
			
	        // Starts from an empty green bar; the progress receiver then widens it as updates
	        // arrive.
	        progressBarProgress.setLayoutParams(new FrameLayout.LayoutParams(0, FrameLayout.LayoutParams.MATCH_PARENT));
			progressBarProgress.setBackgroundColor(getActivity().getResources().getColor(R.color.progress_bar_green));
			progressBarMessage.setText(getActivity().getString(R.string.at813));
			
			downloadChannel(channel.id);
			
			configureProgressReceiver();
			configureThumbnailReceiver();
		}
		else{
			progressBar.setVisibility(View.GONE);
		}
		

        // Assumes the host activity is MainActivity; any other host fails this cast.
        if (title == null)
        	((MainActivity)getActivity()).setActionBarTitle("Arm Yourself");
        else
        	((MainActivity)getActivity()).setActionBarTitle(title);
		
		
        return v;
    }
	
	@Override
	public void onResume(){
		super.onResume();
	}
	
	private void configureProgressReceiver() {
		if(receiver == null){			
			receiver = new BroadcastReceiver(){
				
				@Override
				public void onReceive(Context context, Intent intent) {
					// Broadcasts for every channel arrive here, so updates whose channel_id
					// differs from this channel are ignored.
					if (intent.getExtras().getInt("channel_id") == channel.id){
						// A failed broadcast fills the whole width in red and arms the
						// tap-to-retry handler.
						if (intent.getExtras().getBoolean("failed") == true){
							progressBarProgress.setBackgroundColor(getActivity().getResources().getColor(R.color.progress_bar_red));
							progressBarProgress.setLayoutParams(new FrameLayout.LayoutParams(outMetrics.widthPixels, FrameLayout.LayoutParams.MATCH_PARENT));
							progressBarMessage.setText(getActivity().getString(R.string.at919));
							retryActivated=true;
						}
						else{
					        int objects_to_download = intent.getExtras().getInt("objects_to_download");
					        int objects_succeded = intent.getExtras().getInt("objects_succeded");
					        int objects_failed = intent.getExtras().getInt("objects_failed");
					        // Updates reporting zero objects are skipped, which also keeps the
					        // division below from dividing by zero.
					        if (objects_to_download > 0){
								// When all objects succeeded the bar turns blue and the camera
								// opens; when successes and failures together reach the total,
								// some failed, so the bar turns red and retry is armed.
								if (objects_succeded == objects_to_download) {
									progressBarProgress.setBackgroundColor(getActivity().getResources().getColor(R.color.progress_bar_blue));
									takePictureButtonClicked();
								} else if (objects_succeded + objects_failed == objects_to_download) {
									progressBarProgress.setBackgroundColor(getActivity().getResources().getColor(R.color.progress_bar_red));
									retryActivated=true;
								} 
								// Counts failures as processed too, e.g. 6 succeeded and 1 failed
								// of 10 gives 0.7, which on a 720px-wide screen is a 504px bar.
								double progress = ((double)(objects_succeded + objects_failed)) / objects_to_download;
								progressBarProgress.setLayoutParams(new FrameLayout.LayoutParams((int)(outMetrics.widthPixels*progress), FrameLayout.LayoutParams.MATCH_PARENT));
								progressBarMessage.setText(getActivity().getString(R.string.at814) + " " + objects_succeded + " " + getActivity().getString(R.string.at815) + " " + objects_to_download + " (" + objects_failed + " " + getActivity().getString(R.string.at816) + ")");
					        }
						}
					 
					}
				}
				
			};
		
			IntentFilter intentFilter = new IntentFilter("io.kam.app.intent.CHANNEL_DOWNLOAD_UPDATE");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			
			getActivity().registerReceiver(receiver, intentFilter);
		}
	}
	
	private void configureThumbnailReceiver() {
		if(thumbnailReceiver == null){			
			thumbnailReceiver = new BroadcastReceiver(){
				
				@Override
				public void onReceive(Context context, Intent intent) {
					// Stops decoding once twelve small thumbnails have been placed.
					if(small_index >= small_tops.length) return;
					if (intent.getExtras().getInt("channel_id") == channel.id){
						// The path names a file in the app's private storage; if it cannot be
						// opened or read, the error is only printed and no thumbnail is added.
						String path = intent.getExtras().getString("path");
						Bitmap b = null;
					    if(path != null) {
							InputStream is;
							try {
								is = getActivity().openFileInput(path);
								b = BitmapFactory.decodeStream(is);
								is.close();
								addThumbnail(b, R.layout.kamio_channel_home_thumbnail_small_layout);
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						
					 
					}
				}
				
			};
		
			IntentFilter intentFilter = new IntentFilter("io.kam.app.intent.CHANNEL_THUMBNAIL_UPDATE");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			
			getActivity().registerReceiver(thumbnailReceiver, intentFilter);
		}
	}
	
	/**
	 * Places a decoded bitmap at a random margin between zero and the screen width and height; a
	 * null bitmap from a failed decode is dropped without using up a slot.
	 */
	private void addThumbnail(final Bitmap bitmap, int layout_id) {
		if(small_index >= small_tops.length) return;
		if (bitmap == null)
			return;
		LayoutInflater inflater = getActivity().getLayoutInflater();
		FrameLayout layout = (FrameLayout) inflater.inflate(layout_id, thumbnailContainer, false);
		ImageView image = (ImageView) layout.findViewById(R.id.thumbnail_image);
		image.setImageBitmap(bitmap);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.leftMargin = (int)(Math.random() * outMetrics.widthPixels);
		params.topMargin = (int)(Math.random() * outMetrics.heightPixels);
		small_index++;
		thumbnailContainer.addView(layout, params);
	}
	
	/**
	 * Loads the thumbnail from a URL through the shared image loader and places it at the next
	 * fixed position, scaled from the reference screen.
	 */
	private void addThumbnail(String filename, int layout_id) {
		
		if(large_index >= large_tops.length) return;
		if (filename == null || filename.length() <= 0)
			return;
			
		LayoutInflater inflater = getActivity().getLayoutInflater();
		FrameLayout layout = (FrameLayout) inflater.inflate(layout_id, thumbnailContainer, false);
		FadeInNetworkImageView image = (FadeInNetworkImageView) layout.findViewById(R.id.thumbnail_image);
	    image.setImageUrl(filename, MainActivity.getImageLoader());
	
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		
		// Positions are laid out for a 640x960 reference screen
		params.leftMargin = (int)(large_lefts[large_index] / 640 * outMetrics.widthPixels);
		// For example, a left of 373 on a 1080px-wide screen gives 373 / 640 * 1080 = 629px, and a
		// top of 943 on a 1920px-high screen gives 1886px.
		params.topMargin = (int)(large_tops[large_index] / 960 * outMetrics.heightPixels);
		large_index++;		
		thumbnailContainer.addView(layout, params);
	}
	
	@Override
	public void onDestroy() {
		// Each receiver is unregistered once and then nulled, so the configure methods would
		// register a fresh one if they were called again.
		if(receiver != null){
			getActivity().unregisterReceiver(receiver);
			receiver = null;
		}
		if(thumbnailReceiver != null){
			getActivity().unregisterReceiver(thumbnailReceiver);
			thumbnailReceiver = null;
		}
		
		if(timer != null){
			timer.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Hands the channel id to the DownloadManager service; the receivers above only react to
	 * broadcasts that carry the same id.
	 */
	private void downloadChannel(int channel_id){
		
		Intent downloadmanager = new Intent(getActivity(), DownloadManager.class);
		downloadmanager.putExtra("channel_id", channel_id);
		getActivity().startService(downloadmanager);
		Toast.makeText(getActivity(), getString(R.string.at813), Toast.LENGTH_SHORT).show();
		
	}
	
	/**
	 * Checks the hardcoded channel configuration first, then the stored Channel table by
	 * remote_id; the structure counts as downloaded if either lookup finds the channel.
	 */
	boolean isStructureDownloaded() {
		Channel localChannel = Configuration.getHardcodedChannelFromId(channel.id);
		if (localChannel == null) 
			localChannel = new Select().from(Channel.class).where("remote_id = ?", channel.id).executeSingle();
		return localChannel != null;				
	}		
	/**
	 * Guards against opening the camera twice, because more than one completion broadcast can call
	 * takePictureButtonClicked.
	 */
	boolean alreadyCalled = false;
	public void takePictureButtonClicked() {
		if (!isStructureDownloaded()) {
			Toast.makeText(getActivity(), getString(R.string.at813), Toast.LENGTH_SHORT).show();
		} else { 
			// If the fragment is not resumed, nothing is launched and alreadyCalled stays false,
			// so a later completion broadcast can still open the camera.
			if (!alreadyCalled && isResumed()) {
				alreadyCalled = true;
			    Intent intent = new Intent(getActivity(), CameraActivity.class);
		        intent.putExtra("channel_id", channel.id);
		        startActivityForResult(intent, 16384);
		        
		        // Pops this fragment off the back stack right after launching the camera; the
		        // transaction it commits carries no operations.
		        FragmentManager fm = getFragmentManager();
		        FragmentTransaction ft = fm.beginTransaction();
		        fm.popBackStack();
		        
		        ft.commit();
			
		        // Records which channel the camera was opened for and that it was opened from this
		        // screen.
		        Map<String, String> data = new HashMap<String, String>();
		        data.put("source", "channel_home");
		        data.put("channel", channel.name);
		    
		        Analytics.track("Show Camera", data);
			}
		}
    
 
	}
	
	public void galleryButtonClicked() {
		
	}
	
}
