/*
 * Shows one banner image in an untitled dialog. A tap on a deep-link banner goes to the delegate;
 * any other tap opens the banner's url in another app and closes. banner is written to the
 * instance state, while delegate lives only in its field.
 */
package io.kam.app.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.amctv.gameofarms.armyourself.R;

import io.kam.app.model.Banner;
import io.kam.app.util.FadeInNetworkImageView;

/**
 * Shows a promo banner once.
 */
public class PromoDialogFragment extends DialogFragment {

	public interface PromoDialogFragmentDelegate {
		public void promoIsDeeplink(PromoDialogFragment fragment, Banner banner);
	}

	/**
	 * onCreateView reads banner_url, so this must be set before the view is built.
	 */
	public Banner banner;
	public PromoDialogFragmentDelegate delegate;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set in onCreate, before the dialog is created, so the no-title style takes effect.
		setStyle(STYLE_NO_TITLE, 0);
		if (savedInstanceState != null)
			banner = (Banner) savedInstanceState.getSerializable("banner");
	}

	/**
	 * A tap on a deep-link banner goes to the delegate, which dismisses; any other banner opens
	 * its url.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.kamio_promo_layout, container, false);
		FadeInNetworkImageView image = (FadeInNetworkImageView) v.findViewById(R.id.promo_image);
		image.setImageUrl(banner.banner_url, MainActivity.getImageLoader());
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (banner.is_deeplink) {
					delegate.promoIsDeeplink(PromoDialogFragment.this, banner);
				} else {
					// ACTION_VIEW with the parsed url lets the system pick the app that handles
					// it, such as a browser for an http url.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(banner.url)));
					dismiss();
				}
			}
		});
		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("banner", banner);
	}
}
