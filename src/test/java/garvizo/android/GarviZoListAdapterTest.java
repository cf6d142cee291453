/*
 * Checks that GarviZoListAdapter wraps an app's ArrayAdapter of 20 text rows and mixes ad rows in
 * among them, both in a ListView and through the adapter's item API. Each test gets a fresh
 * activity, list and wrapping adapter whose ad-loaded and load-error events go to the shared
 * recorder. A test then picks a placement, which sets up the placement before the adapter is
 * attached to the list. After each test every ad is cleared.
 */
package garvizo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.DataSetObserver;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import garvizo.android.ad.AdData;
import garvizo.android.events.GarviZoEvent;
import garvizo.android.model.GarviZoListAdapter;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Ads in an app's list. */
public class GarviZoListAdapterTest extends AdServerTestCase {

    private final ArrayList<String> rows = new ArrayList<>();
    private ArrayAdapter<String> appAdapter;
    private GarviZoListAdapter adapter;
    private ListView list;

    @Before
    public void showList() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        for (int i = 0; i < 20; i++) rows.add("Row " + i);
        appAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, rows);
        adapter = new GarviZoListAdapter(activity, appAdapter, client);
        adapter.registerEventListener(GarviZoEvent.ADS_LOADED, recorder);
        adapter.registerEventListener(GarviZoEvent.AD_LOAD_ERROR, recorder);
        list = new ListView(activity);
        activity.setContentView(list);
    }

    @After
    public void clearAds() {
        adapter.clearAllAds();
    }

    private void showPlacement(String placementId) {
        adapter.initPlacement(placementId, R.layout.test_ad);
        list.setAdapter(adapter);
    }

    @Test
    public void listShowsAdsBetweenTheAppsRows() throws Exception {
        showPlacement("example");
        // Ads arrive after the list is first shown, so the test waits until the third child exists
        // and carries the ad title tag.
        waitFor(() -> list.getChildAt(2) != null && list.getChildAt(2).findViewWithTag("garvizo_tag_title") != null);

        View ad = list.getChildAt(2);
        assertEquals("Hill Tea", ((TextView) ad.findViewWithTag("garvizo_tag_title")).getText().toString());
        // Rows 1 and 2 sit on either side of position 2, so the ad pushes later app rows down by
        // one.
        assertEquals("Row 1", ((TextView) list.getChildAt(1)).getText().toString());
        assertEquals("Row 2", ((TextView) list.getChildAt(3)).getText().toString());
        assertEquals("adsLoaded", events.get(0));
        // The count is the 20 app rows plus one per recorded event, for example 21 after a single
        // adsLoaded.
        assertEquals(20 + events.size(), adapter.getCount());

        ImageView image = ad.findViewWithTag("garvizo_tag_image_landscape");
        waitFor(() -> image.getDrawable() != null);
    }

    @Test
    public void itemsAfterAnAdChangesAndClearAllAds() throws Exception {
        showPlacement("example");
        waitFor(() -> adapter.getCount() > 20);

        assertTrue(adapter.getItem(2) instanceof AdData);
        assertEquals("Row 2", adapter.getItem(3));
        assertEquals("Row 19", adapter.getItem(adapter.getCount() - 1));
        // The ad row uses the last view type, after those of the app's own adapter.
        assertEquals(adapter.getViewTypeCount() - 1, adapter.getItemViewType(2));

        boolean[] changed = {false};
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() { changed[0] = true; }
        });
        // A change in the app's adapter must reach observers of the wrapping adapter.
        appAdapter.add("Row 20");
        assertTrue(changed[0]);

        adapter.clearAllAds();
        idle(10);
        int requests = server.requests.size();
        // After clearing, only the 20 rows plus the added one remain, and Row 2 is back at index
        // 2.
        assertEquals(21, adapter.getCount());
        assertEquals("Row 2", adapter.getItem(2));
        idle(10);
        // No new requests while idling shows that clearing also stops further ad loading.
        assertEquals(requests, server.requests.size());
    }

    @Test
    public void loadErrorReachesTheAppsListener() throws Exception {
        showPlacement("nope");
        waitFor(() -> !events.isEmpty());
        assertEquals("adLoadError: no ads for placement nope", events.get(0));
    }
}
