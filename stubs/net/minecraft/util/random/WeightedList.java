// Stand-in for Minecraft's WeightedList.
package net.minecraft.util.random;

import java.util.List;

/**
 * Offers no random pick by weight, unlike the real list.
 */
public final class WeightedList<E> {
    private final List<Weighted<E>> items;

    private WeightedList(List<Weighted<E>> items) {
        this.items = List.copyOf(items);
    }

    @SafeVarargs
    public static <E> WeightedList<E> of(Weighted<E>... items) {
        return new WeightedList<>(List.of(items));
    }

    public List<Weighted<E>> unwrap() {
        return items;
    }
}
