package org.renralor.android.rigiradio.activities;

import android.app.Activity;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.renralor.android.rigiradio.R;

/**
 * A screen with an optional header strip (hll) over numbered contents, of which one is shown at a
 * time. Every content stays in the view tree; a hidden one is only invisible, so it keeps its size.
 */
public class TabbedActivityBase extends Activity {

	/**
	 * The id of the view that stands for this screen in the menus.
	 */
	protected int currentViewId;

	private LinearLayout header;
	private ViewGroup contents;
	private boolean hasHeader = false;
	private SparseArray<View> contentViews = new SparseArray<View>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabbed_base);
		header = findViewById(R.id.hll);
		contents = findViewById(R.id.tab_contents);
		header.setVisibility(View.GONE);
	}

	/**
	 * Adds the layout as content n. The first content added is the one shown.
	 */
	protected void setContent(int layoutId, int n) {
		View view = getLayoutInflater().inflate(layoutId, contents, false);
		view.setVisibility(contentViews.size() == 0 ? View.VISIBLE : View.INVISIBLE);
		contents.addView(view);
		contentViews.put(n, view);
	}

	protected void changeContent(int n) {
		for (int i = 0; i < contentViews.size(); i++) {
			contentViews.valueAt(i).setVisibility(contentViews.keyAt(i) == n ? View.VISIBLE : View.INVISIBLE);
		}
	}

	protected void setCurrent(int viewId) {
		currentViewId = viewId;
	}

	protected void setHeaderContent(boolean header) {
		hasHeader = header;
		this.header.setVisibility(header ? View.VISIBLE : View.GONE);
	}

	protected void hideHeader(boolean hide) {
		header.setVisibility(hasHeader && !hide ? View.VISIBLE : View.GONE);
	}
}
