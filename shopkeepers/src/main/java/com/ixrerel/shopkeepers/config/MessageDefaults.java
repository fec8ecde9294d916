/*
 * Builds a fixed table that maps each dotted message key to its default English text, once, when
 * the class is first initialized. A static block fills a local insertion-ordered map with one put
 * per key, grouped by the key's prefix. It then publishes that map through the single field as an
 * unmodifiable view. The class holds no other state and cannot be instantiated, so that field is
 * the only way in. The texts are stored exactly as written, with ampersand colour codes, embedded
 * line breaks and brace-wrapped tokens such as {owner} left untouched.
 */
package com.ixrerel.shopkeepers.config;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Every message key with its English default text.
 */
final class MessageDefaults {

    /**
     * Assigned exactly once, at the end of the static block, so code that reads it after class
     * initialization never sees it half-filled. Its iteration order is the order of the put calls
     * below. A key that is not listed here yields null from get, as with any Map.
     */
    static final Map<String, String> ALL;

    static {
        // LinkedHashMap keeps insertion order, so walking ALL lists the keys group by group as
        // written here. If a key were put twice, the later text would silently replace the earlier
        // one and keep the first position, so each key must appear only once.
        final var m = new LinkedHashMap<String, String>();
        // The closing &r sits before the trailing space, so formatting is reset before whatever
        // text is placed after the prefix.
        m.put("prefix", "&8[&aShopkeepers&8] &r");

        // The shown name of the two shop types.
        m.put("describe.admin", "Admin shop");
        // The possessive "'s" is written right after {owner} in the template. The same pattern
        // repeats in trade.title_player, container.belongs and list.player.
        m.put("describe.player", "{owner}'s shop");

        // The shop creation item.
        m.put("item.name", "Shopkeeper");
        // The lore is one string with \n breaks, which gives three lines under a single key rather
        // than one key per line. All the parts are literals, so the + joins form one compile-time
        // constant.
        m.put("item.lore", "Right-click a chest to select it,\n"
                + "then right-click a block to place the shop.\n"
                + "Right-click the air to change the mob or sign.");

        // The trading screen.
        m.put("trade.no_permission", "&cYou don't have permission to trade with shops.");
        // Admin and player shops have separate title keys, and only the player title carries an
        // {owner} token.
        m.put("trade.title_admin", "Shop");
        m.put("trade.title_player", "{owner}'s shop");
        m.put("trade.empty", "&eThis shop has nothing for sale yet.");
        // trade.empty_owner copies the wording of trade.empty and adds an instruction. The two are
        // separate strings, so editing one leaves the other as it was.
        m.put("trade.empty_owner", "&eThis shop has nothing for sale yet. Sneak + right-click to add trades.");

        // Sale notifications.
        m.put("notify.sale", "&8[&aShop&8] &f{buyer} &7bought &f{got} &7for &f{paid}");
        // notify.sale_at is notify.sale with an "at {shop}" ending, where &r before {shop} clears
        // the grey first. Any change to the shared wording has to be made in both.
        m.put("notify.sale_at", "&8[&aShop&8] &f{buyer} &7bought &f{got} &7for &f{paid} &7at &r{shop}");
        // Once {first} and {second} are filled, "&7+ &f" greys only the plus sign and switches
        // back to white for the second price.
        m.put("notify.two_prices", "{first} &7+ &f{second}");

        // Protected containers.
        m.put("container.belongs", "&cThis container belongs to {owner}'s shop.");
        m.put("container.no_place_next", "&cYou can't place that next to {owner}'s shop container.");
        // The two pieces join into one sentence. The space after "&e." at the end of the first
        // piece is the only thing separating the sentences.
        m.put("container.is_stock", "&eThis is the stock container of shop {shop}&e. "
                + "Delete the shop first (sneak + right-click it, then the barrier).");

        // The creation flow.
        m.put("create.admin_mode", "&dCreating ADMIN shops &7(unlimited stock, no container)");
        m.put("create.player_mode", "&aCreating PLAYER shops &7(stock from a container)");
        m.put("create.form", "&aShop mob: &f{form}");
        m.put("create.container_taken", "&cThat container already stocks shop {shop}&c.");
        // The ten-minute figure is plain text rather than a token, so the number shown can only be
        // changed by editing this string. The second piece starts right after the space that ends
        // the first.
        m.put("create.container_not_recent", "&cYou can only use a container you placed in the last "
                + "10 minutes. &7Break it, place it again, then select it.");
        m.put("create.container_selected", "&aContainer selected. "
                + "&7Now right-click the block where the shop should stand.");
        m.put("create.no_room", "&cThere's not enough room for a shop there.");
        m.put("create.occupied", "&cThere's already a shop there.");
        m.put("create.no_permission", "&cYou don't have permission to create shops.");
        m.put("create.select_container_first", "&eFirst right-click a chest or barrel to hold the shop's stock.");
        m.put("create.container_gone", "&cThe selected container is gone. Select another one.");
        m.put("create.container_other_shop", "&cThe selected container already stocks another shop.");
        // Here {max} is a token, as in create.limit, rename.too_long and command.target_limit.
        // This differs from the fixed figure in create.container_not_recent.
        m.put("create.too_far", "&cThe shop must be within {max} blocks of its container.");
        m.put("create.limit", "&cYou already own the maximum of {max} shops.");
        m.put("create.done", "&aShop created! &7Set up its trades now. "
                + "Sneak + right-click the shop to edit it later.");

        // Sign shops.
        m.put("sign.form", "{wood} sign");
        // sign.form and sign.form_hanging both take {wood} and differ only in the word hanging.
        // This mirrors the pair looks.sign_normal and looks.sign_hanging further down.
        m.put("sign.form_hanging", "{wood} hanging sign");
        // One key per sign line, four in all. line1 is nothing but the {shop} token, while line2
        // greys {owner} with &8.
        m.put("sign.line1", "{shop}");
        m.put("sign.line2", "&8{owner}");
        m.put("sign.line3", "&2Right-click");
        m.put("sign.line4", "&2to trade");
        m.put("sign.no_name", "Shop");
        m.put("sign.admin_owner", "Admin shop");
        m.put("sign.bad_place", "&cPut a sign shop on a wall or on top of a block, with room for the sign.");
        m.put("sign.bad_place_hanging", "&cPut a hanging sign shop on a wall or under a block, "
                + "with room for the sign.");
        m.put("sign.protected", "&cThis sign is a shop. Its owner can remove it in the shop editor.");
        m.put("sign.support_protected", "&cThis block holds up a shop sign.");

        // Renaming a shop (chat prompt).
        m.put("rename.prompt", "&eType the shop's new name in chat. &7Use & for colours, "
                + "'-' to remove the name, or 'cancel'.");
        // The prompt above tells players to type 'cancel' as literal text, while the word itself
        // is stored separately here. Translating one without the other leaves the prompt naming a
        // word that differs from this value.
        m.put("rename.cancel_word", "cancel");
        m.put("rename.cancelled", "&7Rename cancelled.");
        m.put("rename.timed_out", "&7Shop rename timed out.");
        m.put("rename.too_long", "&cThat name is too long (max {max} characters).");
        m.put("rename.removed", "&aShop name removed.");
        m.put("rename.done", "&aShop renamed to &r{name}");

        // The shop editor.
        m.put("editor.title", "Edit shop");
        m.put("editor.title_admin", "Edit admin shop");
        m.put("editor.title_named", "Edit {name}");
        // Four literal pieces are joined into one tip. Each piece ends in a space, so the
        // sentences stay apart, and the &f and &7 switches mark where the white sentence begins
        // and ends.
        m.put("editor.tip", "&6[Shop editor] &7Click an item into a slot to set the trade. &f"
                + "The editor uses copies, so your items stay in your inventory. "
                + "&7Holding an item: left-click adds the stack, right-click adds 1. "
                + "Empty hand: left-click takes the item out, right-click takes 1 out.");
        m.put("editor.page", "&7Page {page} of {pages}");
        m.put("editor.prev", "&ePrevious page");
        m.put("editor.next", "&eNext page");
        m.put("editor.type_trading", "&eShop type: &fTrading");
        // Each shop type has a plain lore and a _confirm lore, and they differ only in the second
        // line. The plain one reads "Click: switch" and the confirm one reads "Click again",
        // matching editor.switch_confirm_books and editor.switch_confirm_trading.
        m.put("editor.type_trading_lore", "&7Sells the items in its trades.\n&7Click: switch to Books");
        m.put("editor.type_trading_lore_confirm", "&7Sells the items in its trades.\n&6Click again to switch to Books");
        m.put("editor.type_books", "&eShop type: &fBooks");
        m.put("editor.type_books_lore", "&7Sells copies of written books.\n&7Click: switch to Trading");
        m.put("editor.type_books_lore_confirm", "&7Sells copies of written books.\n&6Click again to switch to Trading");
        m.put("editor.switch_confirm_books", "&eClick again to make this a book shop. "
                + "Your trades are kept for when you switch back.");
        m.put("editor.switch_confirm_trading", "&eClick again to make this a trading shop. "
                + "Your book prices are kept for when you switch back.");
        m.put("editor.switched_books", "&aThis is now a book shop.");
        m.put("editor.switched_trading", "&aThis is now a trading shop.");
        m.put("editor.help_title", "&6How to set up trades");
        // The \n\n pair leaves an empty line between the row descriptions and the click
        // instructions. Lines beginning "&f  " are continuations indented by two spaces.
        m.put("editor.help", "&7Top row: &fwhat the customer gets\n"
                + "&7Row 2: &fthe price\n"
                + "&7Row 3: &foptional second price\n\n"
                + "&7Holding an item: &fleft-click adds the stack,\n"
                + "&f  right-click adds 1 (dragging works too)\n"
                + "&7Your items are copied, never taken.\n"
                + "&7Empty hand, left-click: &ftake the item out\n"
                + "&7Empty hand, right-click: &ftake 1 out\n"
                + "&7Shift-click or Q: &fclear the slot\n"
                + "&7Shift-click your inventory: &fnew trade");
        m.put("editor.help_admin", "&dAdmin shop: unlimited stock.");
        m.put("editor.help_player", "&7Stock comes from the shop's container,\n&7and payments are put into it.");
        m.put("editor.book_help_title", "&6How to set up a book shop");
        // The admin book help has the owner click a book into the top row and ends with an
        // unlimited-copies line. The player version below instead says the books come from the
        // container.
        m.put("editor.book_help_admin", "&7Top row: &fclick a written book in\n"
                + "&f  (or shift-click it in your inventory)\n"
                + "&7Row 2: &fthe price\n"
                + "&7Row 3: &foptional second price\n\n"
                + "&7Customers get a copy: &foriginal -> Copy of original,\n"
                + "&f  copy of original -> Copy of a copy.\n"
                + "&7Copies of copies and tattered books can't be copied.\n"
                + "&7Empty hand on a book: &fremove it\n\n"
                + "&dAdmin shop: unlimited copies.");
        // Every line here starts with its own colour code, because a line break does not carry the
        // colour across in the text itself.
        m.put("editor.book_help_player", "&7Put the written books to sell in the shop's\n"
                + "&7container, with empty &fBook and Quills&7.\n"
                + "&7Every book found shows in the top row.\n"
                + "&7Row 2: &fthe price\n"
                + "&7Row 3: &foptional second price\n\n"
                + "&7Each sale writes a copy into one Book and Quill\n"
                + "&7and puts the payment in the container.\n"
                + "&7The original books are never sold.\n"
                + "&7Copies of copies and tattered books can't be copied.");
        m.put("editor.rename", "&eRename shop");
        m.put("editor.rename_lore", "&7Current: &f{name}\n&7Click, then type the name in chat.");
        m.put("editor.no_name", "(none)");
        // editor.mob and editor.sign both use the token name {mob}, even for the sign label. Only
        // the wording before the token differs.
        m.put("editor.mob", "&eMob: &f{mob}");
        m.put("editor.sign", "&eSign: &f{mob}");
        m.put("editor.mob_lore", "&7Left click: next\n&7Right click: previous\n&7(mobs, then signs)");
        m.put("editor.sign_skipped", "&eSkipped the {form}: it can't go where this shop stands.");
        m.put("editor.looks", "&eMob looks");
        m.put("editor.looks_lore", "&7Baby, colours, variants and more,\n&7depending on the mob.\n&7Click to open.");
        m.put("editor.sign_looks", "&eSign looks");
        m.put("editor.sign_looks_lore", "&7Wood type, normal or hanging.\n&7Click to open.");
        m.put("editor.admin_stock", "&dAdmin shop");
        m.put("editor.admin_stock_trading", "&7Unlimited stock.");
        m.put("editor.admin_stock_books", "&7Unlimited copies.");
        m.put("editor.stock", "&eStock container");
        m.put("editor.stock_at", "&7At &f{x} {y} {z}");
        m.put("editor.stock_missing", "&cMissing or not loaded!");
        m.put("editor.stock_connected", "&aConnected");
        m.put("editor.stock_quills", "&7Empty Book and Quills: &f{count}");
        m.put("editor.delete", "&cDelete shop");
        m.put("editor.delete_lore", "&7Shift-click to delete.");
        m.put("editor.delete_hint", "&eShift-click to delete this shop.");
        m.put("editor.deleted", "&aShop deleted.");
        m.put("editor.deleted_returned", "&aShop deleted. Your shop item was returned.");
        m.put("editor.already_removed", "&cThat shop was already removed.");
        // Singular and plural are separate keys. A count of 1 fits incomplete_one, which has no
        // token, while a count of 3 fits incomplete_many and reads "3 incomplete trades were
        // removed".
        m.put("editor.incomplete_one", "&e1 incomplete trade was removed (each trade needs an item and a price).");
        m.put("editor.incomplete_many", "&e{count} incomplete trades were removed (each trade needs an item and a price).");
        m.put("editor.no_free_slot", "&cThis shop has no free trade slots left.");
        m.put("editor.book_put_in_container", "&ePut a written book into the shop's container to sell copies of it.");
        m.put("editor.book_fixed", "&eThese are the books in the shop's container. "
                + "Set their prices in the rows below.");
        m.put("editor.book_copy_of_copy", "&cCopies of copies and tattered books can't be copied.");
        m.put("editor.book_only_written", "&cOnly written books can be sold here.");
        m.put("editor.book_shop_sells", "&eA book shop sells copies of the written books in its container.");

        // The mob and sign looks pickers.
        m.put("looks.title", "Mob looks");
        m.put("looks.sign_title", "Sign looks");
        m.put("looks.cycle_lore", "&7Left click: next\n&7Right click: previous");
        m.put("looks.profession", "&eProfession: &f{value}");
        m.put("looks.biome", "&eBiome type: &f{value}");
        m.put("looks.baby", "&eBaby: &f{value}");
        m.put("looks.baby_lore_baby", "&7Click: baby");
        m.put("looks.baby_lore_grown", "&7Click: grown up");
        // looks.choice pairs a {label} with a {value}. The looks.label keys below are plain names
        // with no colour codes, so they show in the &e yellow placed before {label}.
        m.put("looks.choice", "&e{label}: &f{value}");
        m.put("looks.label.sheep_color", "Wool colour");
        m.put("looks.label.cat_variant", "Cat variant");
        m.put("looks.label.wolf_variant", "Wolf variant");
        m.put("looks.label.fox_type", "Fox type");
        m.put("looks.label.panda_type", "Panda type");
        m.put("looks.label.llama_color", "Llama colour");
        m.put("looks.label.rabbit_type", "Rabbit type");
        m.put("looks.label.parrot_variant", "Parrot variant");
        m.put("looks.label.powered", "Charged");
        m.put("looks.label.pumpkin", "Pumpkin");
        m.put("looks.label.pig_variant", "Pig variant");
        m.put("looks.label.cow_variant", "Cow variant");
        m.put("looks.label.chicken_variant", "Chicken variant");
        // yes and no are bare words without colour codes, of the kind that can fill a {value} such
        // as the one in looks.baby.
        m.put("looks.yes", "yes");
        m.put("looks.no", "no");
        m.put("looks.hand_empty", "&eMain hand: &fempty");
        m.put("looks.hand_empty_lore", "&7Click with an item to give the mob a copy.\n&7Your item stays in your inventory.");
        m.put("looks.hand_lore", "&7In the mob's main hand (a copy).\n"
                + "&7Click with another item: replace\n"
                + "&7Click with an empty hand: remove");
        m.put("looks.none", "&7This mob has no extra looks.");
        m.put("looks.back", "&eBack to the shop editor");
        m.put("looks.sign_wood", "&eWood: &f{value}");
        m.put("looks.sign_style", "&eStyle: &f{value}");
        // sign_normal and sign_hanging are bare lower-case words with no colour codes. They are
        // shorter than the texts of the sign.form pair.
        m.put("looks.sign_normal", "sign");
        m.put("looks.sign_hanging", "hanging sign");
        m.put("looks.sign_style_lore_hanging", "&7Click: make it a hanging sign");
        m.put("looks.sign_style_lore_normal", "&7Click: make it a normal sign");
        // Each of these two texts states the support the sign needs: a wall, or a block above for
        // hanging signs and below for normal ones.
        m.put("looks.sign_no_hanging", "&cA hanging sign can't go here: it needs a wall or a block above it.");
        m.put("looks.sign_no_normal", "&cA normal sign can't go here: it needs a wall or a block under it.");

        // Editing the trades of a villager (and the wandering trader).
        m.put("villager.none", "Look at a villager or wandering trader within 6 blocks.");
        m.put("villager.is_shop", "That's a shop. Sneak + right-click it to edit its trades.");
        m.put("villager.baby", "Baby villagers can't trade.");
        m.put("villager.busy", "Someone is trading with that villager right now.");
        m.put("villager.being_edited", "&cSomeone is editing this villager's trades right now.");
        m.put("villager.no_job", "This villager has no job (or is a nitwit), so it can't trade.");
        m.put("villager.title", "Trades of {mob}");
        m.put("villager.help_title", "&6How to edit these trades");
        m.put("villager.help", "&7Top row: &fwhat the customer gets\n"
                + "&7Row 2: &fthe price\n"
                + "&7Row 3: &foptional second price\n"
                + "&7Row 4: &fmove a trade left or right, or remove it\n\n"
                + "&7Items are copied, never taken, like in\n"
                + "&7the shop editor.\n"
                + "&7Closing the screen saves the trades\n"
                + "&7to this mob and logs the change.");
        m.put("villager.column", "&eTrade {number}");
        // The lore maps left, right and shift clicks to moving and removing a trade. This matches
        // the Row 4 line in villager.help.
        m.put("villager.column_lore", "&7Left click: move left\n&7Right click: move right\n&7Shift-click: remove this trade");
        m.put("villager.column_empty", "&7Empty: put an item in the rows above");
        m.put("villager.max_uses", "&eMax uses per trade: &f{value}");
        // The config key and file path are written as plain text. Nothing in this map links the
        // string to that setting, so a rename there leaves this text unchanged.
        m.put("villager.max_uses_lore", "&7Set by villagerEditMaxUses in\n"
                + "&7config/shopkeepers.json.\n"
                + "&7Villagers restock as usual.");
        m.put("villager.unlimited", "unlimited");
        m.put("villager.prices_fixed", "&ePrices: &ffixed");
        // Each price mode's lore describes the current mode and then names the other mode as the
        // click action. The fixed and vanilla pairs are mirror images.
        m.put("villager.prices_fixed_lore", "&7No demand, reputation or Hero of\n"
                + "&7the Village discounts.\n"
                + "&7Click: let prices change like vanilla");
        m.put("villager.prices_vanilla", "&ePrices: &fchange like vanilla");
        m.put("villager.prices_vanilla_lore", "&7Demand, reputation and Hero of the\n"
                + "&7Village change the prices.\n"
                + "&7Click: keep the prices fixed");
        // villager.discarded and villager.unchanged are grey notices, while villager.saved is
        // green.
        m.put("villager.discard", "&cDiscard changes");
        m.put("villager.discard_lore", "&7Close without saving.");
        m.put("villager.discarded", "&7Changes discarded.");
        m.put("villager.unchanged", "&7No changes to save.");
        // There is no singular form here. A count of 1 reads "Saved 1 trades for this {mob}." with
        // whatever fills {mob}.
        m.put("villager.saved", "&aSaved {count} trades for this {mob}.");

        // /shopkeeper help.
        m.put("help.title", "&eCommands &7(leave out the id to use the shop you look at)");
        // Each help line is its own key. help.make_shop and help.make_shop_signs are two versions
        // of the same hint, and the second adds the right-click-the-air step for choosing a mob or
        // sign.
        m.put("help.list", "&f/shopkeeper list &7- your shops");
        m.put("help.edit", "&f/shopkeeper edit [id] &7- open the trade editor");
        m.put("help.remove", "&f/shopkeeper remove [id] &7- delete a shop");
        m.put("help.transfer", "&f/shopkeeper transfer [id] <player> &7- give a shop away");
        m.put("help.history", "&f/shopkeeper history [id] [page] &7- a shop's latest sales");
        m.put("help.list_others", "&f/shopkeeper list <player|admin|all>");
        m.put("help.give", "&f/shopkeeper give [players] [amount] &7- shop creation items");
        m.put("help.admin", "&f/shopkeeper admin [mob] &7- admin shop (unlimited stock) where you stand");
        m.put("help.remote", "&f/shopkeeper remote <id> &7- trade with a shop from anywhere");
        m.put("help.tp", "&f/shopkeeper tp <id> &7- teleport to a shop");
        m.put("help.editvillager", "&f/shopkeeper editvillager &7- change the trades of the villager or wandering trader you look at");
        m.put("help.inactive", "&f/shopkeeper inactive [days] &7- shops of inactive owners that would be removed");
        m.put("help.reload", "&f/shopkeeper reload &7- reload config/shopkeepers.json and messages.json");
        m.put("help.make_shop", "&7Make a shop: hold a &aShopkeeper&7 item, right-click a chest you placed, then a block.");
        m.put("help.make_shop_signs", "&7Make a shop: hold a &aShopkeeper&7 item, right-click a chest you placed, "
                + "then a block. Right-click the air to pick the mob or a sign.");

        // Command results.
        m.put("command.no_such_shop", "There is no shop #{id}.");
        m.put("command.look_at_shop", "Look at a shop, or give its id (see /shopkeeper list).");
        m.put("command.cant_edit", "You can't edit that shop.");
        m.put("command.cant_remove", "You can't remove that shop.");
        m.put("command.already_removed", "That shop was already removed.");
        // The &a after {shop} restores green for the closing full stop, whatever colour the
        // inserted shop text ends in. The same pattern appears in command.transferred,
        // command.you_own and command.admin_created.
        m.put("command.removed", "&aRemoved shop {shop}&a.");
        m.put("command.admin_no_owner", "Admin shops have no owner.");
        m.put("command.cant_transfer", "You can't give away that shop.");
        m.put("command.already_owner", "{player} already owns that shop.");
        m.put("command.target_limit", "{player} already owns the maximum of {max} shops.");
        m.put("command.transferred", "&aShop {shop}&a now belongs to {player}.");
        m.put("command.you_own", "&aYou now own shop {shop}&a.");
        m.put("command.world_not_loaded", "That shop's world is not loaded.");
        // Four gave keys cover one or many for both the amount and the players. For example, 5
        // items to 2 players fits gave_many_many ("Gave {amount} shop creation items to {players}
        // players"), while 1 item to 1 player fits gave_one_one, which has no tokens.
        m.put("command.gave_one_one", "&aGave 1 shop creation item to 1 player.");
        m.put("command.gave_one_many", "&aGave 1 shop creation item to {players} players.");
        m.put("command.gave_many_one", "&aGave {amount} shop creation items to 1 player.");
        m.put("command.gave_many_many", "&aGave {amount} shop creation items to {players} players.");
        m.put("command.unknown_mob", "Unknown mob: {mob}");
        m.put("command.admin_created", "&aCreated admin shop {shop}&a.");
        m.put("command.admin_created_player", "&aCreated admin shop {shop}&a. Step aside and set up its trades.");
        m.put("command.reloaded", "&aConfig reloaded.");

        // The list command.
        m.put("list.yours", "Your shops");
        m.put("list.all", "All shops");
        m.put("list.admin", "Admin shops");
        m.put("list.player", "{player}'s shops");
        // list.heading colours a {heading} token yellow and a {count} grey. The four texts above
        // it are plain headings without colour codes.
        m.put("list.heading", "&e{heading} &7({count})");
        m.put("list.entry", "&f{shop} &7- {trades} trades, {world} {x} {y} {z}");
        m.put("list.none", "&7None.");
        // Like the gave keys, the admin hint has a one form that spells out "1 exists". The token
        // form uses "exist", which agrees with a count above one.
        m.put("list.admin_hint_one", "&7Admin shops aren't owned by anyone: 1 exists. See &f/shopkeeper list admin&7.");
        m.put("list.admin_hint", "&7Admin shops aren't owned by anyone: {count} exist. See &f/shopkeeper list admin&7.");

        // The history command.
        m.put("history.own_only", "You can only see the history of your own shops.");
        // The option name and file path are fixed text. The second piece continues after the space
        // that ends the first.
        m.put("history.logging_off", "&ePurchase logging is off (logPurchases in config/shopkeepers.json), "
                + "so there is no history. Older log files are still read.");
        // history.heading carries four tokens. history.next repeats the command with {id} and
        // {page} placed into the suggested syntax.
        m.put("history.heading", "&eSales of {shop} &7(page {page} of {pages}, {total} in total)");
        m.put("history.none", "&7No sales logged yet.");
        m.put("history.none_on_page", "&7No sales on this page.");
        m.put("history.entry", "&7{time} &f{buyer} &7got &f{got} &7for &f{paid}");
        m.put("history.next", "&7Next: &f/shopkeeper history {id} {page}");

        // The inactive command.
        m.put("inactive.off", "&eInactive shop removal is off (removeInactiveShopsAfterDays is 0 in "
                + "config/shopkeepers.json). Add a number of days to see what it would remove: &f/shopkeeper inactive 30");
        // Both inactive headings end with "nothing was removed". The first names the setting and
        // its {days}, while heading_given speaks of owners offline for {days} or more days.
        m.put("inactive.heading", "&eShops removeInactiveShopsAfterDays ({days} days) would "
                + "remove &7({count}, nothing was removed)");
        m.put("inactive.heading_given", "&eShops of owners offline for {days}+ days &7({count}, nothing was removed)");
        m.put("inactive.entry", "&f{shop} &7- {owner}, last online {ago} days ago, {world} {x} {y} {z}");
        m.put("inactive.none", "&7None.");
        m.put("inactive.setting_off", "&7Removal is off right now (removeInactiveShopsAfterDays is 0).");
        // The two pieces join at the space after "on," into one sentence.
        m.put("inactive.first_start", "&7Logins are counted from this server start on, "
                + "so nothing is removed until the next restart.");

        // unmodifiableMap wraps m in a view whose put, remove and clear throw
        // UnsupportedOperationException. Because m is a local that no other code can reach, the
        // table cannot change after this line, and a caller that needs different texts has to copy
        // it first.
        ALL = Collections.unmodifiableMap(m);
    }

    /**
     * The empty private constructor blocks instantiation from outside, leaving the static field as
     * the only access.
     */
    private MessageDefaults() {}
}
