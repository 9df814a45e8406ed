// Stand-in for BlueMap's POIMarker: a labelled point on the map.
package de.bluecolored.bluemap.api.markers;

public class POIMarker extends Marker {
    private final double[] position;

    private POIMarker(String label, double[] position) {
        super(label);
        this.position = position;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** x, y, z */
    public double[] getPosition() {
        // BlueMap returns a Vector3d here, but this stub hands out a copied x, y, z array.
        return position.clone();
    }

    public static class Builder {
        private String label;
        private double[] position = new double[3];

        public Builder label(String text) {
            label = text;
            return this;
        }

        public Builder position(double x, double y, double z) {
            position = new double[]{x, y, z};
            return this;
        }

        public POIMarker build() {
            if (label == null) throw new IllegalStateException("label is required");
            return new POIMarker(label, position);
        }
    }
}
