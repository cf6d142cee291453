/*
 * Checks, against the stub server, that a loaded ad's view shows its texts and image. It also
 * checks that clicks on the ad open the in-app screen or the browser and are tracked. Each test
 * starts from an activity whose content is a frame layout, with two ads requested for the example
 * placement and awaited. Views come from the placer by list position, and their parts are found by
 * tag.
 */
package garvizo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import garvizo.android.ad.GarviZoAdPlacer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Show an ad, click it. */
public class AdViewTest extends AdServerTestCase {

    private Activity activity;
    private FrameLayout parent;
    private GarviZoAdPlacer placer;

    @Before
    public void loadTwoAds() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        parent = new FrameLayout(activity);
        activity.setContentView(parent);
        // The placer is built from this activity, so the activities it starts can be read from
        // this activity's shadow.
        context = activity;
        placer = placer("example");
        placer.requestAds(2);
        // The two ads sit at list positions 2 and 8, which is where the show calls below look for
        // them.
        waitFor(() -> placer.getAdsCount() == 2);
    }

    private View show(int position) {
        return placer.getView(position, null, parent);
    }

    private static View tagged(View ad, String name) {
        // Parts are tagged with the prefix plus the tag name, for example garvizo_tag_title.
        return ad.findViewWithTag("garvizo_tag_" + name);
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void adViewShowsTheAdsTextsAndImage() throws Exception {
        View view = show(2);
        parent.addView(view);
        assertEquals("Hill Tea", ((TextView) tagged(view, "title")).getText().toString());
        assertEquals("Hill Tea Co.", ((TextView) tagged(view, "brand_name")).getText().toString());

        // the image sized for the view, which the stand-in lacks, then the plain one, resized here
        ImageView image = (ImageView) tagged(view, "image_landscape");
        waitFor(() -> image.getDrawable() != null);
        // The first image request adds the view's size and the placement's scale mode to the URL,
        // as in tea.png?w=80&h=45&mode=scalecrop.
        assertEquals("http://serve.adserver.example/tea.png?w=80&h=45&mode=scalecrop", server.requests.stream().filter(request -> request.contains("tea.png")).findFirst().get());

        // Passing the shown view back as the recycled view for position 8 reuses it and rebinds it
        // to the second ad.
        assertSame(view, placer.getView(8, view, parent));
        assertEquals("City Bikes", ((TextView) tagged(view, "title")).getText().toString());
    }

    @Test
    public void adClickOpensTheContentInAppAndIsTracked() throws Exception {
        tagged(show(2), "title").performClick();

        // The in-app screen gets the ad's content link under the contentURL extra.
        Intent intent = nextStarted();
        assertEquals(GarviZoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("http://serve.adserver.example/tea.html", intent.getStringExtra("contentURL"));
        // Tracking reaches the stub server as a separate request, so the test waits for it instead
        // of checking at once.
        waitFor(() -> server.requests.contains("http://serve.adserver.example/track/click?ad=tea"));
    }

    @Test
    public void brandClickAndExternalContentOpenTheBrowser() throws Exception {
        // A brand click opens the brand link in the browser.
        tagged(show(2), "brand_name").performClick();
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://hilltea.example/", intent.getDataString());

        // The second ad's content opens in the browser rather than in-app, and its click is still
        // tracked.
        tagged(show(8), "title").performClick();
        intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://citybikes.example/rent", intent.getDataString());
        waitFor(() -> server.requests.contains("http://serve.adserver.example/track/click?ad=bikes"));
    }
}
