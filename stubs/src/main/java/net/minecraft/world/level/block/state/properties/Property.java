// Stand-in for Minecraft's Property: a named block-state property and the values it can take (the first is the default).
package net.minecraft.world.level.block.state.properties;

import java.util.List;

public final class Property<T> {
    private final String name;
    private final List<T> values;

    public Property(String name, List<T> values) {
        this.name = name;
        this.values = List.copyOf(values);
    }

    public List<T> getPossibleValues() {
        return values;
    }

    @Override
    public String toString() {
        return name;
    }
}
