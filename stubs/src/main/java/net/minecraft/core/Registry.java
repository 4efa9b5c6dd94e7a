// Stand-in for the game's registries: values under keys, numbered in registration order, with tags.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public class Registry<T> implements IdMap<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final List<Holder.Reference<T>> byId = new ArrayList<>();
    private final Map<Identifier, Holder.Reference<T>> byIdentifier = new HashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<T, Integer> ids = new IdentityHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    public synchronized Holder.Reference<T> register(ResourceKey<T> id, T value) {
        // Only the key is checked here: registering a value again under a new key replaces its id
        // and holder in ids and byValue, whereas the game's registry throws on a duplicate value
        // and on any registration after it is frozen.
        if (byIdentifier.containsKey(id.identifier())) {
            throw new IllegalStateException("Duplicate registration of " + id);
        }
        Holder.Reference<T> holder = new Holder.Reference<>(id, value);
        ids.put(value, byId.size());
        byId.add(holder);
        byIdentifier.put(id.identifier(), holder);
        byValue.put(value, holder);
        return holder;
    }

    /** Binds {@code tag} to every listed entry. */
    @SafeVarargs
    public final void bindTag(TagKey<T> tag, ResourceKey<T>... entries) {
        for (ResourceKey<T> entry : entries) {
            getOrThrow(entry).bind(tag);
        }
    }

    @Override
    public int getId(T value) {
        Integer id = ids.get(value);
        return id == null ? -1 : id;
    }

    @Override
    public T byId(int id) {
        return id >= 0 && id < byId.size() ? byId.get(id).value() : null;
    }

    @Override
    public int size() {
        return byId.size();
    }

    /** The identifier of {@code value}, or null when it is not registered here. */
    public Identifier getKey(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? null : holder.key().identifier();
    }

    public T getValue(Identifier id) {
        Holder.Reference<T> holder = byIdentifier.get(id);
        return holder == null ? null : holder.value();
    }

    public Optional<Holder.Reference<T>> get(Identifier id) {
        return Optional.ofNullable(byIdentifier.get(id));
    }

    public Optional<Holder.Reference<T>> get(ResourceKey<T> id) {
        return get(id.identifier());
    }

    public Holder.Reference<T> getOrThrow(ResourceKey<T> id) {
        return get(id).orElseThrow(() -> new NoSuchElementException("Missing " + id));
    }

    public List<Holder.Reference<T>> listElements() {
        return List.copyOf(byId);
    }

    @Override
    public Iterator<T> iterator() {
        return listElements().stream().map(Holder.Reference::value).iterator();
    }

    @Override
    public String toString() {
        return "Registry[" + key.identifier() + "]";
    }
}
