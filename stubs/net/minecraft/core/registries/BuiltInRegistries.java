// Stand-in for Minecraft's BuiltInRegistries, holding the vanilla ids that SKE names and a few the host needs.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.Item;

public final class BuiltInRegistries {
    public static final Registry<Item> ITEM = new Registry<>(Identifier.parse("air"));
    public static final Registry<EntityType<?>> ENTITY_TYPE = new Registry<>(Identifier.parse("pig"));
    public static final Registry<SoundEvent> SOUND_EVENT = new Registry<>(null);

    static {
        // Only these ids are registered, each as a bare Item, while the game registers every
        // vanilla item, many with their own subclasses.
        String items = "air compass recovery_compass echo_shard player_head stone"
                + " amethyst_shard armadillo_scute bamboo blaze_rod bone breeze_rod bucket cactus carved_pumpkin chest"
                + " cocoa_beans cod cookie copper_block copper_ingot cracked_stone_bricks creeper_head crimson_fungus"
                + " crossbow dead_bush dragon_head dried_ghast emerald ender_eye ender_pearl feather"
                + " fermented_spider_eye ghast_tear glass_bottle glow_ink_sac goat_horn gold_ingot gold_nugget"
                + " golden_apple golden_axe gunpowder hay_block heart_of_the_sea honeycomb ink_sac iron_axe"
                + " iron_horse_armor iron_ingot iron_sword lead leather lily_pad magma_cream mushroom_stew"
                + " nautilus_shell nether_star oak_log phantom_membrane piglin_head porkchop prismarine_shard"
                + " pufferfish rabbit_foot red_mushroom resin_clump rotten_flesh saddle salmon sand sculk_catalyst"
                + " shears shulker_shell skeleton_skull slime_ball snowball spider_eye string sweet_berries"
                + " tipped_arrow torchflower_seeds totem_of_undying tropical_fish tropical_fish_bucket turtle_scute"
                + " warped_fungus wet_sponge wither_skeleton_skull zombie_head";
        for (String path : items.split(" ")) Registry.register(ITEM, Identifier.parse(path), new Item());
        for (DyeColor color : DyeColor.values()) {
            Registry.register(ITEM, Identifier.parse(color.getName() + "_dye"), new DyeItem(color));
        }
        // Only the listed entity types exist, as empty instances, so any other id gives the pig
        // default.
        String mobs = "player item_frame allay armadillo axolotl bee blaze bogged breeze camel camel_husk cat"
                + " cave_spider chicken cod copper_golem cow creaking creeper dolphin donkey drowned elder_guardian"
                + " ender_dragon enderman endermite evoker fox frog ghast glow_squid goat guardian happy_ghast hoglin"
                + " horse husk iron_golem llama magma_cube mooshroom nautilus ocelot panda parched parrot phantom pig"
                + " piglin piglin_brute pillager polar_bear pufferfish rabbit ravager salmon sheep shulker silverfish"
                + " skeleton skeleton_horse slime sniffer snow_golem spider squid stray strider sulfur_cube"
                + " tropical_fish turtle vex villager vindicator wandering_trader warden witch wither wither_skeleton"
                + " wolf zoglin zombie zombie_horse zombie_nautilus zombie_villager zombified_piglin";
        for (String path : mobs.split(" ")) Registry.register(ENTITY_TYPE, Identifier.parse(path), new EntityType<>());
        // Only these two sound events are registered, unlike the game's full list.
        for (String path : new String[]{"block.note_block.pling", "entity.player.levelup"}) {
            Registry.register(SOUND_EVENT, Identifier.parse(path), new SoundEvent(Identifier.parse(path)));
        }
    }

    private BuiltInRegistries() {
    }
}
