/*
 * Shows a ListView of twenty text rows with ads placed between them. A server client is given an
 * app key and made active, then wrapped with the plain row adapter in a GarviZoListAdapter. That
 * adapter's placement is set up with an ad row layout, and the list, holding that adapter, becomes
 * the whole screen.
 */
package example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import garvizo.android.R;
import garvizo.android.model.GarviZoListAdapter;
import garvizo.android.model.GarviZoServerClient;

import java.util.ArrayList;

/**
 * The SDK's example: an app's list of twenty rows, with GarviZo ads placed between them.
 */
public class ExampleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ArrayList<String> rows = new ArrayList<String>();
        // The rows are labelled 1 to 20, so the plain adapter holds twenty items before any ad is
        // added.
        for (int i = 1; i <= 20; i++) rows.add("Row " + i);

        GarviZoServerClient client = new GarviZoServerClient(this);
        client.setApplicationKey("example-app-key");
        client.setActive(true);

        GarviZoListAdapter adapter = new GarviZoListAdapter(this,
                new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows), client);
        adapter.initPlacement("example", R.layout.example_ad);

        ListView list = new ListView(this);
        list.setAdapter(adapter);
        setContentView(list);
    }
}
