/*
 * Places ads fetched from the server into positions of a list adapter. requestAds sends a request
 * through GarviZoServerClient only after the AAID process in EANSettings has finished; until then
 * it registers a listener that sends the request later. Each response is stored by insertAd under
 * a computed list position, and the next request is chained until adsCount reaches
 * totalAdsToRequest. getView builds or recycles an ad view through GarviZoAdViewBinder and records
 * in a weak map which AdData each view shows; onAdClick reads that map to choose what to open and
 * which event to track. initPlacement must be called before requesting ads, and clearAllAds resets
 * all of this state.
 */
package garvizo.android.ad;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import garvizo.android.GarviZoActivity;
import garvizo.android.events.GarviZoAdListener;
import garvizo.android.events.GarviZoEvent;
import garvizo.android.events.GarviZoEventListener;
import garvizo.android.events.EventDispatcher;
import garvizo.android.model.GarviZoPlacementConfig;
import garvizo.android.model.GarviZoServerClient;
import garvizo.android.util.EANSettings;
import garvizo.android.util.Logger;

import java.util.HashMap;
import java.util.Set;
import java.util.WeakHashMap;

public class GarviZoAdPlacer extends EventDispatcher
{

    final private GarviZoServerClient serverClient;
    private final Handler impressionHandler;
    protected final Context context;

    private GarviZoPlacementConfig placementConfig;
    /**
     * Request in flight, or null; at most one is kept, because requestAds cancels the previous one
     * and both response listeners set this back to null.
     */
    private JsonObjectRequest pendingRequest;

    /**
     * Maps each ad view to the AdData last bound to it, so clicks can be resolved to their ad;
     * weak keys let views the list drops be garbage-collected.
     */
    private final WeakHashMap<View, AdData> adDataWeakMap;

    /**
     * Ads keyed by the list position insertAd computed for them.
     */
    private HashMap<Integer, AdData> ads;
    /**
     * Position of the most recently inserted ad, or 0 before any ad has been inserted.
     */
    private int lastAdPosition = 0;
    private int adsCount = 0;
    /**
     * Target number of ads; responses keep chaining requests while adsCount is below it.
     */
    private int totalAdsToRequest = 0;

    private final AdResponseListener adResponseListener;
    /**
     * Set when a request is sent, so the first response after it clears pending impression
     * messages once.
     */
    private boolean isInitialRequest;
    private GarviZoAdViewBinder adViewBinder;
    /**
     * Keeps the AAID-complete listener from being registered more than once before clearAllAds
     * resets it.
     */
    private boolean aaidListenerAdded=false;
    private GarviZoEventListener aaidProcessCompleteHandler;
    private GarviZoAdListener adClickListener;


    @SuppressLint("UseSparseArrays")
    public GarviZoAdPlacer(final Context context, GarviZoServerClient serverClient)
    {
        this.context = context;
        this.impressionHandler = new Handler();
        this.serverClient = serverClient;


        this.adDataWeakMap = new WeakHashMap<View, AdData>(8, 0.75f);
        this.ads = new HashMap<Integer, AdData>();

        adResponseListener = new AdResponseListener();

        // Adapts holder click events to onAdClick, passing true for brand clicks; the
        // handleMessage body is empty.
        adClickListener=new GarviZoAdListener() {
            @Override
            public void handleMessage(String message, Object messageData) {

            }

            @Override
            public void brandClicked(Object view) {
                onAdClick((View)view,true);
            }

            @Override
            public void adClicked(Object view) {
                onAdClick((View)view,false);
            }
        };

    }

    public void registerAdViewBinder(GarviZoAdViewBinder adViewBinder)
    {
        this.adViewBinder = adViewBinder;
    }


    public void clearPendingImpressions ()
    {
        // Drops only messages with what code 0 from the impression handler's queue.
        impressionHandler.removeMessages(0);

    }


    public void initPlacement(GarviZoPlacementConfig placementConfig)
    {
        this.placementConfig = placementConfig;
        // Each call replaces the binder with one that inflates the config's layout.
        registerAdViewBinder(new GarviZoAdViewBinder(context, placementConfig.layoutResourceId));
    }




    /**
     * Sets layout id
     * Sets placement id with default values
     *
     * @param placementId
     * @param layoutId
     */
    public void initPlacement(String placementId, int layoutId)
    {
        GarviZoPlacementConfig config = new GarviZoPlacementConfig(placementId);
        config.layoutResourceId = layoutId;
        initPlacement(config);
    }

