/*
 * Builds a dialog listing channel names from Configuration.getRemoteChannels, bundled channel
 * first. The tapped channel goes as a Channel to the listener set through setOnKamClickedListener.
 * channelFor does the same conversion for callers that already hold a RemoteChannel.
 */
package io.kam.app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.amctv.gameofarms.armyourself.R;

import io.kam.app.model.Channel;
import io.kam.app.model.RemoteChannel;
import io.kam.app.util.Configuration;

import java.util.ArrayList;

/**
 * Lists the channels to shoot with; a pick is handed to the listener.
 */
public class KamListDialogFragment extends DialogFragment {

	public interface OnKamClickedListener {
		public void OnKamClicked(Channel channel);
	}

	/**
	 * onClick calls this for each pick, so the caller sets it before showing the dialog.
	 */
	OnKamClickedListener listener;

	public void setOnKamClickedListener(OnKamClickedListener listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final ArrayList<RemoteChannel> channels = Configuration.getRemoteChannels(getActivity());
		String[] names = new String[channels.size()];
		// names[i] matches channels.get(i), so the dialog's which index selects the same channel.
		for (int i = 0; i < names.length; i++)
			names[i] = channels.get(i).name;
		return new AlertDialog.Builder(getActivity()).setTitle(R.string.pick_channel)
				.setItems(names, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.OnKamClicked(channelFor(channels.get(which)));
						dismiss();
					}
				}).create();
	}

	/**
	 * The bundled channel comes from Configuration, any other is built from its remote form.
	 */
	static Channel channelFor(RemoteChannel channel) {
		if (channel.is_hardcoded)
			return Configuration.getHardcodedChannelFromId(channel.id);
		return Channel.fromRemoteChannel(channel);
	}
}
