package app.bridge;

import K.P_2;

import android.content.ClipData;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import l.w_2;

import vip.ntools.app.MainActivity;

public final class ChooserResultHandler
        implements c.b_2 {
    public final Object activity;

    public ChooserResultHandler(Object activity) {
        this.activity = activity;
    }

    @Override
    public void a(Object result) {
        c.a_2 wrapped = (c.a_2) result;
        b1.f_2.e("result", wrapped);
        MainActivity activity = (MainActivity) this.activity;
        ValueCallback<Uri[]> cb = activity.uploadCallback;
        activity.uploadCallback = null;
        if (cb != null) {
            cb.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(wrapped.a, wrapped.b));
        }
    }

    public boolean commitContent(A0.d info, int flags, Bundle opts) {
        if (Build.VERSION.SDK_INT >= 25 && (flags & 1) != 0) {
            try {
                ((P.g_2) info.b).a();
            } catch (Exception e) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e);
                return false;
            }
            Parcelable token = (Parcelable) ((P.g_2) info.b).c();
            opts = opts == null ? new Bundle() : new Bundle(opts);
            opts.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", token);
        }
        P.g_2 payload = (P.g_2) info.b;
        ClipData clip = new ClipData(payload.getDescription(), new ClipData.Item(payload.d()));
        final K.c_2 request;
        if (Build.VERSION.SDK_INT >= 31) {
            request = new A0.d(clip, 2);
        } else {
            K.d legacy = new K.d();
            request = legacy;
            legacy.b = clip;
            legacy.c = 2;
        }
        payload = (P.g_2) info.b;
        request.o(payload.b());
        request.m(opts);
        final K.f_2 built = request.f();
        return P_2.h((w_2) this.activity, built) == null;
    }
}