    /**
     * Sets layout id
     * Sets placement config if config is not null
     *
     * @param placementId
     * @param layoutId
     * @param config
     */
    public void initPlacement(String placementId, int layoutId, GarviZoPlacementConfig config)
    {
        // A null config falls back to a fresh config built from the id; otherwise the given config
        // is changed in place.
        if ( config==null )
        {
            initPlacement( placementId,  layoutId);
            return;
        }

        config.layoutResourceId = layoutId;
        config.placementId=placementId;
        initPlacement(config);
    }




    public int getTotalAdsToRequest()
    {
        return totalAdsToRequest;
    }

    public void setTotalAdsToRequest( int adsToRequest )
    {
        this.totalAdsToRequest=adsToRequest;

        // Sets an absolute target rather than adding to it; requestAds(0) sends a request without
        // raising the target. Example: with 2 ads loaded, setting 5 starts a request, and
        // responses then chain until 5 ads exist.
        if ( pendingRequest==null && totalAdsToRequest>adsCount )
            requestAds(  0  );

    }



    public void requestAds(  )
    {
        requestAds( 1 );
    }

    public void requestAds( int adsToRequest )
    {

        // The target is raised before the placement check, so a call that returns early below
        // still raises the number that later chained requests aim for.
        this.totalAdsToRequest+=adsToRequest;

        if ( placementConfig==null || "".equals(placementConfig.placementId) )
        {
            Logger.error("GarviZoAdPlacer.initialize have to be called before requesting ads");
            return;
        }

        // Cancelling the earlier request means only the newest one can deliver a response.
        if ( pendingRequest!=null ) {
            pendingRequest.cancel();
            pendingRequest=null;

        }


        // If AAID is not ready, one listener is registered; when the process completes it sends a
        // request if more ads are still wanted. Later calls only raise the target.
        if ( EANSettings.getSettings().aaidProcessFinished)
        {
            // AAID process is complete
            isInitialRequest = true;
            pendingRequest=serverClient.requestAds(this.placementConfig, adResponseListener, adResponseErrorListener);
        }
        else
        {
            // AAID process has not finished, wait here.

            if ( aaidListenerAdded==false )
            {
                aaidListenerAdded=true;
                aaidProcessCompleteHandler=new GarviZoEventListener() {
                    @Override
                    public void handleMessage(String message, Object messageData)
                    {
                        if ( totalAdsToRequest>adsCount )
                            requestAds(0);

                    }
                };


                EANSettings.getSettings().registerEventListener(GarviZoEvent.AAID_PROCESS_COMPLETE,aaidProcessCompleteHandler);

            }



        }




    }



    private final class AdResponseListener implements Response.Listener<AdData>
    {
        @Override
        public void onResponse(AdData ad)
        {

            // Clearing the pending request first lets the chained requestAds(0) below send a new
            // request without cancelling anything.
            pendingRequest = null;

            if ( isInitialRequest ) {
                clearPendingImpressions();
                isInitialRequest=false;
            }

            insertAd( ad );
            dispatchEvent( GarviZoEvent.ADS_LOADED,new GarviZoEvent( ad ) );

            // Chains one request per response. Example: requestAds(3) from zero sends one request;
            // the responses bring adsCount to 1 and then 2, each sending another, and the third
            // response stops the chain.
            if ( totalAdsToRequest>adsCount  )
                requestAds( 0 );

        }
    }





    /**
     * Returns the view for the most recently inserted ad.
     */
    public View getView( View convertView, ViewGroup parent ) {

        // Looks up whatever ad is stored at lastAdPosition and delegates to the AdData overload.
        return getView(getAdData(lastAdPosition), convertView, parent);

    }

    public View getView(int position, View convertView, ViewGroup parent)
    {

        AdData adData = getAdData(position);
        return getView(adData, convertView, parent);

    }

    public View getView(AdData adData, View convertView, ViewGroup parent)
    {

        // With no ad at that position, convertView is returned unchanged.
        if (adData == null)
        {
            return convertView;
        }

        // createView reuses convertView when its tag already holds an AdViewHolder; otherwise it
        // inflates a new view.
        View view = adViewBinder.createView(convertView, parent, adClickListener);


        // Bind the structure
        AdData oldAdData = adDataWeakMap.get(view);

        // Binding is skipped when a recycled view already shows this ad, so its images are not
        // requested again.
        if (oldAdData != adData) {

            adDataWeakMap.put(view, adData);

            adViewBinder.bindAdData(view, adData);
        }

        return view;
    }






