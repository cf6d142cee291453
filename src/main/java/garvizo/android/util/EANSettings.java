/*
 * Holds, in one shared instance, the app and device values sent with ad requests: network codes,
 * app id and versions, carrier, user agent, address, app key, maker and model, location and
 * advertising id. Each string starts empty unless a Build value fills it. getAAID reads the
 * advertising id on a worker thread. It then posts the completion flag and the
 * AAID_PROCESS_COMPLETE event to the main thread, so listeners registered on the shared settings
 * through the inherited dispatcher hear it there.
 */
package garvizo.android.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import garvizo.android.events.EventDispatcher;
import garvizo.android.events.GarviZoEvent;

/**
 * The app's and device's facts that go with every ad request.
 */
public class EANSettings extends EventDispatcher {

	private static EANSettings settings;

	public String mcc = "";
	public String mnc = "";
	public String marketAppId = "";
	public String marketAppVersion = "";
	public String sdkVersion = "";
	public String carrier = "";
	public String ua = "";
	public String ip = "";
	public String nativeAppKey = "";
	public String deviceMake = Build.MANUFACTURER;
	public String deviceModel = Build.MODEL;
	public GPSTracker currentLocation;

	public String androidAdvertisingID = "";
	public boolean isLimitAdTrackingEnabled = false;
	public boolean aaidProcessFinished = false;

	/**
	 * The instance is made lazily under the class lock, so callers on different threads share one
	 * instance.
	 */
	public static synchronized EANSettings getSettings() {
		if (settings == null) settings = new EANSettings();
		return settings;
	}

	/**
	 * Returns "latitude,longitude" of the last known location, or "" when none is known.
	 */
	public String getLocation() {
		Location location = currentLocation != null ? currentLocation.getLocation() : null;
		// For example, latitude 52.5 and longitude 13.25 give "52.5,13.25".
		return location == null ? "" : location.getLatitude() + "," + location.getLongitude();
	}

	public static String getMarketAppVersion(Context context, String packageName) {
		try {
			// A package that isn't installed gives "", and so does one with no version name.
			String version = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
			return version != null ? version : "";
		} catch (PackageManager.NameNotFoundException ex) {
			return "";
		}
	}

	public static String getCarrier(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getNetworkOperatorName();
	}

	/**
	 * Reads the advertising id off the main thread, then marks the step finished and dispatches
	 * AAID_PROCESS_COMPLETE on the main thread, also when the id could not be had.
	 */
	public static void getAAID(final Context context) {
		final Handler mainHandler = new Handler(Looper.getMainLooper());

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
					// The id fields are written on this worker thread; completion is signalled
					// only afterwards, on the main thread.
					getSettings().androidAdvertisingID = info.getId();
					getSettings().isLimitAdTrackingEnabled = info.isLimitAdTrackingEnabled();
				} catch (Exception ex) {
					// A failure leaves the id and the limit flag as they were, but still reaches
					// the completion post below.
					Logger.warn("The advertising id could not be read: %s", ex.toString());
				}

				// Posting keeps the flag write and the listeners' calls on the main thread.
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						getSettings().aaidProcessFinished = true;
						getSettings().dispatchEvent(GarviZoEvent.AAID_PROCESS_COMPLETE, null);
					}
				});
			}
		}).start();
	}
}
