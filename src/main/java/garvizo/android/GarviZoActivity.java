/*
 * Shows a web page in a video-capable WebView, taking the address from the "contentURL" extra of
 * the launching intent. The chrome client swaps between the normal layout and the video layout.
 * When it reports a fullscreen toggle, the callback changes the window flags and system UI
 * visibility and hides or shows the SystemUiHider to match. onPause blanks the page and onResume
 * loads the stored address again, so the page restarts from the beginning after every pause.
 */
package garvizo.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import garvizo.android.util.SystemUiHider;
import garvizo.android.util.VideoEnabledWebChromeClient;
import garvizo.android.util.VideoEnabledWebView;

public class GarviZoActivity extends Activity
{

    private VideoEnabledWebView webView;
    private VideoEnabledWebChromeClient webChromeClient;
    /**
     * Set once in onCreate from the intent extras; onResume reloads it after onPause has replaced
     * the page.
     */
    private String contentURL;


    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_garvizo);


        webView = findViewById(R.id.image_view);

        final View nonVideoLayout = findViewById( R.id.nonVideoLayout);
        final ViewGroup videoLayout = findViewById( R.id.videoLayout);


        // The hider works on the video layout with the hide-navigation flag; the fullscreen
        // callback below hides or shows this same instance, which is why it is final.
        final SystemUiHider systemUiHider = SystemUiHider.getInstance(this, videoLayout, SystemUiHider.FLAG_HIDE_NAVIGATION);
        systemUiHider.setup();

        // The anonymous subclass overrides onProgressChanged with an empty body, so loading
        // progress reports are ignored.
        webChromeClient = new VideoEnabledWebChromeClient(nonVideoLayout, videoLayout, webView)
        {
            public void onProgressChanged(WebView view, int progress)
            {
            }
        };

        webChromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback() {
            @Override
            @SuppressLint("NewApi")
            public void toggledFullscreen(boolean fullscreen) {
                // The flags are OR-ed into the current window attributes so other flags stay set,
                // and setAttributes must be called again for the change to apply.
                if (fullscreen) {
                    WindowManager.LayoutParams attrs = getWindow().getAttributes();
                    attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    getWindow().setAttributes(attrs);
                    // Lays content out behind the status and navigation bars and hides both; the
                    // SDK check skips the call on releases older than ICE_CREAM_SANDWICH.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        getWindow().getDecorView().setSystemUiVisibility(
                                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                        | View.SYSTEM_UI_FLAG_FULLSCREEN                    |
                                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        );
                    }

                    systemUiHider.hide();

                } else {
                    // Leaving fullscreen clears the same two flags with AND-NOT, leaving any other
                    // window flags as they were.
                    WindowManager.LayoutParams attrs = getWindow().getAttributes();
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    getWindow().setAttributes(attrs);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    }

                    systemUiHider.show();

                }
            }
        });
        webView.setWebChromeClient(  webChromeClient  );



        // Every link navigation loads into this same WebView and is reported as handled, so
        // followed links stay inside the activity.
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                view.loadUrl(url);
                return true;
            }


        });



        // GarviZoAdPlacer.onAdClick puts the "contentURL" string into the intent that starts this
        // activity.
        final Bundle extras = getIntent().getExtras();
        contentURL = extras.getString("contentURL");

        webView.loadUrl(contentURL);

    }


    @Override
    protected void onPause() {
        super.onPause();
        if (webView != null) {
            // Before JELLY_BEAN_MR2 clearView blanks the page; later releases load about:blank,
            // which replaces the page so its media does not keep playing while the activity is
            // paused.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                webView.clearView();
            } else {
                webView.loadUrl("about:blank");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            webView.loadUrl(contentURL);
        }
    }


}
