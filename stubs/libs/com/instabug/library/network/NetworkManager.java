// Stub: part of the plain stand-in of the Instabug SDK (com.instabug.library.network), replacing the served
// instabug-core 9.1.4 (see Instabug.java). Builds requests to the Instabug service and sends them over
// HttpURLConnection when the returned Observable is subscribed; it emits the response whatever its status
// and fails on a connection error. A header without a value is not sent.
package com.instabug.library.network;

import android.content.Context;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import io.reactivex.Observable;

public class NetworkManager {

    public Request buildRequest(Context context, Request.Endpoint endpoint, Request.RequestMethod method)
            throws JSONException {
        Request request = new Request(endpoint, method);
        request.addParameter("application_package", context.getPackageName());
        return request;
    }

    public Observable<RequestResponse> doRequest(final Request request) {
        return Observable.fromCallable(new Callable<RequestResponse>() {
            @Override
            public RequestResponse call() throws IOException {
                return send(request);
            }
        });
    }

    private RequestResponse send(Request request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getRequestUrl()).openConnection();
        try {
            connection.setRequestMethod(request.getRequestMethod().name().toUpperCase(Locale.US));
            for (Request.RequestParameter header : request.getHeaders()) {
                if (header.getValue() != null) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            String body = request.getRequestBody();
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            int code = connection.getResponseCode();
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (header.getKey() != null && !header.getValue().isEmpty()) {
                    headers.put(header.getKey(), header.getValue().get(0));
                }
            }
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new RequestResponse(code, headers, in == null ? "" : read(in));
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toString("UTF-8");
    }
}
