// Stand-in for Minecraft's EntityType: identity in the entity type registry.
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class EntityType<T extends Entity> {
    /** Host side: the registered type of this id. */
    public static EntityType<?> byId(String id) {
        return BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse(id));
    }
}
