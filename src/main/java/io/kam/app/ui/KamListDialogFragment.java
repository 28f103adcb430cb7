package io.kam.app.ui;

import android.support.v4.app.DialogFragment;

import io.kam.app.model.Channel;

/**
 * Lists the channels to shoot with; a pick is handed to the listener.
 */
public class KamListDialogFragment extends DialogFragment {

	public interface OnKamClickedListener {
		public void OnKamClicked(Channel channel);
	}

	OnKamClickedListener listener;

	public void setOnKamClickedListener(OnKamClickedListener listener) {
		this.listener = listener;
	}
}
