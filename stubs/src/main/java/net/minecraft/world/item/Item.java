// Stand-in for Minecraft's Item: a kind of item with its default data (stack size, model, damage).
package net.minecraft.world.item;

import java.util.Locale;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class Item {
    private final Identifier id;
    private final DataComponentMap components;

    /** damageable: a tool that starts undamaged (damage 0) and does not stack. */
    public Item(Identifier id, int maxStackSize, boolean damageable) {
        this.id = id;
        DataComponentMap.Builder defaults = DataComponentMap.builder()
                .set(DataComponents.MAX_STACK_SIZE, damageable ? 1 : maxStackSize)
                .set(DataComponents.ITEM_MODEL, id);
        if (damageable) defaults.set(DataComponents.DAMAGE, 0);
        this.components = defaults.build();
    }

    Identifier id() {
        return id;
    }

    /** The data every stack of this item has unless the stack changes it. */
    public DataComponentMap components() {
        return components;
    }

    public Holder<Item> builtInRegistryHolder() {
        return BuiltInRegistries.ITEM.wrapAsHolder(this);
    }

    /** The English name made from the id: "villager_spawn_egg" is "Villager Spawn Egg". */
    public Component getName() {
        StringBuilder name = new StringBuilder();
        for (String word : id.getPath().split("_")) {
            if (word.isEmpty()) continue;
            if (!name.isEmpty()) name.append(' ');
            name.append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1));
        }
        return Component.literal(name.toString());
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
