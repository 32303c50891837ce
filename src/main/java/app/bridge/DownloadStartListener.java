/*
 * Hands WebView downloads to another app by firing an ACTION_VIEW intent for the download URL,
 * ignoring user agent, disposition, MIME type and length. If no app can take it or the launch
 * throws, a short toast is shown instead.
 */
package app.bridge;

import android.content.Intent;
import android.net.Uri;
import android.webkit.DownloadListener;
import android.widget.Toast;

import vip.ntools.app.MainActivity;

public final class DownloadStartListener implements DownloadListener {
    public final MainActivity activity;

    public DownloadStartListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDownloadStart(String url, String ua, String disposition, String mime, long length) {
        MainActivity context = this.activity;
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Toast.makeText(context, "无法打开下载链接", Toast.LENGTH_SHORT).show();
        }
    }
}
