/*
 * Bridges two Android callbacks for MainActivity. The first delivers the file chooser activity's
 * result to the WebView's pending upload callback. The second turns rich content committed by an
 * input method into a ContentInfoCompat and hands it to the view's receive-content pipeline.
 */
package app.bridge;

import android.content.ClipData;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.core.view.ContentInfoCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;

import kotlin.jvm.internal.Intrinsics;

import vip.ntools.app.MainActivity;

public final class ChooserResultHandler
        implements ActivityResultCallback {
    public final Object activity;

    public ChooserResultHandler(Object activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityResult(Object result) {
        ActivityResult activityResult = (ActivityResult) result;
        Intrinsics.checkNotNullParameter(activityResult, "result");
        MainActivity activity = (MainActivity) this.activity;
        // The pending callback is taken and cleared before use, so it is delivered at most once; a
        // result that arrives with no pending callback is ignored.
        ValueCallback<Uri[]> callback = activity.uploadCallback;
        activity.uploadCallback = null;
        if (callback != null) {
            // parseResult converts the result code and the returned intent into the Uri array the
            // WebView expects.
            callback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(activityResult.getResultCode(), activityResult.getData()));
        }
    }

    public boolean commitContent(InputContentInfoCompat info, int flags, Bundle opts) {
        // Read permission on the content Uri is requested only on API 25 and later, and only when
        // the input method granted it; if the request fails, the method returns false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 && (flags & InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
            try {
                info.requestPermission();
            } catch (Exception e) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e);
                return false;
            }
            Parcelable token = (Parcelable) info.unwrap();
            // The caller's extras are copied rather than changed in place before the unwrapped
            // content info is attached.
            opts = opts == null ? new Bundle() : new Bundle(opts);
            opts.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", token);
        }
        ClipData clip = new ClipData(info.getDescription(), new ClipData.Item(info.getContentUri()));
        final ContentInfoCompat built = new ContentInfoCompat.Builder(clip, ContentInfoCompat.SOURCE_INPUT_METHOD)
                .setLinkUri(info.getLinkUri())
                .setExtras(opts)
                .build();
        // performReceiveContent returns whatever was not consumed, so true means the view accepted
        // all of the content.
        return ViewCompat.performReceiveContent((View) this.activity, built) == null;
    }
}
