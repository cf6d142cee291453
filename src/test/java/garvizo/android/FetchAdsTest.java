/*
 * Checks how placers fetch ads from the stub server. It covers which query values a request
 * carries, where loaded ads sit in the list, and how a config changes the host and the positions.
 * It also covers how error answers and network failures are reported, that requests wait for the
 * advertising id step, and what an inactive client, a non-matching test device and clearAllAds do.
 * Each test runs the main looper while the stub server answers, then reads the recorded requests
 * and events.
 */
package garvizo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import garvizo.android.ad.GarviZoAdPlacer;
import garvizo.android.model.GarviZoPlacementConfig;
import garvizo.android.model.GarviZoServerClient;
import garvizo.android.util.EANSettings;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/** Start the SDK, fetch ads. */
public class FetchAdsTest extends AdServerTestCase {

    @Test
    public void requestCarriesPlacementAppDeviceAndLayoutTags() throws Exception {
        // Network operator 310260 is split into mcc 310 and mnc 260 in the request.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("310260");
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(52.5);
        location.setLongitude(13.25);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // This Android id matches the test device set below, which adds istest=true to the
        // request.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");

        // The base class made its client before these values were set, so a new client is made
        // here, with the test device as well.
        client = new GarviZoServerClient(context);
        client.setApplicationKey("app-key");
        client.setActive(true);
        client.setTestDevices(true, "device-1");
        GarviZoAdPlacer placer = placer("example");
        placer.requestAds(1);
        waitFor(() -> placer.getAdsCount() == 1);

        Uri request = lastRequest();
        assertEquals("https", request.getScheme());
        assertEquals("serve.adserver.example", request.getHost());
        assertEquals("/mserve.php", request.getPath());
        assertEquals("example", request.getQueryParameter("pid"));
        assertEquals("app-key", request.getQueryParameter("nativeAppKey"));
        assertEquals("garvizo.android", request.getQueryParameter("appid"));
        assertEquals("1.0", request.getQueryParameter("sdkVersion"));
        assertEquals("310", request.getQueryParameter("mcc"));
        assertEquals("260", request.getQueryParameter("mnc"));
        assertEquals("52.5,13.25", request.getQueryParameter("loc"));
        assertEquals("title,brand_name,image_landscape", request.getQueryParameter("tags"));
        assertEquals("true", request.getQueryParameter("istest"));
        assertFalse(request.getQueryParameter("ua").isEmpty());
    }

    @Test
    public void adsArePlacedAtStartThenEveryFrequencyPlusOne() throws Exception {
        GarviZoAdPlacer placer = placer("example");
        placer.requestAds(3);
        waitFor(() -> placer.getAdsCount() == 3);

        // Three ads take three requests, one per ad, and each one brings its own adsLoaded event.
        assertEquals(Collections.nCopies(3, "adsLoaded"), events);
        // With ads at 2, 8 and 14, six positions apart, list position 9 has two ads before it, so
        // its adjusted position is 9 - 2 = 7.
        assertEquals("Hill Tea", placer.getAdData(2).getAdTag("title"));
        assertEquals("City Bikes", placer.getAdData(8).getAdTag("title"));
        assertTrue(placer.isAd(14));
        assertFalse(placer.isAd(3));
        assertEquals(7, placer.getAdjustedPosition(9));
        assertEquals(3, server.requests.size());
    }

    @Test
    public void developmentModeAndOwnPositionsFromAConfig() throws Exception {
        GarviZoPlacementConfig config = new GarviZoPlacementConfig();
        // DEVELOPMENT_MODE sends requests to the dev host. Start 0 and frequency 1 put the ads at
        // positions 0 and 2, with one content row between them.
        config.enviroment = "DEVELOPMENT_MODE";
        config.startAdPosition = 0;
        config.adFrequency = 1;
        GarviZoAdPlacer placer = placer("example");
        // This second initPlacement, with the config, replaces the setup that placer() made.
        placer.initPlacement("example", R.layout.test_ad, config);
        placer.requestAds(2);
        waitFor(() -> placer.getAdsCount() == 2);

        assertTrue(placer.isAd(0) && placer.isAd(2));
        assertEquals("dev.serve.adserver.example", lastRequest().getHost());
    }

    @Test
    public void errorAnswerAndNetworkFailureDispatchAdLoadError() throws Exception {
        // The stub server answers placement nope with an error message, and that message becomes
        // the event's text.
        placer("nope").requestAds(1);
        waitFor(() -> events.size() == 1);
        assertEquals("adLoadError: no ads for placement nope", events.get(0));

        placer("no-message").requestAds(1);
        waitFor(() -> events.size() == 2);
        // An error answer without a message gives an empty text after the colon.
        assertEquals("adLoadError: ", events.get(1));

        // With the HTTPS proxy at port 1 the connection fails, and the exception's text becomes
        // the message.
        System.setProperty("https.proxyPort", "1");
        placer("example").requestAds(1);
        waitFor(() -> events.size() == 3);
        assertTrue(events.get(2), events.get(2).startsWith("adLoadError: java.net.ConnectException"));
    }

    @Test
    public void requestsWaitForTheAdvertisingIdStep() throws Exception {
        // Clearing the shared flag makes the new client hold its requests until the id step ends
        // again.
        EANSettings.getSettings().aaidProcessFinished = false;
        client = new GarviZoServerClient(context);
        client.setActive(true);
        GarviZoAdPlacer placer = placer("example");
        placer.requestAds(1);
        // The sleep doesn't run the main looper, so the posted completion can't run and no request
        // leaves.
        Thread.sleep(300);
        assertTrue(server.requests.isEmpty());

        // waitFor runs the main looper, which lets the completion run and the held request go out.
        waitFor(() -> placer.getAdsCount() == 1);
        assertTrue(EANSettings.getSettings().aaidProcessFinished);
    }

    @Test
    public void inactiveClientAndOtherTestDevicesRequestNothingExtra() throws Exception {
        // A test device list without this device's id leaves istest out of the later requests.
        client.setTestDevices(true, "another-device");
        client.setActive(false);
        GarviZoAdPlacer placer = placer("example");
        placer.requestAds(1);
        // Twenty rounds of running the looper pass without any request from the inactive client.
        idle(20);
        assertTrue(server.requests.isEmpty());

        client.setActive(true);
        // After activation, even a request for zero ads ends with one ad loaded.
        placer.requestAds(0);
        waitFor(() -> placer.getAdsCount() == 1);
        assertNull(lastRequest().getQueryParameter("istest"));
    }

    @Test
    public void clearAllAdsDropsTheAdsAndCancelsWhatIsPending() throws Exception {
        GarviZoAdPlacer placer = placer("example");
        placer.requestAds(3);
        // Clearing after the first of three ads drops that ad and cancels the other two, so only
        // one adsLoaded event is ever seen.
        waitFor(() -> placer.getAdsCount() == 1);
        placer.clearAllAds();
        idle(20);

        assertEquals(0, placer.getAdsCount());
        assertFalse(placer.isAd(2));
        assertEquals(Arrays.asList("adsLoaded"), events);

        // A new request after clearing puts its ad at position 2 again.
        placer.requestAds(1);
        waitFor(() -> placer.getAdsCount() == 1);
        assertTrue(placer.isAd(2));
    }
}
