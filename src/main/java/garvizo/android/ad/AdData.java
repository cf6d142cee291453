package garvizo.android.ad;

import garvizo.android.model.GarviZoPlacementConfig;

import org.json.JSONObject;

/**
 * An ad read from the ad server's answer: its tag values by tag name,
 * its content and brand links, and its tracking URLs by event number.
 */
public class AdData {

	private final JSONObject json;
	private GarviZoPlacementConfig placementConfig;

	public AdData(JSONObject json) {
		this.json = json;
	}

	public String getAdTag(String tagName) {
		return json.optString(tagName, "");
	}

	public String getContentLink() {
		return getAdTag("content_link");
	}

	public String getBrandLink() {
		return getAdTag("brand_link");
	}

	public String getTrackEvent(int event) {
		JSONObject track = json.optJSONObject("track");
		return track == null ? "" : track.optString(String.valueOf(event), "");
	}

	public void setPlacementConfig(GarviZoPlacementConfig placementConfig) {
		this.placementConfig = placementConfig;
	}

	/**
	 * Returns the URL of the tag's image: sized by the server for width x height in the
	 * placement's scale mode, or, with doResize, the plain image, to be resized on arrival.
	 */
	public String getAdImage(String tagName, int width, int height, boolean doResize) {
		String url = getAdTag(tagName);

		if (doResize) return url;

		return url + (url.indexOf('?') == -1 ? "?" : "&") + "w=" + width + "&h=" + height
				+ "&mode=" + placementConfig.imagesScaleMode.getScaleMode(tagName);
	}
}
