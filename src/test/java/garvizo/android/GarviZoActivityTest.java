/*
 * Checks the in-app content screen, started with a content URL. Its web view loads that URL and
 * keeps followed links inside itself. It loads a blank page on pause and the content again on
 * resume. Its chrome client moves a video view into the video layout in fullscreen and back. JUnit
 * makes a new instance for each test, so the field initialisers give every test a freshly set-up
 * screen.
 */
package garvizo.android;

import static android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN;
import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** The content screen. */
@RunWith(RobolectricTestRunner.class)
public class GarviZoActivityTest {

    private static final String CONTENT = "http://serve.adserver.example/tea.html";

    private final ActivityController<GarviZoActivity> controller =
            Robolectric.buildActivity(GarviZoActivity.class, new Intent().putExtra("contentURL", CONTENT));
    private final GarviZoActivity activity = controller.setup().get();
    private final WebView webView = activity.findViewById(R.id.image_view);
    private final ShadowWebView shadowWebView = shadowOf(webView);

    @Test
    public void loadsTheContentKeepsLinksInsideBlanksOnPause() {
        assertEquals(CONTENT, shadowWebView.getLastLoadedUrl());

        // Calling the client's hook directly stands for a tapped link; the screen loads that link
        // in the same web view.
        shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView, "http://serve.adserver.example/more.html");
        assertEquals("http://serve.adserver.example/more.html", shadowWebView.getLastLoadedUrl());

        // Pausing loads about:blank, and resuming reloads the intent's content URL, not the last
        // link followed.
        controller.pause();
        assertEquals("about:blank", shadowWebView.getLastLoadedUrl());
        controller.resume();
        assertEquals(CONTENT, shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void videoGoesFullscreenAndBack() {
        ViewGroup videoLayout = activity.findViewById(R.id.videoLayout);
        View nonVideoLayout = activity.findViewById(R.id.nonVideoLayout);
        View video = new View(activity);
        boolean[] hidden = {false};

        // The lambda is the platform callback; it records that hiding the video told it so.
        shadowWebView.getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);
        assertSame(videoLayout, video.getParent());
        assertEquals(View.INVISIBLE, nonVideoLayout.getVisibility());
        // Fullscreen sets both window flags, hides navigation on the video layout and hides the
        // action bar.
        assertEquals(FLAG_FULLSCREEN | FLAG_KEEP_SCREEN_ON, activity.getWindow().getAttributes().flags & (FLAG_FULLSCREEN | FLAG_KEEP_SCREEN_ON));
        assertTrue((videoLayout.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
        assertFalse(activity.getActionBar().isShowing());

        shadowWebView.getWebChromeClient().onHideCustomView();
        assertNull(video.getParent());
        assertTrue(hidden[0]);
        assertEquals(View.VISIBLE, nonVideoLayout.getVisibility());
        // Leaving fullscreen clears both window flags and the hide-navigation bit at once.
        assertEquals(0, activity.getWindow().getAttributes().flags & (FLAG_FULLSCREEN | FLAG_KEEP_SCREEN_ON));
        assertEquals(0, videoLayout.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        // The action bar shows again only after the main looper runs, so the test idles the looper
        // first.
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(activity.getActionBar().isShowing());
    }
}
