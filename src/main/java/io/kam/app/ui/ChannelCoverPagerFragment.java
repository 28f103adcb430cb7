/*
 * Shows the remote channel list as a swipeable pager of cover pages, with back and forward arrows,
 * banner images chosen for the device locale, and a promo dialog shown at most once. onCreate
 * picks the starting channel list, either from stored configuration or, in preview mode, from
 * saved state; it also builds the adapter and reads the screen metrics, and onCreateView depends
 * on both. onCreateView then starts the inner adapter's network refresh. When a response arrives
 * it replaces the shared channels list, and the adapter's page count, pages and arrow visibility
 * are all read from that list. Choosing a channel, from the list dialog or from a promo deep link,
 * either opens the camera or moves to the channel home screen.
 */
package io.kam.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.activeandroid.query.Select;
import com.amctv.gameofarms.armyourself.R;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.kam.app.camera.CameraActivity;
import io.kam.app.model.Banner;
import io.kam.app.model.Channel;
import io.kam.app.model.RemoteChannel;
import io.kam.app.util.Analytics;
import io.kam.app.util.AuthenticationTask;
import io.kam.app.util.Configuration;
import io.kam.app.util.FadeInNetworkImageView;
import io.kam.app.util.UserDefaults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

/**
 * Camera tab bar actions are passed on to the current cover page, and both list-dialog clicks and
 * promo deep links end in OnKamClicked.
 */
