// Stub: part of the plain stand-in of the Instabug SDK (com.instabug.library.network), replacing the served
// instabug-core 9.1.4 (see Instabug.java). A response of the Instabug service: status code, headers (names
// matched ignoring case) and the body text.
package com.instabug.library.network;

import java.util.Map;

public class RequestResponse {

    private final int responseCode;
    private final Map<String, String> headers;
    private final Object responseBody;

    public RequestResponse(int responseCode, Map<String, String> headers, Object responseBody) {
        this.responseCode = responseCode;
        this.headers = headers;
        this.responseBody = responseBody;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public Object getResponseBody() {
        return responseBody;
    }

    @Override
    public String toString() {
        return "Response code: " + responseCode + ", headers: " + headers + ", body: " + responseBody;
    }
}
