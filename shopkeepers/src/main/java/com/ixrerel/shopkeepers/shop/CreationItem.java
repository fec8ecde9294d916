package com.ixrerel.shopkeepers.shop;

import com.ixrerel.shopkeepers.config.Messages;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;

/**
 * The special item that creates a new shop: a knowledge book rendered with
 * the villager spawn egg model, named and described from the messages config.
 * It is recognized by that item model value.
 */
public final class CreationItem {
    private static final Identifier MODEL = Identifier.withDefaultNamespace("villager_spawn_egg");
    private static final String MARKER = "shopkeepers_creation_item";

    private CreationItem() {}

    public static ItemStack create(int count) {
        ItemStack stack = new ItemStack(Items.KNOWLEDGE_BOOK, count);
        // The model value is the only thing is() checks, so it must stay the same in both places.
        stack.set(DataComponents.ITEM_MODEL, MODEL);
        // Knowledge books don't stack by default.
        stack.set(DataComponents.MAX_STACK_SIZE, 64);
        // Vanilla shows custom names and lore in italics unless italic is turned off explicitly.
        stack.set(DataComponents.CUSTOM_NAME,
                Component.literal(Messages.get("item.name"))
                        .withStyle(s -> s.withColor(ChatFormatting.GREEN).withItalic(false)));
        List<Component> lore = new ArrayList<>();
        // Each configured lore line becomes one gray tooltip line.
        for (String line : Messages.lines("item.lore")) lore.add(lore(line));
        stack.set(DataComponents.LORE, new ItemLore(lore));
        return stack;
    }

    public static boolean is(ItemStack stack) {
        // Name and lore are not checked, so a renamed creation item still counts.
        return stack.is(Items.KNOWLEDGE_BOOK) && MODEL.equals(stack.get(DataComponents.ITEM_MODEL));
    }

    private static Component lore(String line) {
        return Component.literal(line).withStyle(s -> s.withColor(ChatFormatting.GRAY).withItalic(false));
    }
}
