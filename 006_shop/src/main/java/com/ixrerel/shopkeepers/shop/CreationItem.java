/*
 * Builds the stack a player uses to set up a shop, and recognises that stack again. create() puts
 * a display name, three instruction lines, the value 64 and the MODEL identifier onto a stack of
 * one base item. is() accepts a stack only when both that base item and the MODEL component match.
 */
package com.ixrerel.shopkeepers.shop;

import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_9290;
import net.minecraft.class_9334;

/** The item a player uses to create a shop. */
public final class CreationItem {
    private static final class_2960 MODEL = class_2960.method_60656("villager_spawn_egg");
    private static final String MARKER = "shopkeepers_creation_item";

    private CreationItem() {
    }

    public static class_1799 create(int count) {
        class_1799 stack = new class_1799(class_1802.field_8361, count);
        stack.method_57379(class_9334.field_54199, MODEL);
        stack.method_57379(class_9334.field_50071, 64);
        stack.method_57379(class_9334.field_49631, class_2561.method_43470("Shopkeeper")
                .method_27694(s -> s.method_10977(class_124.field_1060).method_10978(false)));
        stack.method_57379(class_9334.field_49632, new class_9290(List.of(
                lore("Right-click a chest to select it,"),
                lore("then right-click a block to place the shop."),
                lore("Right-click the air to change the mob."))));
        return stack;
    }

    /**
     * Only the base item and the MODEL component are checked, not the name or lore, so renaming
     * the stack does not change the result. A stack of the same base item without MODEL returns
     * false.
     */
    public static boolean is(class_1799 stack) {
        return stack.method_31574(class_1802.field_8361)
                && MODEL.equals(stack.method_57824(class_9334.field_54199));
    }

    /**
     * Every instruction line goes through this one style lambda. It differs from the title's only
     * in the class_124 constant passed first.
     */
    private static class_2561 lore(String line) {
        return class_2561.method_43470(line)
                .method_27694(s -> s.method_10977(class_124.field_1080).method_10978(false));
    }
}
