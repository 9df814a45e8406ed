// Stand-in for BlueMap's BlueMapWorld: the maps rendered of one world.
package de.bluecolored.bluemap.api;

import java.util.Collection;
import java.util.List;

public class BlueMapWorld {
    private final List<BlueMapMap> maps;

    public BlueMapWorld(List<BlueMapMap> maps) {
        this.maps = List.copyOf(maps);
    }

    public Collection<BlueMapMap> getMaps() {
        return maps;
    }
}