public class ChannelCoverPagerFragment extends Fragment implements CameraTabBarFragmentInterface, KamListDialogFragment.OnKamClickedListener,
        PromoDialogFragment.PromoDialogFragmentDelegate {

    private static final String TAG = "COVER_PAGER";
    ChannelCoverPagerAdapter adapter;
    ViewPager viewPager;
    ImageButton arrowBack;
    ImageButton forwardButton;
    /**
     * Backs the adapter and is replaced as a whole by each refresh rather than changed in place;
     * after onCreate it is never null.
     */
    ArrayList<RemoteChannel> channels = new ArrayList<RemoteChannel>();
    /**
     * When true, the list comes from saved state or the preview request instead of stored
     * configuration, and the refresh request asks for preview data if the user is authenticated.
     */
    public boolean preview_mode = false;
    boolean isFirstLoad = true;
    /**
     * Kept in the saved state, so the promo is not shown again when the fragment is recreated.
     */
    boolean hasDisplayedPromo = false;
    FadeInNetworkImageView tuneInMessage;
    FadeInNetworkImageView splashLogo;
    /**
     * Filled in onCreate and read by loadBanners to scale the banner sizes.
     */
    DisplayMetrics outMetrics;
    /**
     * Borrowed from the activity in onCreateView; the spinner starts there and is stopped by both
     * the success and the error callback.
     */
    PullToRefreshAttacher pullToRefreshHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            preview_mode = savedInstanceState.getBoolean("preview_mode");
            isFirstLoad = savedInstanceState.getBoolean("isFirstLoad");
            hasDisplayedPromo = savedInstanceState.getBoolean("hasDisplayedPromo");
            // Unchecked cast; the list is written by onSaveInstanceState under the same key.
            channels = (ArrayList<RemoteChannel>) savedInstanceState.getSerializable("channels");
        }

        // Outside preview mode the stored configuration always wins, so a restored list is
        // replaced here.
        if (!preview_mode) {
            channels = Configuration.getRemoteChannels(getActivity());
        }

        // Configuration may return null; a non-null list keeps getCount and onPageSelected working
        // before any response.
        if (channels == null) {
            channels = new ArrayList<RemoteChannel>();
        }

        // The child fragment manager keeps the cover pages nested inside this fragment.
        adapter = new ChannelCoverPagerAdapter(getChildFragmentManager());

        // The metrics are read here because loadBanners runs in onCreateView and needs outMetrics.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        outMetrics = new DisplayMetrics();

        display.getMetrics(outMetrics);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putBoolean("preview_mode", preview_mode);
        bundle.putBoolean("isFirstLoad", isFirstLoad);
        bundle.putBoolean("hasDisplayedPromo", hasDisplayedPromo);
        // The whole list is stored so that a preview-mode fragment can be restored without waiting
        // for a new request.
        bundle.putSerializable("channels", channels);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.kamio_channel_cover_pager_layout, container, false);
        viewPager = (ViewPager) v.findViewById(R.id.channelCoverViewPager);
        viewPager.setAdapter(adapter);
        // The adapter also listens for page changes, so its onPageSelected updates the arrows on
        // every swipe.
        viewPager.setOnPageChangeListener(adapter);
        arrowBack = (ImageButton) v.findViewById(R.id.arrow_back);
        arrowBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
            }
        });

        forwardButton = (ImageButton) v.findViewById(R.id.arrow_forward);
        forwardButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
            }
        });

        tuneInMessage = (FadeInNetworkImageView)v.findViewById(R.id.tune_in_message);
        splashLogo = (FadeInNetworkImageView) v.findViewById((R.id.splash_logo));
        // Must run after tuneInMessage and splashLogo are found, since it sizes them and sets
        // their images.
        loadBanners();
        getActivity().invalidateOptionsMenu();

        // Assumes the hosting activity is MainActivity, which supplies the title, the
        // pull-to-refresh helper and the request queue.
        MainActivity mainActivity =  (MainActivity)getActivity();
        mainActivity.setActionBarTitle("Arm Yourself");
        pullToRefreshHelper = mainActivity.getPullToRefreshHelper();
        pullToRefreshHelper.setRefreshing(true);
        // Does nothing if a request is already in flight; that request's callback will stop the
        // spinner started above.
        adapter.update();



        // ViewPager does not report its first page as selected, so each new view sets its
        // arrows here.
        adapter.onPageSelected(0);
        isFirstLoad = false;
        return v;
    }

    @Override
    public void onDestroy() {
        // A channel list arriving after this would be saved without an activity.
        MainActivity.getRequestQueue().cancelAll(this);
        super.onDestroy();
    }

    private void loadBanners() {

        // Banner sizes are given for a 320-pixel-wide layout and scaled to the real width. For
        // example, on a 720-pixel screen dpAdjust is 2.25, the tune-in image becomes 546 by 112
        // and the logo 218 by 112, since the casts truncate.
        float dpAdjust = outMetrics.widthPixels / 320.0f;
        LinearLayout.LayoutParams tuneInParams = new LinearLayout.LayoutParams((int)(243.0f*dpAdjust), (int)(50.0f*dpAdjust));
        tuneInMessage.setLayoutParams(tuneInParams);

        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams((int)(97.0f*dpAdjust), (int)(50.0f*dpAdjust));
        splashLogo.setLayoutParams(logoParams);

        final UserDefaults user = UserDefaults.getSharedUserDefaults();
        Locale current = Locale.getDefault();
        // Banners are stored under a key built from country and language; when nothing is stored,
        // both images stay unset.
        List<Banner> banners =  (List<Banner>)user.load(getActivity(), Configuration.kLocalizedBanners(current.getCountry(), current.getLanguage()));
        if(banners != null) {
            for (Banner banner : banners) {
                // Position 5 feeds the logo and position 1 the tune-in image; if several banners
                // share a position, the last one in the list is the one shown.
                if (banner.position == 5) {
                    splashLogo.setImageUrl(banner.banner_url, MainActivity.getImageLoader());
                } else if (banner.position == 1) {
                    tuneInMessage.setImageUrl(banner.banner_url, MainActivity.getImageLoader());
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().invalidateOptionsMenu();

        // Only the first banner with position 10 becomes the promo; the break stops at that match.
        if (!hasDisplayedPromo) {
            Locale current = Locale.getDefault();
            UserDefaults user = UserDefaults.getSharedUserDefaults();
            List<Banner> banners = (List<Banner>) user.load(getActivity(), Configuration.kLocalizedBanners(current.getCountry(), current.getLanguage()));
            if (banners != null) {
                for(Banner b : banners){
                    if(b.position == 10){
                        Log.i(TAG, "PROMO: " + b.toString());
                        showPromo(b);
                        hasDisplayedPromo = true;
                        break;
                    }
                }
            }
        } else {
            Log.i(TAG, "PROMO DISPLAYED");
        }


    }

    /**
     * Any dialog already tagged "dialog" is removed in the same transaction. The back stack entry
     * lets the back key dismiss the promo, and setting the delegate routes deep links back to
     * promoIsDeeplink.
     */
    private void showPromo(Banner banner) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        PromoDialogFragment newFragment = new PromoDialogFragment();
        newFragment.banner = banner;
        newFragment.delegate = this;
        newFragment.show(ft, "dialog");
    }

    @Override
    public void takePictureButtonClicked() {
        CameraTabBarFragmentInterface cameraTabBarFragment = getCameraTabBarFragment();
        if (cameraTabBarFragment != null)
            cameraTabBarFragment.takePictureButtonClicked();
    }

    /**
     * Returns null when there is no adapter or when the current page does not implement the
     * interface; takePictureButtonClicked ignores the null.
     */
    protected CameraTabBarFragmentInterface getCameraTabBarFragment() {
        if (adapter != null) {
            Fragment currentItem = adapter.getCurrentItem();
            if (currentItem != null && currentItem instanceof CameraTabBarFragmentInterface) {
                return (CameraTabBarFragmentInterface) currentItem;
            }
        }
        return null;
    }

    @Override
    public void OnKamClicked(Channel channel) {
        if (channel != null) {

            Channel localChannel;

            // Hardcoded channels are used as given; other channels are looked up in the local
            // database by their remote id.
            if (channel.is_hardcoded) {
                localChannel = channel;
            } else {
                localChannel = new Select().from(Channel.class)
                        .where("remote_id = ?", channel.id)
                        .executeSingle();
            }

            // A missing local copy, or an older one, leads to the channel home screen. For
            // example, local_version 2 against version 3 goes there, while equal versions open the
            // camera.
            if (localChannel == null || localChannel.local_version < channel.version) {
                downloadChannel(channel);
            } else {

                Intent intent = new Intent(getActivity(), CameraActivity.class);
                intent.putExtra("channel_id", channel.id);
                startActivityForResult(intent, 16384);
                // Each camera launch from this screen is tracked with the source fixed to "home".
                Map<String, String> data = new HashMap<String, String>();
                data.put("source", "home");
                data.put("channel", channel.name);
                Analytics.track("Show Camera", data);
            }
        }
    }

    /**
     * Replaces the main content frame with a ChannelHomeFragment that is given the channel and its
     * name; the back stack entry lets back return to the pager.
     */
    public void downloadChannel(Channel channel) {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.addToBackStack(null);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ChannelHomeFragment fragment = new ChannelHomeFragment();
        fragment.channel = channel;
        fragment.title = channel.name;
        transaction.replace(R.id.content_frame, fragment);
        transaction.commit();
    }

    @Override
    public void galleryButtonClicked() {
        Log.i(TAG, "GALLERY");
    }

    @Override
    public void promoIsDeeplink(PromoDialogFragment fragment, Banner banner) {
        String url = banner.url;
        // The channel id is the text after the first "channel/". For ".../channel/42" the split
        // gives two parts and the id is 42. A URL without "channel/" gives one part, and after the
        // dismiss nothing else happens.
        String[] fragments = url.split("channel/");
        fragment.dismiss();
        if (fragments != null && fragments.length > 1) {
            int channel_id = Integer.parseInt(fragments[1]);
            // The id is matched against stored configuration, not the in-memory list, and a match
            // follows the same path as a click in the list.
            List<RemoteChannel> remoteChannels = Configuration.getRemoteChannels(getActivity().getBaseContext());
            for (RemoteChannel rchannel : remoteChannels) {
                if (rchannel.id == channel_id) {
                    Channel channel = Channel.fromRemoteChannel(rchannel);
                    this.OnKamClicked(channel);
                    break;
                }
            }
        }
    }

    //INNER CLASS ADAPTER
    private class ChannelCoverPagerAdapter extends FragmentStatePagerWithCurrentAdapter {

        /**
         * Pages are built from the outer fragment's channels list, so they always reflect its
         * current contents.
         */
        public ChannelCoverPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItemAtIndex(int position) {
            // A new cover fragment is made per page and given its channel, the full list and its
            // own index.
            ChannelCoverFragment channelCoverFragment = new ChannelCoverFragment();
            RemoteChannel channel = channels.get(position);
            channelCoverFragment.channel = channel;
            channelCoverFragment.channels = channels;
            channelCoverFragment.position = position;
            return channelCoverFragment;
        }

        @Override
        public int getCount() {
            // Because the count follows the outer list, replacing channels and calling
            // notifyDataSetChanged changes the number of pages.
            return channels.size();
        }

        @Override
        public void onPageSelected(int position){
            super.onPageSelected(position);
            // Position 0 hides the back arrow and the last position hides the forward arrow. With
            // an empty list, size minus one is -1, so page 0 hides both arrows.
            if(position <= 0){
                arrowBack.setVisibility(View.GONE);
            }else{
                arrowBack.setVisibility(View.VISIBLE);
            }

            if(position >= channels.size() - 1){
                forwardButton.setVisibility(View.GONE);
            }else{
                forwardButton.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Non-null while a request is in flight; both callbacks clear it so that the next update
         * can send a new one.
         */
        JsonObjectRequest jsonObjReq;

        public void update() {
            if (jsonObjReq == null) {
                Locale current = Locale.getDefault();

                String url = "https://channels-service.example/api/channels.json?apptoken=YOUR_APP_TOKEN";
                url += "&country=" + current.getCountry();
                url += "&language=" + current.getLanguage();

                // Preview parameters are added only when the user is authenticated and preview
                // mode is on.
                if (AuthenticationTask.isAuthenticated() && preview_mode) {
                    url += "&mode=preview";
                    url += "&author_facebook_id=" + AuthenticationTask.facebookUserId;
                }

                jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                    url, null,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                Gson gson = new Gson();

                                ArrayList<RemoteChannel> rchannels = gson.fromJson(
                                        response.getJSONArray("channels").toString(),
                                        new TypeToken<ArrayList<RemoteChannel>>() {}.getType()
                                );

                                // A preview list is kept only in memory. Otherwise it is saved
                                // under "channels" and read back through Configuration, so the
                                // pager shows what stored configuration returns.
                                if (preview_mode) {
                                    channels = rchannels;
                                } else {
                                    UserDefaults.getSharedUserDefaults()
                                            .save(getActivity(), rchannels, "channels");
                                    channels = Configuration.getRemoteChannels(getActivity());
                                }

                                if (channels == null) {
                                    channels = new ArrayList<RemoteChannel>();
                                }
                                notifyDataSetChanged();
                                // The page count may have changed, so the arrows are recomputed
                                // for the page now showing.
                                onPageSelected(viewPager.getCurrentItem());
                            } catch (JSONException e) {
                                // Malformed JSON leaves the old list in place, but the request is
                                // still cleared and the spinner stopped below.
                                e.printStackTrace();
                            }
                            jsonObjReq = null;
                            pullToRefreshHelper.setRefreshComplete();
                        }
                    },
                    new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            jsonObjReq = null;
                            pullToRefreshHelper.setRefreshComplete();
                        }
                    }
                );

                // Tagging the request with the fragment lets onDestroy cancel it with
                // cancelAll(this).
                jsonObjReq.setTag(ChannelCoverPagerFragment.this);
                MainActivity.getRequestQueue().add(jsonObjReq);
            }
        }
    }

}
