/*
 * Keeps listeners per event name and calls them in registration order when that event is
 * dispatched. EANSettings extends it to announce its events.
 */
package garvizo.android.events;

import java.util.ArrayList;
import java.util.HashMap;

public class EventDispatcher {

	private final HashMap<String, ArrayList<GarviZoEventListener>> listeners = new HashMap<String, ArrayList<GarviZoEventListener>>();

	/**
	 * A listener added twice is stored twice, and is then called twice per dispatch.
	 */
	public void registerEventListener(String eventName, GarviZoEventListener listener) {
		ArrayList<GarviZoEventListener> list = listeners.get(eventName);
		if (list == null) {
			list = new ArrayList<GarviZoEventListener>();
			listeners.put(eventName, list);
		}
		list.add(listener);
	}

	/**
	 * Only the first stored occurrence is removed; an unknown name or listener is ignored.
	 */
	public void unregisterEventListener(String eventName, GarviZoEventListener listener) {
		ArrayList<GarviZoEventListener> list = listeners.get(eventName);
		if (list != null) list.remove(listener);
	}

	public String dispatchEvent(String eventName, Object data) {
		ArrayList<GarviZoEventListener> list = listeners.get(eventName);
		if (list != null) {
			// a copy: a listener may register or unregister while it is called
			for (GarviZoEventListener listener : new ArrayList<GarviZoEventListener>(list)) {
				listener.handleMessage(eventName, data);
			}
		}
		// Returns the name it was given, whether or not any listener heard it.
		return eventName;
	}
}
