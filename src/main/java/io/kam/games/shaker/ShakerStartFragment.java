/*
 * Shows the shaker game's start screen and gives its button and two labels one bundled font.
 * Pressing the button swaps this screen for a ShakerCountdownFragment in the activity's content
 * frame.
 */
package io.kam.games.shaker;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.amctv.gameofarms.armyourself.R;

public class ShakerStartFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View returnView = inflater.inflate(R.layout.goa_game_start, container, false);

        // One Typeface instance is loaded per view creation and shared by the button and both text
        // views below.
        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/AachenStd-Bold.otf");

        Button startButton = (Button) returnView.findViewById(R.id.start_button);
        startButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                ShakerCountdownFragment fragment = new ShakerCountdownFragment();
                showFragment(fragment);
            }
        });

        startButton.setTypeface(tf);

        TextView testText = (TextView) returnView.findViewById(R.id.game_start_test_text);
        testText.setTypeface(tf);

        TextView shakeText = (TextView) returnView.findViewById(R.id.game_start_shake_text);
        shakeText.setTypeface(tf);

        return returnView;
    }

    private void showFragment(Fragment fragment) {

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // replace removes the fragment now in content_frame, this one included. No addToBackStack
        // call is made, so Back does not return to this start screen.
        fragmentTransaction.replace(R.id.content_frame, fragment);
        // commit only schedules the swap for a later main-thread pass. Committing after the
        // activity has saved its state throws an IllegalStateException.
        fragmentTransaction.commit();
    }

}
