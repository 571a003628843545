package tv.beldavik.myninmedia.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Request parameters, sent as string fields. A null value is not sent.
 */
public class HttpParams {
    private final HashMap<String, String> map = new HashMap<>();

    public static HttpParams createInstance() {
        return new HttpParams();
    }

    public HttpParams put(String key, String value) {
        map.put(key, value);
        return this;
    }

    public Map<String, String> getMap() {
        return map;
    }
}
