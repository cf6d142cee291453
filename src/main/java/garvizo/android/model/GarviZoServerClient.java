/*
 * Builds ad requests for the ad server, sends them on a Volley queue, and also sends tracking
 * GETs. The constructor gathers device, app and network details into the object returned by
 * EANSettings.getSettings(). requestAds then reads those details back as query parameters,
 * together with tags found in the placement's layout XML. requestAds returns null until
 * setActive(true) has been called; JSON responses become AdData or errors, which are passed to the
 * caller's listeners. Test mode is decided per device by comparing ANDROID_ID with the IDs given
 * to setTestDevices.
 */
package garvizo.android.model;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.webkit.WebView;

import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import garvizo.android.R;
import garvizo.android.ad.AdData;
import garvizo.android.events.EventDispatcher;
import garvizo.android.util.EANSettings;
import garvizo.android.util.GPSTracker;
import garvizo.android.util.Logger;
import garvizo.android.util.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class GarviZoServerClient extends EventDispatcher {

	private Context appContext;

	private RequestQueue requestQueue;
	
	private static final String LIVE_AD_SERVER_URL = "https://serve.adserver.example/mserve.php?";
	private static final String DEV_AD_SERVER_URL = "https://dev.serve.adserver.example/mserve.php?";
	
	/**
	 * False until setActive(true); requestAds returns null while it is false, but trackEvent does
	 * not check it.
	 */
	private boolean isActive;
	
	/**
	 * Device IDs in test mode, compared against getDeviceID(); entries can repeat because adding
	 * does not check for an existing one.
	 */
	private ArrayList<String> testDevices;
	public GarviZoServerClient(Context appContext) {
		
		this.appContext = appContext;
		
		testDevices = new ArrayList<String>();
		
		TelephonyManager tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
		String networkOperator = tm.getNetworkOperator();
		  
		// The first three characters become mcc and the rest become mnc, and only when the string
		// has at least six characters; for example, "123456" gives "123" and "456". Shorter or
		// null strings leave both values as they were.
		if (networkOperator != null && networkOperator.length() >= 6) {
		    EANSettings.getSettings().mcc = networkOperator.substring(0, 3);
		    EANSettings.getSettings().mnc = networkOperator.substring(3);
		}
		
		EANSettings.getSettings().marketAppId = appContext.getPackageName();
		EANSettings.getSettings().marketAppVersion = EANSettings.getMarketAppVersion(appContext, EANSettings.getSettings().marketAppId);
		EANSettings.getSettings().sdkVersion = appContext.getResources().getString(R.string.garvizo_version);
		EANSettings.getSettings().carrier = EANSettings.getCarrier(appContext);
		EANSettings.getSettings().ua = new WebView(appContext).getSettings().getUserAgentString();
		EANSettings.getSettings().currentLocation = new GPSTracker(this.appContext);
		EANSettings.getSettings().ip = Utils.getIPAddress(true);
		
		EANSettings.getAAID(appContext);
		
		requestQueue = Volley.newRequestQueue(appContext);

		// Logs this device's ID, which is the value setTestDevices must receive for
		// isDeviceInTestMode to match.
		Logger.info("The GarviZo SDK was initialized. Use GarviZo.setTestMode(true, \"%s\"); to enable Test mode.", getDeviceID());
	}

	public void setApplicationKey(String nativeAppKey) {
		EANSettings.getSettings().nativeAppKey = nativeAppKey;
	}

	/**
	 * Starts or stops the shared queue together with the flag, so requests already queued wait
	 * until the queue is started again.
	 */
	public void setActive(boolean state) {
		isActive = state;

		if (isActive) {
			requestQueue.start();
		} else {
			requestQueue.stop();
		}
	}

	/**
	 * Only logs; it is the error handler for tracking requests and runs before the caller's
	 * listener on network failures.
	 */
	final private ErrorListener defaultErrorListener  = new ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			Logger.error("Network error on request: %s ", error.getMessage());
		}
	};
	
	public JsonObjectRequest requestAds(final GarviZoPlacementConfig placement,
								 final Listener<AdData> listener,
								 final ErrorListener errorListener) {

		if (!isActive) 	return null;
		
		// Created on the calling thread, so network failures are posted back to that thread's
		// Looper; the caller therefore needs a Looper.
		final Handler handler = new Handler();
		
		ErrorListener wrappedErrorListener = new ErrorListener()  {
			
			@Override
			public void onErrorResponse(final VolleyError error) {
				
				// The default log runs first, then the caller's listener.
				handler.post(new Runnable() {
					@Override
					public void run() {
						defaultErrorListener.onErrorResponse(error);
						errorListener.onErrorResponse(error);
					}
				});
			}
		};
		
		// Parse failures and server-reported errors go straight to the caller's errorListener,
		// without the handler and without the default log.
		Listener<JSONObject> wrappedListener = new Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject json) {

				
				AdData ad = null;
				
				try {
					ad = adResponseFromJson( json);
				} catch (ParseError ex) {
					errorListener.onErrorResponse(ex);
					return;
				} catch (JSONException ex) {
					errorListener.onErrorResponse(new VolleyError(ex.getMessage()));
					return;
				}
				
				if (ad != null) {
					listener.onResponse(ad);
				} else {
					
					// When the status contains "error", the message comes from the "error" field,
					// or stays empty if that field is missing.
					String error = "";
					
					try { error = json.getString("error"); } catch (JSONException ex) { }
										
					errorListener.onErrorResponse(new VolleyError(error));
				}			
			}
		};
	
		// Tags are the suffixes of android:tag values found in the placement's layout, sent joined
		// with commas.
		ArrayList<String> tags = getTagsFromXML(placement.layoutResourceId);
		
		Map<String, String> params = new HashMap<String, String>();
		
		params.put("pid", urlEncodeParam(placement.placementId));
		params.put("appid", urlEncodeParam(EANSettings.getSettings().marketAppId));
		params.put("nativeAppKey", urlEncodeParam(EANSettings.getSettings().nativeAppKey));
		params.put("marketAppVersion", urlEncodeParam(EANSettings.getSettings().marketAppVersion));
		params.put("sdkVersion", EANSettings.getSettings().sdkVersion);
		params.put("ua",urlEncodeParam( EANSettings.getSettings().ua));
		params.put("carrier", urlEncodeParam(EANSettings.getSettings().carrier));
		params.put("loc", urlEncodeParam(EANSettings.getSettings().getLocation()));
		params.put("ip", EANSettings.getSettings().ip);
		params.put("os", urlEncodeParam("android " + Build.VERSION.SDK_INT));
		params.put("tags", TextUtils.join(",", tags));		
		params.put("mcc", urlEncodeParam(EANSettings.getSettings().mcc));
		params.put("mnc", urlEncodeParam(EANSettings.getSettings().mnc));

		params.put("aaid", urlEncodeParam(EANSettings.getSettings().androidAdvertisingID));
		// Sent as the literal text true or false, taken from the limit-ad-tracking flag.
		params.put("dnt", (EANSettings.getSettings().isLimitAdTrackingEnabled ? "true" : "false"));

		
		params.put("devmake", urlEncodeParam(EANSettings.getSettings().deviceMake));
		params.put("devmodel", urlEncodeParam(EANSettings.getSettings().deviceModel));

			
		// Added only when this device's ID has been registered through setTestDevices.
		if (isDeviceInTestMode()) {
			params.put("istest", "true");
		}

		// Only the exact string "DEVELOPMENT_MODE" selects the dev server; the default "live" and
		// any other value use the live URL.
		String url = "DEVELOPMENT_MODE".equals(placement.enviroment) ? DEV_AD_SERVER_URL : LIVE_AD_SERVER_URL;
		
		// Parameters are appended in HashMap iteration order, which is unspecified, each one
		// prefixed with &.
		for (String key : params.keySet()) {
			url += "&" + key + "=" + params.get(key);
		}
		
		// A GET with no body; the response is parsed into a JSONObject before it reaches
		// wrappedListener.
		JsonObjectRequest request = 
				new JsonObjectRequest(Request.Method.GET, url, null ,wrappedListener, wrappedErrorListener);

		requestQueue.add(request);
		
		Logger.debug("MSERVE URL %s", url);
		
		return request;
	}

	/**
	 * Sends a GET to the given URL and ignores the response body; failures are only logged.
	 */
	public void trackEvent(String url) {
		
		Listener<String> wrappedListener = new Listener<String>() {
			@Override
			public void onResponse(String data) {}
		};
		
		StringRequest request =
				new StringRequest(url, wrappedListener, defaultErrorListener);
		
		requestQueue.add(request);
	}
	
	/**
	 * Encodes as UTF-8 form data and turns + into %20, so spaces appear as %20; for example,
	 * "android 30" becomes "android%2030". If UTF-8 were unsupported, the raw value would be used.
	 */
	private String urlEncodeParam(String param) {
		try {
			return URLEncoder.encode(param,"UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			return param;
		}
	}
	
	private AdData adResponseFromJson( JSONObject json) 
			throws ParseError, JSONException {
		
		// Any status containing "error" anywhere counts as a failure and yields null; a missing
		// status throws JSONException, which the caller reports as an error.
		if (json.getString("status").indexOf("error") == -1) {
			return adFromJson(json);
		}
		
		return null;
		}

	
	private AdData adFromJson( JSONObject json) {
		return new AdData( json );
	}
	
	/**
	 * Walks every start tag of the layout resource and reads its android:tag; parse or IO failures
	 * end the walk, and the tags collected so far are returned.
	 */
	private ArrayList<String> getTagsFromXML(int layoutResourceId) {
		
		ArrayList<String> tags = new ArrayList<String>();
		XmlResourceParser xpp;
		
		try {
			xpp = appContext.getResources().getLayout(layoutResourceId);
		
			try {
				// Moves from the document start to the first element, so the root element is also
				// checked inside the loop.
				xpp.next();
				int eventType = xpp.getEventType();
	
				while (eventType != XmlResourceParser.END_DOCUMENT) {						
					
					if (eventType == XmlResourceParser.START_TAG) {
						
						String tagName = xpp.getAttributeValue("http://schemas.android.com/apk/res/android", "tag");
						
						// For example, a view tagged garvizo_tag_headline contributes headline;
						// tags without the marker are skipped.
						if (tagName != null && tagName != ""
								&& tagName.indexOf("garvizo_tag_") != -1 ) {
							
							// Keep the text after the "garvizo_tag_" prefix
							tags.add(tagName.substring(12));
						}
					}
					
					eventType = xpp.next();
			    }
				
			} catch (XmlPullParserException ex) {	}
					
			xpp.close();
		} catch (IOException e) {
			
		}
	    
		return tags;
	}
	
	/**
	 * Enabling adds the ID on every call; disabling removes one matching entry, so an ID added
	 * twice stays in test mode after a single disable.
	 */
	public void setTestDevices(boolean testMode, String testDeviceID) {
		if (testMode) {
			testDevices.add(testDeviceID);
		} else {
			testDevices.remove(testDeviceID);
		}
	}
	
	protected boolean isDeviceInTestMode() {
		if (testDevices.indexOf(getDeviceID()) != -1) return true;		
		return false;
	}
	
	/**
	 * Reads Settings.Secure.ANDROID_ID through the app's content resolver.
	 */
	protected String getDeviceID() {
		return Secure.getString(appContext.getContentResolver(),
		          Secure.ANDROID_ID);
	}
}
