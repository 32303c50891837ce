/*
 * Runs a native HTTP request for the web page when kind is 0. It reads url, method, timeoutMs,
 * headers and body from a JSON params object and builds an OkHttp request on a client derived from
 * HttpClientHolder.CLIENT. It then executes the request synchronously and reports status, body,
 * content type and elapsed time through the activity's sendSuccess or sendError, keyed by
 * requestId. Because call.execute blocks, run belongs on a background thread. Other kind values
 * fall through and do nothing.
 */
package app.bridge;

import android.net.Uri;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import vip.ntools.app.MainActivity;

public final class BackgroundTask implements Runnable {
    /**
     * kind selects the job, and only 0 is handled; in that case params, activity and requestId are
     * cast to JSONObject, MainActivity and String.
     */
    public final int kind;
    public final Object params;
    public final Object activity;
    public final Object requestId;

    public BackgroundTask(Object params, Object activity, Object requestId, int kind) {
        this.kind = kind;
        this.params = params;
        this.activity = activity;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        String message;
        switch (this.kind) {
            case 0:
                JSONObject params = (JSONObject) this.params;
                MainActivity activity = (MainActivity) this.activity;
                String requestId = (String) this.requestId;
                // The start time is taken before validation, so ms covers URL parsing, the network
                // call and reading the whole body.
                long startMs = System.currentTimeMillis();
                try {
                    // The URL is trimmed once, so the scheme check and the request both see the
                    // same string.
                    String url = StringsKt.trim(params.optString("url")).toString();
                    Uri uri = Uri.parse(url);
                    String scheme = uri.getScheme();
                    String lowerScheme = scheme == null ? null : scheme.toLowerCase(Locale.ROOT);
                    if (!Intrinsics.areEqual(lowerScheme, "http") && !Intrinsics.areEqual(lowerScheme, "https")) {
                        activity.sendError(requestId, "NATIVE_HTTP_URL", "只支持 http/https 地址");
                        return;
                    }
                    String method = params.optString("method", "GET").toUpperCase(Locale.ROOT);
                    // The timeout defaults to 8000 ms and is clamped into 2000..15000, so 500
                    // becomes 2000 and 30000 becomes 15000.
                    long timeoutMs = params.optLong("timeoutMs", 8000L);
                    if (timeoutMs < 2000) timeoutMs = 2000;
                    if (timeoutMs > 15000) timeoutMs = 15000;
                    JSONObject headers = params.optJSONObject("headers");
                    if (headers == null) headers = new JSONObject();
                    String body = params.optString("body", "");

                    Request.Builder reqBuilder = new Request.Builder();
                    reqBuilder.url(url);
                    Iterator<String> keys = headers.keys();
                    while (keys.hasNext()) {
                        String name = keys.next();
                        // These header names are skipped case-insensitively because OkHttp fills
                        // them in itself; headers whose value is empty are dropped as well.
                        if (StringsKt.equals(name, "Content-Length", true) || StringsKt.equals(name, "Host", true) || StringsKt.equals(name, "Connection", true) || StringsKt.equals(name, "Accept-Encoding", true))
                            continue;
                        String value = headers.optString(name, "");
                        if (value.length() > 0) reqBuilder.header(name, value);
                    }
                    RequestBody reqBody = null;
                    // Only the three POST variants get a body; GET and any other method string
                    // keep reqBody null.
                    switch (method) {
                        case "POST":
                            String requestType = headers.optString("Content-Type");
                            // Plain POST takes its media type from the caller's Content-Type
                            // header and falls back to JSON UTF-8 when that header is missing or
                            // blank.
                            if (StringsKt.isBlank(requestType)) requestType = "application/json; charset=UTF-8";
                            reqBody = RequestBody.create(body, MediaType.parse(requestType));
                            break;
                        case "POST_JSON":
                            reqBody = RequestBody.create(body, MediaType.parse("application/json; charset=UTF-8"));
                            break;
                        case "POST_FORM":
                            reqBody = RequestBody.create(body, MediaType.parse("application/x-www-form-urlencoded; charset=UTF-8"));
                            break;
                    }
                    // Every method other than GET is sent as POST
                    reqBuilder.method("GET".equals(method) ? "GET" : "POST", reqBody);

                    // newBuilder shares the holder's connection pool and settings, and only the
                    // read timeout is overridden for this call.
                    OkHttpClient.Builder clientBuilder = HttpClientHolder.CLIENT.newBuilder();
                    clientBuilder.readTimeout(timeoutMs, TimeUnit.MILLISECONDS);
                    OkHttpClient client = clientBuilder.build();
                    Call call = client.newCall(reqBuilder.build());

                    // try-with-resources closes the response and its body stream even if building
                    // the result JSON throws.
                    try (Response resp = call.execute()) {
                        int status = resp.code();
                        ResponseBody bodyObj = resp.body();
                        String bodyStr = bodyObj != null ? bodyObj.string() : "";
                        String contentType = resp.header("Content-Type");
                        long elapsed = System.currentTimeMillis() - startMs;
                        // Any HTTP status is reported through sendSuccess; ok is true only for
                        // 200..299, so 204 gives true and 404 gives false with the body still
                        // returned.
                        JSONObject result = new JSONObject()
                                .put("status", status)
                                .put("ok", status >= 200 && status < 300)
                                .put("body", bodyStr)
                                .put("contentType", contentType != null ? contentType : "")
                                .put("ms", elapsed);
                        activity.sendSuccess(result, requestId);
                    }
                } catch (SocketTimeoutException e) {
                    // A read that outlasts timeoutMs lands here; these specific catches must stay
                    // ahead of the final Exception branch, which would otherwise take them.
                    activity.sendError(requestId, "NATIVE_HTTP_TIMEOUT", "请求超时");
                } catch (UnknownHostException e) {
                    message = e.getMessage();
                    activity.sendError(requestId, "NATIVE_HTTP_CONNECT", "域名解析失败：" + (message == null ? "" : message));
                } catch (SSLException e) {
                    message = e.getMessage();
                    activity.sendError(requestId, "NATIVE_HTTP_CONNECT", "TLS 失败：" + (message == null ? "" : message));
                } catch (ConnectException e) {
                    message = e.getMessage();
                    activity.sendError(requestId, "NATIVE_HTTP_CONNECT", "连接失败：" + (message == null ? "" : message));
                } catch (Exception e) {
                    message = e.getMessage();
                    activity.sendError(requestId, "NATIVE_HTTP_ERROR", message == null ? e.getClass().getSimpleName() : message);
                }
                break;
        }
    }
}
