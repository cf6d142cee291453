package garvizo.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import garvizo.android.ad.GarviZoAdPlacer;
import garvizo.android.events.GarviZoEvent;
import garvizo.android.events.GarviZoEventListener;
import garvizo.android.model.GarviZoServerClient;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AdServerStub;

/** The SDK as an app starts it, against the ad server stand-in with the sample ads. */
@RunWith(RobolectricTestRunner.class)
public abstract class AdServerTestCase {

    protected AdServerStub server;
    protected Context context = RuntimeEnvironment.getApplication();
    protected GarviZoServerClient client;
    protected final List<GarviZoAdPlacer> placers = new ArrayList<>();

    /** The events dispatched to it, as "name" or "name: message". */
    protected final List<String> events = new ArrayList<>();
    protected final GarviZoEventListener recorder = (name, data) -> events.add(data instanceof String ? name + ": " + data : name);

    @Before
    public void startServerAndClient() throws Exception {
        server = new AdServerStub(0, new File("stubs/sample-ads.json"));
        server.useAsProxy();
        client = new GarviZoServerClient(context);
        client.setApplicationKey("app-key");
        client.setActive(true);
    }

    @After
    public void stopServer() throws InterruptedException {
        // let image loads end: Robolectric drops the main looper's queue after a test, and an
        // ImageLoader whose posted batch was dropped delivers no image again
        idle(10);
        for (GarviZoAdPlacer placer : placers) placer.clearAllAds();
        server.stop();
    }

    protected GarviZoAdPlacer placer(String placementId) {
        GarviZoAdPlacer placer = new GarviZoAdPlacer(context, client);
        placer.initPlacement(placementId, R.layout.test_ad);
        placer.registerEventListener(GarviZoEvent.ADS_LOADED, recorder);
        placer.registerEventListener(GarviZoEvent.AD_LOAD_ERROR, recorder);
        placers.add(placer);
        return placer;
    }

    protected Uri lastRequest() {
        return Uri.parse(server.requests.get(server.requests.size() - 1));
    }

    /** Runs the main thread while the requests are answered, until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) idle(1);
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Runs the main thread for the given rounds of 50 ms while the requests are answered. */
    protected static void idle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}
