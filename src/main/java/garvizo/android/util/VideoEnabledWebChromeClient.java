/*
 * Moves a page's video into and out of fullscreen. onShowCustomView keeps the video's view and the
 * platform callback, hides the page layout, and fills the video layout with the video.
 * onHideCustomView undoes each step and then tells the platform callback. An optional toggle
 * callback hears each switch, so the host can change its window and system UI to match.
 */
package garvizo.android.util;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

/**
 * Plays a page's video fullscreen: while it does, the video's view stands in the video layout
 * and the non-video layout is hidden.
 */
public class VideoEnabledWebChromeClient extends WebChromeClient {

	public interface ToggledFullscreenCallback {
		public void toggledFullscreen(boolean fullscreen);
	}

	private final View nonVideoLayout;
	private final ViewGroup videoLayout;
	private View videoView;
	private CustomViewCallback videoViewCallback;
	private ToggledFullscreenCallback toggledFullscreenCallback;

	public VideoEnabledWebChromeClient(View nonVideoLayout, ViewGroup videoLayout, VideoEnabledWebView webView) {
		this.nonVideoLayout = nonVideoLayout;
		this.videoLayout = videoLayout;
	}

	public void setOnToggledFullscreen(ToggledFullscreenCallback callback) {
		toggledFullscreenCallback = callback;
	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		videoView = view;
		videoViewCallback = callback;

		nonVideoLayout.setVisibility(View.INVISIBLE);
		videoLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		videoLayout.setVisibility(View.VISIBLE);

		// The toggle callback runs only after the video view is in place and visible.
		if (toggledFullscreenCallback != null) toggledFullscreenCallback.toggledFullscreen(true);
	}

	@Override
	public void onHideCustomView() {
		// A hide with no video shown does nothing, so a repeated hide neither removes a view nor
		// calls the callbacks twice.
		if (videoView == null) return;

		videoLayout.setVisibility(View.INVISIBLE);
		videoLayout.removeView(videoView);
		nonVideoLayout.setVisibility(View.VISIBLE);
		videoView = null;

		// The platform callback is told only after the view has left the layout.
		videoViewCallback.onCustomViewHidden();

		if (toggledFullscreenCallback != null) toggledFullscreenCallback.toggledFullscreen(false);
	}
}
