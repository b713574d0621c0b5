/*
 * Sends ad event reports as fire-and-forget HTTP GET requests on a new background thread, and
 * passes APK downloads to the system DownloadManager. The context given to the constructor is kept
 * only so that downloadAPK can reach the download service.
 */
package renveren.cn.android.ad;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.net.URL;

public class DownloadUtils {

    /**
     * The tests pick report types by index here, with 2 for a shown ad and 3 for a click, so
     * reordering this array changes what gets reported.
     */
    public static final String[] AD_REPORT = {"request", "response", "show", "click"};

    private Context context;

    public DownloadUtils(Context context) {
        this.context = context;
    }

    public void adDataReport(String reportUrl, String adId, String type) {
        final String url = Uri.parse(reportUrl).buildUpon().appendQueryParameter("ad_id", adId)
                .appendQueryParameter("type", type).build().toString();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Opening the stream sends the request, and the body is never read. A failure
                    // is only logged and never retried.
                    new URL(url).openStream().close();
                } catch (Exception e) {
                    Log.e("DownloadUtils", url, e);
                }
            }
        }).start();
    }

    public void downloadAPK(String apkUrl, String apkName) {
        // The file is saved under apkName in the public Downloads folder, and its notification
        // stays visible after the download completes.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(apkUrl)).setTitle(apkName)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, apkName)
                .setMimeType("application/vnd.android.package-archive")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
    }
}
