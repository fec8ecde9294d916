// Part of the Fabric-loader stand-in: the console lines for open screens: printing, clicking, closing and trading.
package net.fabricmc.loader.impl.launch;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.Filterable;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.WritableBookContent;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.item.trading.MerchantOffer;

final class ScreenLines {
    /** The merchant menu's result slot. */
    private static final int RESULT_SLOT = 2;

    private ScreenLines() {}

    static void register(Harness harness) {
        harness.player("screen", "<player> screen", (player, words) -> {
            words.end();
            screen(player);
        });
        harness.player("click", "<player> click <slot> <button> <type>", ScreenLines::click);
        harness.player("close", "<player> close", (player, words) -> {
            words.end();
            if (player.containerMenu == player.inventoryMenu) throw new Harness.UsageException(name(player) + " has no screen open");
            player.closeContainer();
        });
        harness.player("trade", "<player> trade <offer>", ScreenLines::trade);
        harness.player("sign", "<player> sign <title>", ScreenLines::sign);
    }

    private static String name(ServerPlayer player) {
        return player.getName().getString();
    }

    /** Prints the open menu: title, kind, each non-empty slot, the offers of a merchant menu, the cursor. */
    private static void screen(ServerPlayer player) {
        String who = name(player) + " screen";
        AbstractContainerMenu menu = player.containerMenu;
        if (menu == player.inventoryMenu) {
            Output.print(who, "(no screen open)");
            return;
        }
        Component title = player.getContainerTitle();
        Output.print(who, "\"" + (title == null ? "" : title.getString()) + "\" (" + menu.getType() + ", " + menu.slots.size() + " slots)");
        for (Slot slot : menu.slots) {
            if (slot.hasItem()) Output.print(who, slot.index + ": " + describe(slot.getItem()));
        }
        if (menu instanceof MerchantMenu merchant) {
            for (int i = 0; i < merchant.getOffers().size(); i++) Output.print(who, "offer " + i + ": " + describe(merchant.getOffers().get(i)));
        }
        Output.print(who, "cursor: " + (menu.getCarried().isEmpty() ? "empty" : describe(menu.getCarried())));
    }

    /** `count id "name"`, then the lore lines, a book's title, author and generation, and damage when set. */
    static String describe(ItemStack stack) {
        StringBuilder text = new StringBuilder(stack.getCount() + " " + stack.getItem() + " \"" + stack.getHoverName().getString() + "\"");
        WrittenBookContent book = stack.get(DataComponents.WRITTEN_BOOK_CONTENT);
        if (book != null) {
            text.append(" book \"").append(book.title().raw()).append("\" by ").append(book.author())
                    .append(" generation ").append(book.generation());
        }
        Integer damage = stack.get(DataComponents.DAMAGE);
        if (damage != null && damage > 0) text.append(" damage ").append(damage);
        ItemLore lore = stack.get(DataComponents.LORE);
        if (lore != null && !lore.lines().isEmpty()) {
            List<String> lines = new ArrayList<>();
            for (Component line : lore.lines()) lines.add(line.getString());
            text.append(" lore: ").append(String.join(" | ", lines));
        }
        return text.toString();
    }

    /** `costA [+ costB] -> result`, with the uses and whether the offer is out of stock (greyed out). */
    private static String describe(MerchantOffer offer) {
        String costs = describe(offer.getCostA());
        if (!offer.getCostB().isEmpty()) costs += " + " + describe(offer.getCostB());
        return costs + " -> " + describe(offer.getResult()) + (offer.isOutOfStock() ? " (out of stock)" : "");
    }

    private static void click(ServerPlayer player, Harness.Words words) {
        int slot = words.nextInt();
        int button = words.nextInt();
        ContainerInput input;
        try {
            input = ContainerInput.valueOf(words.next().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw new Harness.UsageException(null);
        }
        words.end();
        AbstractContainerMenu menu = player.containerMenu;
        if (menu == player.inventoryMenu) throw new Harness.UsageException(name(player) + " has no screen open");
        boolean valid = slot >= 0 && slot < menu.slots.size() || slot == AbstractContainerMenu.SLOT_CLICKED_OUTSIDE;
        if (!valid) throw new Harness.UsageException("No slot " + slot + " (the screen has " + menu.slots.size() + ")");
        menu.clicked(slot, button, input, player);
    }

    /** The book screen's Sign button: the book and quill in the main hand becomes a written book by the player (generation 0). */
    private static void sign(ServerPlayer player, Harness.Words words) {
        String title = words.rest().strip();
        if (title.isEmpty() || title.length() > 32) throw new Harness.UsageException("Usage: <player> sign <title> (1 to 32 characters)");
        ItemStack quill = player.getItemInHand(InteractionHand.MAIN_HAND);
        if (!quill.is(Items.WRITABLE_BOOK)) throw new Harness.UsageException(name(player) + " holds no book and quill");
        List<Filterable<Component>> pages = new ArrayList<>();
        WritableBookContent written = quill.get(DataComponents.WRITABLE_BOOK_CONTENT);
        if (written != null) {
            for (Filterable<String> page : written.pages()) pages.add(Filterable.passThrough(Component.literal(page.raw())));
        }
        ItemStack book = new ItemStack(Items.WRITTEN_BOOK);
        book.set(DataComponents.WRITTEN_BOOK_CONTENT, new WrittenBookContent(Filterable.passThrough(title), name(player), 0, pages, true));
        player.setItemInHand(InteractionHand.MAIN_HAND, book);
    }

    /** In a merchant menu: selects the offer, moves its payment from the inventory, takes the result into the inventory. */
    private static void trade(ServerPlayer player, Harness.Words words) {
        int index = words.nextInt();
        words.end();
        if (!(player.containerMenu instanceof MerchantMenu menu)) throw new Harness.UsageException(name(player) + " has no trading screen open");
        if (index < 0 || index >= menu.getOffers().size()) {
            throw new Harness.UsageException("No offer " + index + " (the screen has " + menu.getOffers().size() + ")");
        }
        if (!menu.getCarried().isEmpty()) throw new Harness.UsageException(name(player) + " holds a stack on the cursor");
        String who = name(player) + " trade";
        menu.setSelectionHint(index);
        menu.tryMoveItems(index);
        ItemStack result = menu.slots.get(RESULT_SLOT).getItem();
        if (result.isEmpty()) {
            MerchantOffer offer = menu.getOffers().get(index);
            // Slot 2 is empty at this point. If the payment in slots 0 and 1 would still satisfy
            // the offer, the offer itself is blocked, so that case is reported as out of stock as
            // well.
            boolean paid = offer.satisfiedBy(menu.slots.get(0).getItem(), menu.slots.get(1).getItem());
            Output.print(who, "offer " + index + " cannot be taken"
                    + (paid || offer.isOutOfStock() ? " (out of stock)" : " (payment missing)"));
            return;
        }
        menu.clicked(RESULT_SLOT, 0, ContainerInput.PICKUP, player);
        ItemStack taken = menu.getCarried();
        if (taken.isEmpty()) {
            Output.print(who, "offer " + index + " was not taken");
            return;
        }
        Output.print(who, "took " + describe(taken));
        // The game would leave the taken result on the cursor until the player places it. Here it
        // goes straight into the inventory, so the next line starts with an empty cursor.
        menu.setCarried(ItemStack.EMPTY);
        player.getInventory().placeItemBackInInventory(taken, Prediction.SERVER_ONLY);
    }
}
