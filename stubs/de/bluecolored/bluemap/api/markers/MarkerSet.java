// Stand-in for BlueMap's MarkerSet: a labelled layer of markers, hidden by default or not.
package de.bluecolored.bluemap.api.markers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MarkerSet {
    /**
     * BlueMap's MarkerSet has setters for its label and defaultHidden, but this stub fixes both
     * when the set is built.
     */
    private final String label;
    private final boolean defaultHidden;
    private final Map<String, Marker> markers = new ConcurrentHashMap<>();

    private MarkerSet(String label, boolean defaultHidden) {
        this.label = label;
        this.defaultHidden = defaultHidden;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getLabel() {
        return label;
    }

    public boolean isDefaultHidden() {
        return defaultHidden;
    }

    public Map<String, Marker> getMarkers() {
        return markers;
    }

    public static class Builder {
        private String label;
        private boolean defaultHidden;

        public Builder label(String text) {
            label = text;
            return this;
        }

        public Builder defaultHidden(boolean hidden) {
            defaultHidden = hidden;
            return this;
        }

        public MarkerSet build() {
            if (label == null) throw new IllegalStateException("label is required");
            return new MarkerSet(label, defaultHidden);
        }
    }
}
