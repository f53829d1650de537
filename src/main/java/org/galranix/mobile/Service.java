/*
 * Validates an HTTPS origin and builds the network clients for it: an OkHttpClient for the
 * WebSocket stream and HttpsURLConnection for JSON API calls, both with redirects disabled. When a
 * PEM certificate is supplied, both use one SSL socket factory whose trust store holds only that
 * certificate; otherwise the platform defaults apply. call sends one request under /api/v1 and
 * returns the parsed JSON object, throwing Status for any non-200 code.
 */
package org.galranix.mobile;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

final class Service {
    /**
     * Carries the HTTP status of a non-200 response so callers can branch on code.
     */
    static final class Status extends IOException { final int code; Status(int code) { this.code = code; } }
    final String origin;
    final OkHttpClient stream;
    private final SSLSocketFactory sockets;

    Service(String address, String pem) throws Exception {
        URI uri = new URI(address.trim());
        // Accepts only a bare https origin with a host, and with no user info, query, fragment or
        // path other than a single slash.
        if (!"https".equals(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null || uri.getQuery() != null || uri.getFragment() != null || (!uri.getPath().isEmpty() && !uri.getPath().equals("/"))) throw new IllegalArgumentException("请输入 HTTPS 来源地址");
        // The raw authority keeps any port as written, and the rebuilt origin has no trailing
        // slash, so paths can be appended directly.
        origin = "https://" + uri.getRawAuthority();
        OkHttpClient.Builder builder = new OkHttpClient.Builder().followRedirects(false).followSslRedirects(false);
        if (pem.trim().isEmpty()) {
            sockets = null;
            stream = builder.build();
            return;
        }
        // Trust only the supplied CA certificate.
        byte[] encoded = Base64.decode(pem.replace("-----BEGIN CERTIFICATE-----", "").replace("-----END CERTIFICATE-----", ""), Base64.DEFAULT);
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        store.load(null);
        store.setCertificateEntry("room-ca", CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(encoded)));
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, factory.getTrustManagers(), null);
        sockets = context.getSocketFactory();
        // OkHttp takes the trust manager alongside the socket factory, so the first one from the
        // same factory is passed.
        stream = builder.sslSocketFactory(sockets, (X509TrustManager) factory.getTrustManagers()[0]).build();
    }

    JSONObject call(String method, String path, JSONObject body, String token) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(origin + "/api/v1" + path).openConnection();
        try {
            // Uses the same socket factory as the stream, so API calls and the WebSocket follow
            // one trust policy.
            if (sockets != null) connection.setSSLSocketFactory(sockets);
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(6500);
            connection.setReadTimeout(6500);
            connection.setRequestMethod(method);
            if (!token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
            // POST and DELETE always carry a JSON body, an empty object when none is given; other
            // methods send a body only when one is passed.
            if (body == null && ("POST".equals(method) || "DELETE".equals(method))) body = new JSONObject();
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            // Any code other than exactly 200, including other 2xx codes and redirects, is thrown
            // as Status before the body is read.
            if (code != 200) throw new Status(code);
            try (InputStream in = connection.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                for (int read; (read = in.read(buffer)) != -1;) {
                    // Cap response bodies at 4 MiB.
                    if (out.size() + read > 4 * 1024 * 1024) throw new IOException();
                    out.write(buffer, 0, read);
                }
                // A body that is not a JSON object makes the constructor throw instead of
                // returning.
                return new JSONObject(out.toString("UTF-8"));
            }
        } finally {
            // Runs on every path, including thrown Status and size-cap errors.
            connection.disconnect();
        }
    }
}
