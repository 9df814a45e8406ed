// Stand-in for BlueMap's BlueMapMap: one map and its marker sets by id.
package de.bluecolored.bluemap.api;

import de.bluecolored.bluemap.api.markers.MarkerSet;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BlueMapMap {
    private final Map<String, MarkerSet> markerSets = new ConcurrentHashMap<>();

    public Map<String, MarkerSet> getMarkerSets() {
        return markerSets;
    }
}
