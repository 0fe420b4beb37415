/*
 * Local stand-in for Google Analytics' HitBuilders. The real SDK would send the built hits to a
 * public Google host; here they only go to the stand-in Tracker. Keys follow GA's parameter names
 * ("&t" hit type, "&ec" category, "&ea" action, "&el" label).
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class EventBuilder {
        private final Map<String, String> map = new HashMap<>();

        public EventBuilder(String category, String action) {
            map.put("&t", "event");
            map.put("&ec", category);
            map.put("&ea", action);
        }

        public EventBuilder setLabel(String label) {
            map.put("&el", label);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(map);
        }
    }

    public static class ScreenViewBuilder {
        /**
         * Unlike the real builder, this one has no setters for custom dimensions or metrics; it
         * only sets the hit type.
         */
        public Map<String, String> build() {
            Map<String, String> map = new HashMap<>();
            map.put("&t", "screenview");
            return map;
        }
    }
}
