// Stand-in for ActionBar-PullToRefresh (uk.co.senab), which no registry serves: one per activity; a
// pull down of at least 64dp at the top of the refreshable view starts a refresh.
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import java.util.WeakHashMap;

public class PullToRefreshAttacher {

	public interface OnRefreshListener {
		void onRefreshStarted(View view);
	}

	private static final WeakHashMap<Activity, PullToRefreshAttacher> attachers = new WeakHashMap<Activity, PullToRefreshAttacher>();
	private final float threshold;
	private boolean refreshing;

	private PullToRefreshAttacher(Activity activity) {
		threshold = 64 * activity.getResources().getDisplayMetrics().density;
	}

	public static PullToRefreshAttacher get(Activity activity) {
		PullToRefreshAttacher attacher = attachers.get(activity);
		if (attacher == null) attachers.put(activity, attacher = new PullToRefreshAttacher(activity));
		return attacher;
	}

	public void setRefreshableView(final View view, final OnRefreshListener listener) {
		view.setOnTouchListener(new View.OnTouchListener() {
			private float startY = Float.NaN;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getActionMasked();
				if (action == MotionEvent.ACTION_DOWN)
					startY = view.canScrollVertically(-1) ? Float.NaN : event.getY();
				else if ((action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP)
						&& event.getY() - startY >= threshold && !refreshing && !view.canScrollVertically(-1)) {
					startY = Float.NaN;
					setRefreshing(true);
					listener.onRefreshStarted(view);
				}
				return false;
			}
		});
	}

	/**
	 * This stub only records the flag and shows no header or progress bar, unlike the library,
	 * whose attacher shows its refresh header in the action bar while refreshing.
	 */
	public void setRefreshing(boolean refreshing) {
		this.refreshing = refreshing;
	}

	public void setRefreshComplete() {
		setRefreshing(false);
	}

	public boolean isRefreshing() {
		return refreshing;
	}
}
