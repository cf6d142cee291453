package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.AdServerStub;

/**
 * Runs the example app under Robolectric, its host here, against the ad server stand-in,
 * and prints the rows that its list shows. It shows; it asserts nothing.
 *
 *   mvn -q test -Dtest=ExampleRun [-Dads=path/to/ads.json]
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        AdServerStub server = new AdServerStub(0, new File(System.getProperty("ads", "stubs/sample-ads.json")));
        server.useAsProxy();

        Activity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);

        // let the list load its ads: the main thread runs while the SDK's requests are answered
        for (int i = 0; i < 100; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }

        System.out.println("The list shows " + list.getChildCount() + " of its " + list.getCount() + " rows:");
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            String text = row instanceof TextView ? ((TextView) row).getText().toString() : "ad:" + texts(row);
            System.out.println("  " + (list.getFirstVisiblePosition() + i) + ": " + text);
        }
        server.stop();
    }

    private static String texts(View view) {
        if (view instanceof TextView) return " [" + ((TextView) view).getText() + "]";

        String texts = "";
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts += texts(((ViewGroup) view).getChildAt(i));
        }
        return texts;
    }
}
