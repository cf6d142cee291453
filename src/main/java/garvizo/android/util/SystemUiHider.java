/*
 * Turns the constructor's flags into two system UI visibility masks, one for the shown state and
 * one for the hidden state, and sets them on the anchor view. hide and show also hide and show the
 * action bar when the activity has one.
 */
package garvizo.android.util;

import android.app.ActionBar;
import android.app.Activity;
import android.view.View;

/**
 * Hides and shows the system UI, and the action bar where there is one, through the anchor view.
 */
public class SystemUiHider {

	/** Hides the status bar. */
	public static final int FLAG_FULLSCREEN = 0x2;

	/** Hides the status bar and the navigation bar. */
	public static final int FLAG_HIDE_NAVIGATION = FLAG_FULLSCREEN | 0x4;

	private final Activity activity;
	private final View anchorView;
	private int shownFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
	private int hiddenFlags = View.SYSTEM_UI_FLAG_LOW_PROFILE;

	private SystemUiHider(Activity activity, View anchorView, int flags) {
		this.activity = activity;
		this.anchorView = anchorView;

		// Example: FLAG_HIDE_NAVIGATION (0x6) passes both tests below. 0x4 alone passes neither,
		// because the second test needs both of its bits.
		if ((flags & FLAG_FULLSCREEN) != 0) {
			shownFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
			hiddenFlags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
		}
		if ((flags & FLAG_HIDE_NAVIGATION) == FLAG_HIDE_NAVIGATION) {
			shownFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
			hiddenFlags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		}
		// The hidden mask also carries the shown layout flags, so the content keeps the same
		// layout when the bars go.
		hiddenFlags |= shownFlags;
	}

	public static SystemUiHider getInstance(Activity activity, View anchorView, int flags) {
		return new SystemUiHider(activity, anchorView, flags);
	}

	public void setup() {
		anchorView.setSystemUiVisibility(shownFlags);
	}

	public void hide() {
		anchorView.setSystemUiVisibility(hiddenFlags);
		ActionBar actionBar = activity.getActionBar();
		if (actionBar != null) actionBar.hide();
	}

	public void show() {
		anchorView.setSystemUiVisibility(shownFlags);
		ActionBar actionBar = activity.getActionBar();
		if (actionBar != null) actionBar.show();
	}
}
