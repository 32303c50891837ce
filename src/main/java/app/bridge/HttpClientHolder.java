/*
 * Holds one process-wide OkHttpClient, built once when the class loads, that follows HTTP and
 * HTTPS redirects but does not retry after a connection failure; per-request clients are derived
 * from it.
 */
package app.bridge;

import okhttp3.OkHttpClient;

public abstract class HttpClientHolder {
    public static final OkHttpClient CLIENT;

    static {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.retryOnConnectionFailure(false);
        builder.followRedirects(true);
        builder.followSslRedirects(true);
        CLIENT = builder.build();
    }
}
