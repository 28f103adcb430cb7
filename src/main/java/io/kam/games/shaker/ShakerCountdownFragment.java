package io.kam.games.shaker;

import android.support.v4.app.Fragment;

/**
 * Counts down, then counts the player's shakes.
 */
public class ShakerCountdownFragment extends Fragment {
}
