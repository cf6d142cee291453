/*
 * Wraps an existing list adapter so that ad rows from a GarviZoAdPlacer appear among its rows.
 * Each position-based call first asks the placer whether the position is an ad. If it is not, the
 * position is mapped back through getAdjustedPosition before the call goes to the wrapped adapter.
 * A data observer forwards the wrapped adapter's changes, and the placer's ads-loaded and
 * load-error events are re-dispatched to listeners registered on this adapter. getView only raises
 * the ad request total after an initPlacement overload has been called, and clearAllAds turns it
 * off again.
 */
package garvizo.android.model;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import garvizo.android.ad.AdData;
import garvizo.android.ad.GarviZoAdPlacer;
import garvizo.android.events.GarviZoEvent;
import garvizo.android.events.GarviZoEventListener;
import garvizo.android.events.EventDispatcher;

public class GarviZoListAdapter extends BaseAdapter
{
	/**
	 * Set by every initPlacement overload and cleared by clearAllAds; getView only raises the ad
	 * request total while this is true.
	 */
	private boolean canRequestAds = false;
    private GarviZoAdPlacer adPlacer;
    private final BaseAdapter originalAdapter;
    private DataSetObserver originalDataObserver;
    private final Context context;
	private EventDispatcher dispatcher;
	
	private static final int CALCULATE_CELLS_AHEAD = 4; // Pre-request currently visible cell and next 4
    
