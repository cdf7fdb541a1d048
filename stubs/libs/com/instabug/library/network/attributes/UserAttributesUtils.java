// Stub: part of the plain stand-in of the Instabug SDK (com.instabug.library.network.attributes): the
// helpers the app's UserAttributesRepository calls, absent from the served instabug-core 9.1.4. The
// user-attributes request (a GET with app token, user id and e-mail, and the stored hash as "If-Match")
// and the reading of its answer, a JSON object {"ttl": <seconds>, "attributes": {"<key>": "<value>", ...}}.
package com.instabug.library.network.attributes;

import com.instabug.library.model.UserAttribute;
import com.instabug.library.model.UserAttributesResponse;
import com.instabug.library.network.Request;
import com.instabug.library.network.RequestResponse;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class UserAttributesUtils {

    private UserAttributesUtils() {
    }

    static String getResponseBody(RequestResponse response) {
        Object body = response.getResponseBody();
        return body == null ? null : body.toString();
    }

    static UserAttributesResponse parseResponse(String body) throws JSONException {
        JSONObject json = new JSONObject(body);
        JSONObject attributes = json.getJSONObject("attributes");
        Map<String, String> map = new LinkedHashMap<>();
        Iterator<String> keys = attributes.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, attributes.getString(key));
        }
        return new UserAttributesResponse(json.getLong("ttl"), map);
    }

    static List<UserAttribute> toUserAttributes(Map<String, String> attributes) {
        List<UserAttribute> list = new ArrayList<>();
        for (Map.Entry<String, String> attribute : attributes.entrySet()) {
            list.add(new UserAttribute.Builder(attribute.getKey(), attribute.getValue()).build());
        }
        return list;
    }

    static Request buildRequest(String appToken, String userId, String email, String hash) {
        Request request = new Request(Request.Endpoint.USER_ATTRIBUTES, Request.RequestMethod.Get);
        request.addParameter("application_token", appToken);
        request.addParameter("user_id", userId);
        request.addParameter("email", email);
        request.addHeader(new Request.RequestParameter("If-Match", hash));
        return request;
    }
}
