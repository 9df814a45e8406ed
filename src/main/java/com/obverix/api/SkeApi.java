package com.obverix.api;

import com.obverix.detect.Detector;
import com.obverix.detect.DetectorRegistry;

import java.util.List;

import net.minecraft.resources.Identifier;

/**
 * The registration facade a third-party mod reaches from its
 * {@link SkeEntrypoint}.
 */
public final class SkeApi {
    private final DetectorRegistry registry;

    /**
     * The registry is shared, so detectors registered here go into the same registry the recipe
     * injector reads.
     */
    public SkeApi(DetectorRegistry registry) {
        this.registry = registry;
    }

    /**
     * The minimal registration: {@code item} detects {@code entity}, with no
     * name, lore or color override.
     */
    public void registerDetector(Identifier item, Identifier entity) {
        registerDetector(item, entity, null, null, null);
    }

    /** As above, with a name, lore and/or color override. Any may be null. */
    public void registerDetector(Identifier item, Identifier entity,
                                 String name, String lore, String color) {
        // Defaults used by both short forms: the single item as the only attuning item, glint on,
        // no head-name requirement, AUTO mode, drop off.
        registry.registerFromApi(new Detector(List.of(item), entity,
                name, lore, color, true, null, Detector.Mode.AUTO, false));
    }

    /** Full control over every detector field. */
    public void registerDetector(List<Identifier> items, Identifier entity,
                                 String name, String lore, String color,
                                 boolean glint, String headName, String mode,
                                 boolean drop) {
        // The list is copied so a caller's later changes to it cannot alter the registered
        // detector; List.copyOf also rejects null elements.
        registry.registerFromApi(new Detector(List.copyOf(items), entity,
                name, lore, color, glint, headName, Detector.Mode.parse(mode), drop));
    }
}
