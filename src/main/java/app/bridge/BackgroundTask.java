package app.bridge;

import android.content.Context;
import android.net.Uri;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

import p1.s_2;
import p1.t_2;
import p1.v_2;
import p1.x_2;
import p1.y_2;

import vip.ntools.app.MainActivity;

public final class BackgroundTask implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object requestId;

    public BackgroundTask(Object first, Object second, Object requestId, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        String savedError;
        switch (this.kind) {
            case 0:
                JSONObject params = (JSONObject) this.first;
                MainActivity activity = (MainActivity) this.second;
                String requestId = (String) this.requestId;
                long startMs = System.currentTimeMillis();
                try {
                    String url = i1.d.W(params.optString("url")).toString();
                    Uri uri = Uri.parse(url);
                    String scheme = uri.getScheme();
                    String sch = scheme == null ? null : scheme.toLowerCase(Locale.ROOT);
                    if (!b1.f_2.a(sch, "http") && !b1.f_2.a(sch, "https")) {
                        activity.sendError(requestId, "NATIVE_HTTP_URL", "只支持 http/https 地址");
                        return;
                    }
                    String method = params.optString("method", "GET").toUpperCase(Locale.ROOT);
                    long timeoutMs = params.optLong("timeoutMs", 8000L);
                    if (timeoutMs < 2000) timeoutMs = 2000;
                    if (timeoutMs > 15000) timeoutMs = 15000;
                    JSONObject headers = params.optJSONObject("headers");
                    if (headers == null) headers = new JSONObject();
                    String body = params.optString("body", "");

                    H.e_2 reqBuilder = new H.e_2();
                    reqBuilder.n(url);
                    Iterator<String> keys = headers.keys();
                    while (keys.hasNext()) {
                        String k = keys.next();
                        if (i1.l_2.B(k, "Content-Length") || i1.l_2.B(k, "Host") || i1.l_2.B(k, "Connection") || i1.l_2.B(k, "Accept-Encoding"))
                            continue;
                        String v = headers.optString(k, "");
                        if (v.length() > 0) reqBuilder.h(k, v);
                    }
                    v_2 reqBody = null;
                    switch (method) {
                        case "POST":
                            String ct = headers.optString("Content-Type");
                            if (i1.d.N(ct)) ct = "application/json; charset=UTF-8";
                            reqBody = f1.d.g(body, f1.d.m(ct));
                            break;
                        case "POST_JSON":
                            reqBody = f1.d.g(body, f1.d.m("application/json; charset=UTF-8"));
                            break;
                        case "POST_FORM":
                            reqBody = f1.d.g(body, f1.d.m("application/x-www-form-urlencoded; charset=UTF-8"));
                            break;
                    }
                    // Every method other than GET is sent as POST
                    reqBuilder.i("GET".equals(method) ? "GET" : "POST", reqBody);

                    s_2 clientBuilder = HttpClientHolder.CLIENT.a();
                    clientBuilder.c(timeoutMs, TimeUnit.MILLISECONDS);
                    t_2 client = new t_2(clientBuilder);
                    t1.i call = new t1.i(client, reqBuilder.a());

                    try (x_2 resp = call.c()) {
                        int status = resp.d;
                        y_2 bodyObj = resp.g;
                        String bodyStr = bodyObj != null ? bodyObj.f() : "";
                        String contentType = x_2.a("Content-Type", resp);
                        long elapsed = System.currentTimeMillis() - startMs;
                        JSONObject result = new JSONObject()
                                .put("status", status)
                                .put("ok", status >= 200 && status < 300)
                                .put("body", bodyStr)
                                .put("contentType", contentType != null ? contentType : "")
                                .put("ms", elapsed);
                        activity.sendSuccess(result, requestId);
                    }
                } catch (SocketTimeoutException e) {
                    activity.sendError(requestId, "NATIVE_HTTP_TIMEOUT", "请求超时");
                } catch (UnknownHostException e) {
                    savedError = e.getMessage();
                    activity.sendError(requestId, "NATIVE_HTTP_CONNECT", "域名解析失败：" + (savedError == null ? "" : savedError));
                } catch (SSLException e) {
                    savedError = e.getMessage();
                    activity.sendError(requestId, "NATIVE_HTTP_CONNECT", "TLS 失败：" + (savedError == null ? "" : savedError));
                } catch (ConnectException e) {
                    savedError = e.getMessage();
                    activity.sendError(requestId, "NATIVE_HTTP_CONNECT", "连接失败：" + (savedError == null ? "" : savedError));
                } catch (Exception e) {
                    savedError = e.getMessage();
                    activity.sendError(requestId, "NATIVE_HTTP_ERROR", savedError == null ? e.getClass().getSimpleName() : savedError);
                }
                break;
            default:
                A0.d config = (A0.d) this.first;
                final x1.l_2 callback = (x1.l_2) this.second;
                final ThreadPoolExecutor threadPoolExecutor = (ThreadPoolExecutor) this.requestId;
                config.getClass();
                try {
                    T.g_2 provider = x1.d.v((Context) config.b);
                    if (provider == null) {
                        throw new RuntimeException("EmojiCompat font provider not available on this device.");
                    }
                    T.r_2 loader = (T.r_2) (T.i) provider.b;
                    synchronized (loader.d_3) {
                        loader.f = threadPoolExecutor;
                    }
                    ((T.i) provider.b).s(new T.l_2(callback, threadPoolExecutor));
                    return;
                } catch (Throwable th) {
                    callback.T(th);
                    threadPoolExecutor.shutdown();
                    return;
                }
        }
    }
}
