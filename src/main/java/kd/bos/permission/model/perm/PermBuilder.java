package kd.bos.permission.model.perm;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import kd.sdk.annotation.SdkInternal;

/**
 * Builds an object from a constructor and setter calls, e.g.
 * {@code PermBuilder.of(Req::new).with(Req::setNumberSet, numbers).build()}. Each build() creates a
 * new instance and applies the recorded setters in the order they were added.
 */
@SdkInternal
public class PermBuilder<T> {

    private final Supplier<T> creator;
    private final List<Consumer<T>> setters = new ArrayList<>(8);

    private PermBuilder(Supplier<T> creator) {
        this.creator = creator;
    }

    public static <T> PermBuilder<T> of(Supplier<T> creator) {
        return new PermBuilder<>(creator);
    }

    public <V> PermBuilder<T> with(BiConsumer<T, V> setter, V value) {
        setters.add(target -> setter.accept(target, value));
        return this;
    }

    public T build() {
        T target = creator.get();
        for (Consumer<T> setter : setters) {
            setter.accept(target);
        }
        return target;
    }
}
