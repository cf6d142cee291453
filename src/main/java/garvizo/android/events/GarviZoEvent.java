/*
 * String event names used with registerEventListener and dispatchEvent, plus a wrapper object that
 * carries one arbitrary payload set when it is constructed.
 */
package garvizo.android.events;

public class GarviZoEvent {
	
	public Object data = null;
	
	public static String AD_LOAD_ERROR = "adLoadError";
	public static String ADS_LOADED = "adsLoaded";
	public static String AD_CLICKED = "adClicked";
	public static String BRAND_CLICKED = "brandClicked";
	
	public static String AD_REQUEST_ERROR = "adRequestError";
	public static String COMPLETE = "complete";
	public static String AAID_PROCESS_COMPLETE = "aiidpc";
	
	public GarviZoEvent(Object data) { this.data = data; }	
}
