/*
 * A chooser result gives a one-element Uri array only for RESULT_OK with a data Uri. A cancel, a
 * missing intent or an intent without a Uri all give null.
 */
package vip.ntools.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The WebView provider's part of FileChooserParams.parseResult, which Robolectric lacks. */
@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return null;
        }
        return new Uri[]{data.getData()};
    }
}
