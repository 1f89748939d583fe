// Stand-in for the Google Analytics v3 MapBuilder: builds a hit's fields as a map of
// measurement-protocol keys ("&t", "&ec", ...).
package com.google.analytics.tracking.android;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MapBuilder {
    private final Map<String, String> fields = new LinkedHashMap<>();

    private MapBuilder(String hitType) {
        fields.put("&t", hitType);
    }

    public static MapBuilder createAppView() {
        return new MapBuilder("appview");
    }

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        return new MapBuilder("event")
                .put("&ec", category)
                .put("&ea", action)
                .put("&el", label)
                .put("&ev", value == null ? null : value.toString());
    }

    public static MapBuilder createException(String description, Boolean fatal) {
        return new MapBuilder("exception")
                .put("&exd", description)
                .put("&exf", fatal == null ? null : (fatal ? "1" : "0"));
    }

    /**
     * Private here; the library's MapBuilder offers public set and get for any field.
     */
    private MapBuilder put(String key, String value) {
        if (value != null) {
            fields.put(key, value);
        }
        return this;
    }

    public Map<String, String> build() {
        return new LinkedHashMap<>(fields);
    }
}
