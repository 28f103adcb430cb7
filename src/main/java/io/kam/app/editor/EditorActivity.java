package io.kam.app.editor;

import android.support.v4.app.FragmentActivity;

/**
 * Hosts EditorFragment.
 */
public class EditorActivity extends FragmentActivity {
}
