package com.norvivex.recorder.network;

import com.norvivex.recorder.security.tls.NorvivexTls;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * Builds the Apache HTTP clients of the program, all on the program's own TLS setup: the trust
 * manager and hostname verifier of {@link NorvivexTls}.
 */
public final class HttpClientFactory {

    private static final HttpClientFactory INSTANCE = new HttpClientFactory();

    private HttpClientFactory() {}

    public static HttpClientFactory getInstance() {
        return INSTANCE;
    }

    /**
     * A client without timeouts of its own.
     */
    public CloseableHttpClient build() {
        return builder().build();
    }

    /**
     * A client whose connect, connection-request and socket timeouts are all {@code timeoutMs}.
     */
    public CloseableHttpClient build(int timeoutMs) {
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(timeoutMs)
                .setConnectionRequestTimeout(timeoutMs)
                .setSocketTimeout(timeoutMs)
                .build();
        return builder().setDefaultRequestConfig(config).build();
    }

    private HttpClientBuilder builder() {
        return HttpClientBuilder.create()
                .setSSLSocketFactory(new SSLConnectionSocketFactory(NorvivexTls.context(), NorvivexTls.hostnameVerifier()));
    }
}