    public synchronized void clearAllAds()
    {


        if ( ads!=null )
            ads.clear();


        if ( adDataWeakMap!=null )
        {
            // Before the map is dropped, each live view has its binders cleared and its click
            // listener removed; the null check covers keys already collected.
            Set<View> keyset = adDataWeakMap.keySet();
            for ( View view : keyset) {
                if (view != null) {
                    if (adViewBinder != null)
                        adViewBinder.clear(view);

                    view.setOnClickListener(null);
                }
            }
            adDataWeakMap.clear();
        }

        adsCount = 0;
        lastAdPosition = 0;
        totalAdsToRequest=0;

        if ( pendingRequest!=null )
        {
            pendingRequest.cancel();
            pendingRequest=null;
        }

        // Unregistering and resetting the flag lets the next requestAds register a fresh AAID
        // listener.
        if ( aaidProcessCompleteHandler!=null)
            EANSettings.getSettings().unregisterEventListener( GarviZoEvent.AAID_PROCESS_COMPLETE,aaidProcessCompleteHandler );
        aaidListenerAdded=false;


    }


    public void clearAd(View view)
    {
        if(view == null)
            return;

        // The view is removed from the map only if it has an entry; its binders and click listener
        // are cleared either way.
        AdData adData = adDataWeakMap.get(view);

        if (adData != null)
            adDataWeakMap.remove(view);

        if(adViewBinder != null)
            adViewBinder.clear(view);

        view.setOnClickListener(null);

    }


    public void onAdClick(View view, boolean brandClicked)
    {
        AdData adData = adDataWeakMap.get(view);

        if (adData == null)
            return;

        Intent intent;
        String url="";

        // A content_type tag of "content_link" marks content that opens outside the app.
        boolean isExternal = adData.getAdTag(  "content_type" ).equals( "content_link" );

        // If the brand logo or name is clicked, or the content is external, it creates an implicit Intent.
        // Otherwise it opens the content in GarviZoActivity's WebView, inside the app.
        if ( brandClicked==false && isExternal==false )
        {
            intent = new Intent(context, GarviZoActivity.class);
            url=adData.getContentLink();
            intent.putExtra("contentURL", url);
        }
        else
        {
            intent = new Intent(Intent.ACTION_VIEW);

            if ( isExternal==true )
                url = adData.getContentLink();
            else
                url = adData.getBrandLink();

            // An empty URL leaves the view intent without data.
            if ( !"".equals(url) )
                intent.setData(Uri.parse(url));
        }
        // A failure to start the activity, for example when no app handles the URL, is only
        // logged, and the click is still tracked below.
        try
        {
            context.startActivity(intent);

        } catch (Exception e) {
            Logger.error("Couldn't start activity for URL: %s %s", e.toString(), url);
        }


        // Track the click AFTER issuing the intent...
        serverClient.trackEvent( adData.getTrackEvent(1) );



    }



    private final Response.ErrorListener adResponseErrorListener = new Response.ErrorListener()
    {
        @Override
        public void onErrorResponse(final VolleyError error)
        {
            // Clears the pending request and reports the error to listeners; no retry is sent
            // here.
            Logger.warn("ERROR while trying to get ads: %s", error.getMessage());
            pendingRequest = null;
            dispatchEvent(GarviZoEvent.AD_LOAD_ERROR, error.getMessage());
        }
    };

    public int getNextAdPosition ()
    {

        // Example: with startAdPosition 3 and adFrequency 4, the first ad goes to 0+3=3, the next
        // to 3+5=8 and then 13, leaving 4 content rows between ads.
        int position = lastAdPosition;

        if ( adsCount>0 )
            position+=(placementConfig.adFrequency+1);
        else
            position+=placementConfig.startAdPosition;


        return position;
    }


    public AdData getAdData(int position)
    {

        return ads.get(position);

    }

    public int getItemViewType(int position)
    {

        // Returns view type 1 only for ad positions, and only once lastAdPosition has moved above
        // 0.
        if (lastAdPosition>0 && isAd(position))
            return 1;
        else
            return 0;
    }

    public int getAdjustedPosition(int requestPos)
    {
        // Converts a list position to a content index by subtracting each ad placed before it.
        // Example: with ads at 3 and 8, position 10 becomes 8, and position 8 itself becomes 7.
        int position = requestPos;

        for ( int key : ads.keySet() )
        {
            if (requestPos > key)
                position--;
        }

        return position;

    }


    public int getAdsCount ()
    {
        return adsCount;
    }

    public int getViewTpeCount()
    {
        return 1;
    }


    public boolean isAd( int position )
    {

        if ( ads.get(position) != null )
            return true;
        else
            return false;

    }

    public void insertAd( AdData ad )
    {

        // The position comes from lastAdPosition, so ads are placed in increasing order, one after
        // another.
        ad.setPlacementConfig(placementConfig);

        lastAdPosition = getNextAdPosition();

        ads.put( lastAdPosition, ad );

        adsCount++;

    }


    public GarviZoPlacementConfig getConfig()
    {
        return placementConfig;
    }





}
