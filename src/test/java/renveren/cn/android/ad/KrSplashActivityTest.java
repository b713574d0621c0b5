/*
 * Runs KrSplashActivity under Robolectric against a local HTTP server that returns one PNG for
 * every path and records each requested URI in asked. Each test points the image and report URLs
 * at that server. It then polls for a request or for the activity finishing while pumping the main
 * looper. Together the tests cover showing the ad and reporting it, closing when the image fails
 * to load, the back and skip behaviour, and tap reporting with at most one APK download.
 */
package renveren.cn.android.ad;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.view.*;
import android.widget.ImageView;

import com.renveren.android.restaurant.R;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.*;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class KrSplashActivityTest {

    /**
     * A Vector is used because the server's handler thread adds to the list while the test thread
     * reads it.
     */
    private final List<String> asked = new Vector<>();
    private String base;

    @Before
    public void startAdServer() throws Exception {
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/empty.png"));
        // Port 0 lets the system choose a free port, and base is built from the port that was
        // actually bound.
        HttpServer server = HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String uri = ex.getRequestURI().toString();
            asked.add(uri);
            // /missing.png still gets the PNG body, so the 404 status alone is what makes the load
            // fail.
            ex.sendResponseHeaders(uri.equals("/missing.png") ? 404 : 200, png.length);
            ex.getResponseBody().write(png);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * setup() runs create, start and resume. An apk of null sets up the case where no download
     * should happen.
     */
    private ActivityController<KrSplashActivity> start(String img, String apk) {
        return Robolectric.buildActivity(KrSplashActivity.class, new Intent().putExtra("kr_img_url", base + img)
                .putExtra("kr_apk_url", apk).putExtra("kr_apk_name", "menu.apk")
                .putExtra("kr_report_url", base + "/r").putExtra("kr_ad_id", "ad7")).setup();
    }

    private void await(java.util.function.BooleanSupplier done) throws Exception {
        // Polls up to 100 times at 50 ms, about 5 seconds in all. Idling the main looper runs the
        // callbacks that background work has posted.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    private void assertClosed(Activity activity) {
        // Result code 2 together with the extra "splashFinish" is how the activity signals that it
        // closed itself.
        assertEquals(2, shadowOf(activity).getResultCode());
        assertEquals("splashFinish", shadowOf(activity).getResultIntent().getStringExtra("result"));
    }

    private ImageView ad(Activity activity) {
        return (ImageView) ((ViewGroup) activity.findViewById(R.id.splash_container)).getChildAt(0);
    }

    @Test
    public void imageShowsAndIsReportedOrItsFailureCloses() throws Exception {
        Activity activity = start("/ad.png", null).get();
        // Asking the server for /r?ad_id=ad7&type=show shows that the image loaded and its display
        // was reported.
        await(() -> asked.contains("/r?ad_id=ad7&type=" + DownloadUtils.AD_REPORT[2]));
        assertTrue(ad(activity).getDrawable() instanceof android.graphics.drawable.TransitionDrawable);
        assertTrue(activity.findViewById(R.id.skip_view).isShown());
        Activity failed = start("/missing.png", null).get();
        await(failed::isFinishing);
        assertClosed(failed);
    }

    @Test
    public void backKeyStaysSkipClosesAtOnceOrOnReturn() {
        Activity activity = start("/ad.png", null).get();
        // The back key is consumed (onKeyDown returns true), yet the activity keeps running.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, null));
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.skip_view).performClick();
        assertClosed(activity);
        // While the activity is paused, skip is held back and only takes effect on resume.
        ActivityController<KrSplashActivity> away = start("/ad.png", null).pause();
        away.get().findViewById(R.id.skip_view).performClick();
        assertFalse(away.get().isFinishing());
        assertClosed(away.resume().get());
    }

    @Test
    public void tapReportsAndDownloadsOnceOnlyWithApkUrl() throws Exception {
        // A tap with no APK URL must enqueue nothing. With one, the two taps below must still
        // produce exactly one request.
        ad(start("/ad.png", null).get()).performClick();
        Activity activity = start("/ad.png", base + "/menu.apk").get();
        ad(activity).performClick();
        ad(activity).performClick();
        await(() -> asked.contains("/r?ad_id=ad7&type=" + DownloadUtils.AD_REPORT[3]));
        DownloadManager downloads = activity.getSystemService(DownloadManager.class);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals(base + "/menu.apk", shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
    }
}
