package io.kam.app.editor;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.amctv.gameofarms.armyourself.R;

/**
 * Hosts EditorFragment in content_frame, handing it the extras CameraActivity puts: channel_id and,
 * after the game, badge, is_private and from_game. ShareFragment later takes its place and ends
 * this activity with RESULT_OK once the photo is shared.
 */
public class EditorActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kamio_editor_activity_layout);

		if (savedInstanceState == null) {
			// The fields must be set before the fragment's onCreate reads them.
			Bundle extras = getIntent().getExtras();
			EditorFragment fragment = new EditorFragment();
			fragment.channel_id = extras.getInt("channel_id");
			fragment.badge = extras.getString("badge");
			fragment.badge_is_private = extras.getBoolean("is_private");
			fragment.from_game = extras.getBoolean("from_game");
			getSupportFragmentManager().beginTransaction()
					.add(R.id.content_frame, fragment).commit();
		}
	}
}
