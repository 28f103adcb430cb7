package io.kam.app.ui;

import android.support.v4.app.DialogFragment;

import io.kam.app.model.Banner;

/**
 * Shows a promo banner once.
 */
public class PromoDialogFragment extends DialogFragment {

	public interface PromoDialogFragmentDelegate {
		public void promoIsDeeplink(PromoDialogFragment fragment, Banner banner);
	}

	public Banner banner;
	public PromoDialogFragmentDelegate delegate;
}
