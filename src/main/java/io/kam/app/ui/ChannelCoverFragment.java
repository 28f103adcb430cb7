/*
 * Shows one channel's cover image, name and description in custom fonts, and offers two actions:
 * tapping the cover opens the gallery pager at this channel's page, and the camera button opens
 * either the camera or the download screen. The creator must set position, channel and channels
 * before the view is built, because onCreateView reads channel without checking it; all three are
 * saved and restored across recreation. Fragment transactions go through the parent fragment's
 * manager, so this fragment has to live as a child of another fragment.
 */
package io.kam.app.ui;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.amctv.gameofarms.armyourself.R;

import io.kam.app.camera.CameraActivity;
import io.kam.app.model.Channel;
import io.kam.app.model.RemoteChannel;
import io.kam.app.util.Analytics;
import io.kam.app.util.Configuration;
import io.kam.app.util.FadeInNetworkImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ChannelCoverFragment extends Fragment
		implements
			CameraTabBarFragmentInterface {
	/**
	 * Index of channel within channels, used to compute the pager page to open.
	 */
	int position;
	RemoteChannel channel;
	ArrayList<RemoteChannel> channels;
	ImageButton takePictureButton;

	Typeface nameTypeFace;
	Typeface descriptionTypeFace;
	FadeInNetworkImageView channelCover;
	TextView channelName;
	TextView channelDescription;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			this.position = savedInstanceState.getInt("position");
			this.channel = (RemoteChannel) savedInstanceState
					.getSerializable("channel");
			this.channels = (ArrayList<RemoteChannel>) savedInstanceState
					.getSerializable("channels");
		}

		// Both typefaces are loaded from assets on each onCreate and applied once the view exists.
		nameTypeFace = Typeface.createFromAsset(getActivity().getBaseContext()
				.getAssets(), "fonts/Oswald-Bold.ttf");
		descriptionTypeFace = Typeface.createFromAsset(getActivity()
				.getBaseContext().getAssets(),
				"fonts/ArchivoNarrow-Regular.ttf");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.kamio_channel_cover_layout,
				container, false);

		this.channelCover = (FadeInNetworkImageView) v
				.findViewById(R.id.channel_cover);
		this.channelName = (TextView) v.findViewById(R.id.channel_name);
		this.channelDescription = (TextView) v
				.findViewById(R.id.channel_description);

		if (channel.is_hardcoded) {
			String s = "file://channel_" + channel.id;
			this.channelCover.setImageUrl(s,
					MainActivity.getImageLoader());
			this.channelCover.setImageResource(channel.harcoded_cover_hd);
		} else {
			// The full-size cover is preferred; an empty or null value falls back to the smaller
			// cover_hd.
			String url = channel.full_cover_hd;
			if (url == null || url.length() == 0)
				url = channel.cover_hd;
			this.channelCover.setImageUrl("",
					MainActivity.getImageLoader());
			this.channelCover.setImageUrl(url,
					MainActivity.getImageLoader());
		}

		this.channelName.setText(channel.name);
		this.channelName.setTypeface(nameTypeFace);
		this.channelDescription.setText(channel.description);
		this.channelDescription.setTypeface(descriptionTypeFace);
		this.channelCover.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The parent's manager is used so the pager replaces the host-level content frame
				// rather than something inside the parent fragment.
				FragmentManager fragmentManager = getParentFragment()
						.getFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager
						.beginTransaction();
				fragmentTransaction.addToBackStack(null);
				fragmentTransaction
						.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				GalleryStreamPagerFragment fragment = new GalleryStreamPagerFragment();
				fragment.channels = channels;
				// Uses the same offset as the category list, so both entry points open the same
				// page for a given channel.
				fragment.initialPosition = position
						+ GalleryStreamPagerFragment.otherGalleries();
				fragmentTransaction.replace(R.id.content_frame, fragment);
				fragmentTransaction.commit();

				Map<String, String> params = new HashMap<String, String>();
				params.put("name", channel.name);
				Analytics.track("Channel Clicked", params);
			}
		});

		takePictureButton = (ImageButton) v.findViewById(R.id.take_picture);
		takePictureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button delegates to the interface method so it behaves the same as the tab
				// bar's camera action.
				takePictureButtonClicked();
			}
		});

		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("position", this.position);
		outState.putSerializable("channel", this.channel);
		outState.putSerializable("channels", this.channels);
	}

	public void downloadChannel(Channel channel) {
		FragmentManager fragmentManager = getParentFragment()
				.getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction
				.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ChannelHomeFragment fragment = new ChannelHomeFragment();
		fragment.channel = channel;
		fragment.title = channel.name;
		fragmentTransaction.replace(R.id.content_frame, fragment);
		fragmentTransaction.commit();
	}

	@Override
	public void takePictureButtonClicked() {
		Channel ch;
		// Bundled channels come from Configuration by id, and others from the local database row
		// with a matching remote_id.
		if (channel.is_hardcoded) {
			ch = Configuration.getHardcodedChannelFromId(channel.id);
		} else {
			ch = new Select().from(Channel.class)
					.where("remote_id = ?", channel.id).executeSingle();
		}

		// A missing or outdated local copy sends the user to the download screen with a Channel
		// converted from the remote one.
		if (ch == null || ch.local_version < channel.version) {
			downloadChannel(Channel.fromRemoteChannel(channel));
		} else {
			Intent intent = new Intent(getActivity(), CameraActivity.class);
			intent.putExtra("channel_id", channel.id);
			startActivityForResult(intent, 16384);

			Map<String, String> params = new HashMap<String, String>();
			// The "gallery" source separates these camera opens from the "home" ones sent by the
			// category list.
			params.put("source", "gallery");
			params.put("channel", channel.name);
			Analytics.track("Show Camera", params);
		}
	}

	@Override
	public void galleryButtonClicked() {
	}
}