    public GarviZoListAdapter( Context context,
    						BaseAdapter originalAdapter,
    						GarviZoServerClient serverClient)
    {
    	this.context = context;
    	this.originalAdapter = originalAdapter;
    	this.dispatcher = new EventDispatcher();
    	this.adPlacer = new GarviZoAdPlacer(this.context, serverClient);
    	
    	// Turns change and invalidation of the wrapped adapter into this adapter's own
    	// notifications, so attached lists redraw; the change path also runs through the
    	// overridden notifyDataSetChanged.
    	originalDataObserver = new DataSetObserver()
        {
            @Override
            public void onChanged()
            {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated()
            {
                notifyDataSetInvalidated();
            }
        };
        
        originalAdapter.registerDataSetObserver(originalDataObserver);
        
        // New ads change the row count and the position mapping, so the list is refreshed before
        // the event reaches this adapter's listeners.
        adPlacer.registerEventListener(GarviZoEvent.ADS_LOADED, new GarviZoEventListener() {
			
			@Override
			public void handleMessage(String eventName, Object data) {
				notifyDataSetChanged();
				dispatchEvent(eventName, data);
			}
		});
        
        // Load errors change no rows, so they are only re-dispatched and the list is not
        // refreshed.
        adPlacer.registerEventListener(GarviZoEvent.AD_LOAD_ERROR, new GarviZoEventListener() {

			@Override
			public void handleMessage(String eventName, Object data) {
				dispatchEvent(eventName, data);				
			}
		});
    }

    @Override
    public int getCount()
    {
    	// Total rows are the wrapped rows plus the ads the placer currently holds; for example, 20
    	// rows and 3 ads give 23.
    	return originalAdapter.getCount() + adPlacer.getAdsCount();
    }

    @Override
    public long getItemId(final int position)
    {
        // Ids are plain positions, so a row's id shifts when an ad is placed before it.
        return position;
    }

    @Override
    public int getViewTypeCount()
    {
        return adPlacer.getViewTpeCount() + originalAdapter.getViewTypeCount();
    }

    @Override
    public int getItemViewType(int position)
    {
        if (adPlacer.isAd(position))
        {
            // Ads take the last type index after the wrapped adapter's types; for example, with 2
            // wrapped types and a placer count of 1 the total is 3, wrapped rows use 0 and 1, and
            // ads use 2.
            return getViewTypeCount() - 1;
        }
        else
        {            
            return originalAdapter.getItemViewType(adPlacer.getAdjustedPosition(position));
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
    	GarviZoPlacementConfig config = adPlacer.getConfig();
    	    	
    	// Before building the view, estimate how many ads are needed to cover this row and the
    	// next four, and raise the placer's target only if the estimate is larger; the target is
    	// never lowered here.
    	if (canRequestAds)
    	{
	    	int maxAds = 0;
	    	int calculatedCell = position;
	    	
	    	// Until the wrapped adapter has more rows than startAdPosition, maxAds stays 0 and
	    	// nothing is raised.
	    	if (config != null && originalAdapter.getCount() > config.startAdPosition) {
		    	// The look-ahead position is mapped to a wrapped-row index and capped at the
		    	// wrapped count, so the estimate never goes past the real data.
		    	calculatedCell = Math.min (originalAdapter.getCount(), 
		    							adPlacer.getAdjustedPosition(position + CALCULATE_CELLS_AHEAD  + 1));
		    	// One ad at startAdPosition plus one per adFrequency rows after it, with integer
		    	// division done before the round; for example, calculatedCell 13, startAdPosition
		    	// 2 and adFrequency 5 give 1 + 11/5 = 3.
		    	maxAds = 1 +  Math.round((calculatedCell - config.startAdPosition) / config.adFrequency);
	    	}
	    	
	    	if (maxAds > adPlacer.getTotalAdsToRequest()) {
	    		adPlacer.setTotalAdsToRequest(maxAds);
	    	}	
    	}
    	    	    	
        if (adPlacer.isAd(position))
        {
            return adPlacer.getView(position, convertView, parent);
        }
        else
        {
        	// Non-ad rows are translated to the wrapped index; if that index is past the wrapped
        	// adapter's end, the recycled convertView is returned as it is, and it may be null.
        	position = adPlacer.getAdjustedPosition(position);
        	
        	if (position < originalAdapter.getCount()) {
        		return originalAdapter.getView(position, convertView, parent);
        	}
        	           
        	return convertView;
        }
    }

    @Override
    public Object getItem(int position)
    {
    	// Ad rows yield their AdData; any other position is mapped and looked up in the wrapped
    	// adapter.
    	AdData ad = adPlacer.getAdData(position);
    	return ad != null ? ad : originalAdapter.getItem(adPlacer.getAdjustedPosition(position));        
    }

    @Override
    public void notifyDataSetChanged()
    {
        // Calls clearPendingImpressions on the placer before every refresh, including refreshes
        // from the observer, the ads-loaded listener and clearAllAds.
        adPlacer.clearPendingImpressions();
        super.notifyDataSetChanged();
    }

    /**
     * Each overload turns on ad requests in getView and passes its arguments to the matching
     * initPlacement on the placer.
     */
    public void initPlacement(String placementId, int layoutResourceId, GarviZoPlacementConfig placementConfig)
    {
    	canRequestAds = true;
        adPlacer.initPlacement(placementId, layoutResourceId, placementConfig);
    }

    public void initPlacement(final String placementId, final int layoutResourceId)
    {
		canRequestAds = true;
        adPlacer.initPlacement(placementId, layoutResourceId);
    }
    
    public void initPlacement(final GarviZoPlacementConfig placementConfig)
    {
		canRequestAds = true;
        adPlacer.initPlacement(placementConfig);
    }

    /**
     * Clears the placer's ads, detaches from the wrapped adapter, refreshes, and then stops
     * further requests; nothing here registers the observer again, so later changes in the wrapped
     * adapter no longer reach this adapter.
     */
    public void clearAllAds()
    {
		if (adPlacer != null) {
			adPlacer.clearAllAds();
		}
		    		
		if (originalAdapter != null) {
			if (originalDataObserver != null) {
				originalAdapter.unregisterDataSetObserver(originalDataObserver);
			}
			
			originalDataObserver = null;
    		notifyDataSetChanged();
		}
    	
    	canRequestAds = false;
    }
    
    /**
     * Listeners registered here receive the placer events re-dispatched by the constructor, as
     * well as anything passed to dispatchEvent.
     */
    public void registerEventListener(String eventName, GarviZoEventListener listener) {
		dispatcher.registerEventListener(eventName, listener);    	
    }
    
    public void unregisterEventListener(String eventName, GarviZoEventListener listener) {
    	dispatcher.unregisterEventListener(eventName, listener);
    }
    
    public String dispatchEvent(String eventName, Object data) {
    	return dispatcher.dispatchEvent(eventName, data);
    }
}
