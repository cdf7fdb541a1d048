// Stub: part of the plain stand-in of the Instabug SDK (com.instabug.library.network), replacing the served
// instabug-core 9.1.4 (see Instabug.java). A request to the Instabug service: endpoint, method, headers and
// parameters (the query string of a GET, a JSON object body otherwise). BASE_URL is the stub server's
// Instabug endpoints on this machine (the app's default server); it is not final, so that a test can point
// the SDK at its own port.
package com.instabug.library.network;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Request {

    public static String BASE_URL = "http://localhost:3000/instabug";

    private final Endpoint endpoint;
    private final RequestMethod requestMethod;
    private final List<RequestParameter> headers = new ArrayList<>();
    private final Map<String, String> parameters = new LinkedHashMap<>();

    public Request(Endpoint endpoint, RequestMethod requestMethod) {
        this.endpoint = endpoint;
        this.requestMethod = requestMethod;
    }

    public RequestMethod getRequestMethod() {
        return requestMethod;
    }

    public void addHeader(RequestParameter header) {
        headers.add(header);
    }

    public List<RequestParameter> getHeaders() {
        return headers;
    }

    public void addParameter(String key, String value) {
        parameters.put(key, value);
    }

    public String getRequestUrl() {
        StringBuilder url = new StringBuilder(BASE_URL).append(endpoint.path);
        if (requestMethod == RequestMethod.Get) {
            char separator = '?';
            for (Map.Entry<String, String> parameter : parameters.entrySet()) {
                if (parameter.getValue() == null) continue;
                try {
                    url.append(separator).append(URLEncoder.encode(parameter.getKey(), "UTF-8"))
                            .append('=').append(URLEncoder.encode(parameter.getValue(), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    throw new AssertionError(e);
                }
                separator = '&';
            }
        }
        return url.toString();
    }

    /** The JSON body, or null for a GET (whose parameters are in the URL). */
    public String getRequestBody() {
        return requestMethod == RequestMethod.Get ? null : new JSONObject(parameters).toString();
    }

    @Override
    public String toString() {
        return requestMethod + " " + getRequestUrl();
    }

    public enum Endpoint {
        APP_SETTINGS("/features"),
        USER_ATTRIBUTES("/users/attributes"),
        REPORT_BUG("/bugs");

        private final String path;

        Endpoint(String path) {
            this.path = path;
        }
    }

    public enum RequestMethod {
        Get, Post
    }

    public static class RequestParameter {

        private final String key;
        private final String value;

        public RequestParameter(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }
    }

    public interface Callbacks<T, E> {
        void onSucceeded(T response);

        void onFailed(E error);
    }
}
