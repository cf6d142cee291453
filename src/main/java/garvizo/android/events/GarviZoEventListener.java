package garvizo.android.events;

public interface GarviZoEventListener{
	//Called when event happens
	public void handleMessage(String eventName, Object data);
}
