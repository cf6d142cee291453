/*
 * Listener contract adding ad-click and brand-click callbacks to generic event messages.
 */
package garvizo.android.events;

public interface GarviZoAdListener extends GarviZoEventListener {
	
	abstract public void adClicked(Object data);
	abstract public void brandClicked(Object data);
}
