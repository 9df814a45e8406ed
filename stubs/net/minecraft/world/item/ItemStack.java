// Stand-in for Minecraft's ItemStack: an item, a count and its data components, with the NBT codec.
// The loader would weave SkeItemStackMixin into ItemStack; here ItemStack extends it, and useOn runs
// its @Inject(method = "useOn", at = @At("HEAD")) handlers first, returning the value one set when it cancels.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.obverix.mixin.SkeItemStackMixin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;

import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

public final class ItemStack extends SkeItemStackMixin {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);

    /** {id, count, components: {name: value}}, as the game writes stacks. */
    public static final Codec<ItemStack> CODEC = new Codec<>() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemStack stack) {
            // Only NbtOps is accepted in this stub; Minecraft's codec works with any DynamicOps,
            // such as JSON.
            if (ops != NbtOps.INSTANCE) return DataResult.error(() -> "Only NBT is supported");
            if (stack.isEmpty()) return DataResult.error(() -> "Empty stack");
            CompoundTag tag = new CompoundTag();
            tag.putString("id", BuiltInRegistries.ITEM.getKey(stack.item).toString());
            tag.putInt("count", stack.count);
            CompoundTag components = new CompoundTag();
            stack.components.forEach((type, value) -> components.put(type.name(), encode(type, value)));
            tag.put("components", components);
            return DataResult.success((T) tag);
        }

        @Override
        public <T> DataResult<ItemStack> parse(DynamicOps<T> ops, T input) {
            if (!(input instanceof CompoundTag tag)) return DataResult.error(() -> "Not a compound: " + input);
            try {
                Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(tag.getStringOr("id", "")));
                if (item == Items.AIR) return DataResult.error(() -> "Unknown item " + tag.getStringOr("id", ""));
                // The count is not range-checked here, while Minecraft's codec rejects counts
                // outside 1 to 99.
                ItemStack stack = new ItemStack(item, tag.getIntOr("count", 1));
                CompoundTag components = tag.getCompound("components").orElseGet(CompoundTag::new);
                for (String name : components.keySet()) {
                    DataComponentType<?> type = DataComponents.BY_NAME.get(name);
                    if (type == null) return DataResult.error(() -> "Unknown component " + name);
                    stack.components.put(type, type.decode(components.get(name)));
                }
                return DataResult.success(stack);
            } catch (RuntimeException e) {
                return DataResult.error(e::toString);
            }
        }
    };

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    @SuppressWarnings("unchecked")
    private static <T> Tag encode(DataComponentType<T> type, Object value) {
        return type.encode((T) value);
    }

    public boolean isEmpty() {
        return item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void shrink(int amount) {
        count -= amount;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<T> type) {
        // Only components set on this stack are seen here; Minecraft also returns the item's
        // default components.
        return (T) components.get(type);
    }

    /** A null value removes the component; the shared EMPTY stack takes none. */
    public <T> void set(DataComponentType<T> type, T value) {
        if (this == EMPTY) return;
        if (value == null) components.remove(type);
        else components.put(type, value);
    }

    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(item, count);
        copy.components.putAll(components);
        return copy;
    }

    public Component getHoverName() {
        Component name = get(DataComponents.CUSTOM_NAME);
        return name != null ? name : getItem().getName();
    }

    public InteractionResult useOn(UseOnContext context) {
        CallbackInfoReturnable<InteractionResult> callback = new CallbackInfoReturnable<>("useOn", true);
        for (Method handler : SkeItemStackMixin.class.getDeclaredMethods()) {
            Inject inject = handler.getAnnotation(Inject.class);
            if (inject == null || !Arrays.asList(inject.method()).contains("useOn")
                    || !"HEAD".equals(inject.at()[0].value())) continue;
            try {
                handler.setAccessible(true);
                handler.invoke(this, context, callback);
            } catch (IllegalAccessException | InvocationTargetException e) {
                throw new IllegalStateException("Mixin handler " + handler.getName() + " failed", e);
            }
            if (callback.isCancelled()) return callback.getReturnValue();
        }
        return getItem().useOn(context);
    }
}
