package io.kam.app.ui;

import android.graphics.Bitmap;
import android.support.v4.app.Fragment;

import io.kam.app.model.Template;

/**
 * Shows the composed photo and shares it.
 */
public class ShareFragment extends Fragment {

	public Template template;
	public String asset_list;
	public Bitmap bitmap;
}
