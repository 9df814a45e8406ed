// Stand-in for BlueMap's Marker: a labelled marker.
package de.bluecolored.bluemap.api.markers;

public abstract class Marker {
    private final String label;

    protected Marker(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
