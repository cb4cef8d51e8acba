// Stand-in for Minecraft's NonNullList: a fixed-size list that refuses null.
package net.minecraft.core;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.Objects;

/**
 * Here clear() on a non-empty list throws, because remove is unsupported; the game's NonNullList
 * refills each slot with the default value instead.
 */
public class NonNullList<E> extends AbstractList<E> {
    private final Object[] items;

    private NonNullList(int size, E defaultValue) { Arrays.fill(items = new Object[size], Objects.requireNonNull(defaultValue)); }

    public static <E> NonNullList<E> withSize(int size, E defaultValue) { return new NonNullList<>(size, defaultValue); }
    @SuppressWarnings("unchecked") @Override public E get(int i) { return (E) items[i]; }

    @Override public E set(int i, E value) {
        E old = get(i);
        items[i] = Objects.requireNonNull(value);
        return old;
    }

    @Override public int size() { return items.length; }
}
