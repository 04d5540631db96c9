/*
 * Runs MainActivity under Robolectric and checks its ad banner. The ad SDKs' fillForTest hooks
 * decide which ad the AdView shows, and a local HttpServer serves remote configurations to
 * AdManager. fetch drives one remote fetch and idles the host until the new configuration is in
 * place or AdManager has logged a failure from this fetch.
 */
package com.brinedor.adcommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.brinedor.superflashlight.AndroidHost;
import com.brinedor.superflashlight.MainActivity;
import com.brinedor.superflashlight.R;
import com.duapps.ad.list.DuNativeAdsManager;
import com.facebook.ads.NativeAd;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdBannerTest {
    private static final String POSITION = "flashlight_main_banner";
    private final AndroidHost host = new AndroidHost();
    /**
     * This is the singleton that the app's AdView also reads, so configuration set here is what
     * the banner sees.
     */
    private final AdManager manager = AdManager.instance(RuntimeEnvironment.getApplication());

    @After
    public void tearDown() {
        // Destroys the launched activity and its services so their threads end between tests.
        host.stopAll();
    }

    /**
     * Looks inside R.id.ad_banner so the texts come from the ad view and not from another view
     * that uses the same ids.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(R.id.ad_banner).findViewById(id)).getText().toString();
    }

    @Test
    public void facebookAdShowsInBanner() throws Exception {
        // Gives the Facebook native ad a fill before launch, and the banner must then show its
        // title and its call to action.
        NativeAd.fillForTest("Fb title", "Fb body", "Install");
        MainActivity activity = host.launch().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.adview_parent).getVisibility());
        assertEquals("Fb title", text(activity, R.id.ad_title));
        assertEquals("Install", text(activity, R.id.ad_btn));
    }

    @Test
    public void duAdShowsWhenFacebookHasNoFill() throws Exception {
        // Only the Du manager is filled here, and the test expects the banner to show that ad's
        // title and body.
        DuNativeAdsManager.fillForTest(new com.duapps.ad.entity.strategy.NativeAd(7, "Du title", "Du body", "Open", "http://cover"));
        MainActivity activity = host.launch().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.adview_parent).getVisibility());
        assertEquals("Du title", text(activity, R.id.ad_title));
        assertEquals("Du body", text(activity, R.id.ad_body));
    }

    private void fetch(String url) throws Exception {
        // Clearing the log first keeps errors from earlier fetches from satisfying the wait.
        ShadowLog.reset();
        manager.setUrlAddress(url);
        manager.fetchAdConfigInfo();
        assertTrue(host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The wait ends either when the position has exactly one platform, meaning a new
                // configuration was applied, or when a failure was logged. A failing fetch
                // therefore does not time out, and assertTrue fails only when neither happens
                // within the wait.
                return manager.getPlatforms(POSITION).size() == 1 || ShadowLog.getLogsForTag("AdManager").stream()
                        .anyMatch(log -> !log.msg.contains("adconfig.example")); // not the app's own fetch
            }
        }));
    }

    @Test
    public void remoteConfigReplacesBundledOneOnlyWhenItParses() throws Exception {
        // A one-element array lets the handler lambda see the body changed later. The first answer
        // is text that cannot parse as JSON.
        final String[] body = {"not json"};
        // Port 0 lets the system choose a free port, which is read back through
        // getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body[0].getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/ads.json";
        // Binding and then closing a socket gives a port with nothing listening, so the second
        // fetch fails at connection.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        try {
            fetch(url);
            fetch("http://127.0.0.1:" + closed.getLocalPort() + "/ads.json");
            // Neither the unparsable body nor the refused connection changed anything: the
            // position still has two platforms and its two-platform banner layout.
            assertEquals(2, manager.getPlatforms(POSITION).size());
            assertEquals(R.layout.adcommon_main_banner_two, manager.getLayout(POSITION));

            // A valid configuration with one baidu platform, no cacheSize and layout number 74.
            // getLayout must then give 0, since 74 has no entry in the layouts map.
            body[0] = "{\"" + POSITION + "\": {\"layout\": 74, \"platforms\": [{\"from\": \"baidu\", \"id\": \"20002\"}]}}";
            fetch(url);
            assertEquals("baidu", manager.getPlatforms(POSITION).get(0).getFrom());
            assertEquals(0, manager.getLayout(POSITION));
        } finally {
            // stop(0) shuts the server down without waiting for open exchanges.
            server.stop(0);
        }
    }
}
