// Stand-in for the HListView library (it.sephiroth), which no registry serves: a horizontally
// scrolling row of an adapter's views, rebuilt when the adapter's data changes.
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

public class HListView extends AdapterView<ListAdapter> {

	private final LinearLayout row;
	private ListAdapter adapter;
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			fill();
		}
	};

	public HListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		HorizontalScrollView scroll = new HorizontalScrollView(context);
		row = new LinearLayout(context);
		scroll.addView(row);
		addView(scroll);
	}

	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) this.adapter.unregisterDataSetObserver(observer);
		this.adapter = adapter;
		adapter.registerDataSetObserver(observer);
		fill();
	}

	private void fill() {
		row.removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			final int position = i;
			// Builds every item view at once and passes getView no recycled view, unlike the
			// library's HListView, which recycles views as ListView does.
			View v = adapter.getView(i, null, row);
			v.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					if (onItemClickListener != null)
						onItemClickListener.onItemClick(HListView.this, view, position, adapter.getItemId(position));
				}
			});
			row.addView(v);
		}
	}
}
