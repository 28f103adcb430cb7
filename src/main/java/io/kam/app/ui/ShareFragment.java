/*
 * Displays the composed bitmap. When the share button is pressed, it saves the bitmap through
 * CameraActivity.savePhoto and records it as a Photo row that the gallery's own-photos page lists.
 * It then offers the file to the share chooser and finishes the editor activity. template,
 * asset_list and bitmap are public fields set before the view is built, and none of them is saved
 * in the instance state.
 */
package io.kam.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.amctv.gameofarms.armyourself.R;

import io.kam.app.camera.CameraActivity;
import io.kam.app.model.Photo;
import io.kam.app.model.Template;

import java.io.File;
import java.util.Locale;

/**
 * Shows the composed photo and shares it: the photo is saved, kept as a Photo row for the
 * gallery and offered to Android's share sheet, then the editor ends with RESULT_OK.
 */
public class ShareFragment extends Fragment {

	public Template template;
	/**
	 * Stored unchanged as the photo's used_assets_list.
	 */
	public String asset_list;
	public Bitmap bitmap;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.kamio_share_layout, container, false);
		((ImageView) v.findViewById(R.id.share_image)).setImageBitmap(bitmap);
		v.findViewById(R.id.share_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				share();
			}
		});
		return v;
	}

	private void share() {
		File file = CameraActivity.savePhoto(getActivity(), bitmap);
		// Without a saved file, nothing is recorded or shared and the screen stays open.
		if (file == null) {
			Toast.makeText(getActivity(), getString(R.string.share_failed), Toast.LENGTH_LONG).show();
			return;
		}

		Photo photo = new Photo();
		photo.objectId = CameraActivity.photoId();
		// Whole seconds as text, so 1234567 ms becomes "1234".
		photo.timestamp = String.valueOf(System.currentTimeMillis() / 1000);
		// Only the template's id is kept, so template must be set by the time the user shares.
		photo.template_id = template.id;
		photo.used_assets_list = asset_list;
		photo.local_photo_path = file.getAbsolutePath();
		photo.country = Locale.getDefault().getCountry();
		photo.language = Locale.getDefault().getLanguage();
		// The row is saved before sharing, so it exists even if the chooser is cancelled.
		photo.save();

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/jpeg");
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		// The chooser is started before finish, so it opens over the closing editor.
		startActivity(Intent.createChooser(intent, getString(R.string.share)));

		// The camera closes too when the editor returns RESULT_OK.
		getActivity().setResult(Activity.RESULT_OK, new Intent());
		getActivity().finish();
	}
}
