// Stand-in for Fabric Loader's ModMetadata.
package net.fabricmc.loader.api.metadata;

public record ModMetadata(String id) {
    public String getId() {
        return id;
    }
}
