package com.ixrerel.shopkeepers.log;

import com.ixrerel.shopkeepers.Shopkeepers;
import com.ixrerel.shopkeepers.config.ShopConfig;
import com.ixrerel.shopkeepers.shop.Shop;
import com.ixrerel.shopkeepers.shop.Trade;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

/**
 * A daily CSV log of completed purchases - who bought what, when, where from.
 * One file per day, old files are deleted after the configured number of days.
 *
 * Every write goes through a single background thread, so the server tick never stalls
 * on disk, log files can never interleave, and the write order matches the order the
 * purchases happened. A failing disk is reported once instead of on every purchase.
 */
public final class PurchaseLog {

    public static final String HEADER =
            "time,shop_id,shop_name,shop_type,owner_name,owner_uuid,buyer_name,buyer_uuid,"
                    + "got_item,got_amount,got_book_title,paid_item,paid_amount,paid2_item,paid2_amount,"
                    + "world,x,y,z";

    private static final Pattern FILE =
            Pattern.compile("purchases-(\\d{4}-\\d{2}-\\d{2})\\.csv");

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    // One thread, never more: serialised writes, no effect on the server tick.
    private static final ExecutorService WRITER = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "Shopkeepers purchase log");
        // A daemon thread does not hold the JVM open, so lines still queued at exit may never be
        // written.
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Volatile because warn sets it from both the server thread and the writer thread.
     */
    private static volatile boolean failing;
    /**
     * Touched only on the writer thread, so it needs no volatile.
     */
    private static LocalDate lastCleanup;

    private PurchaseLog() {}

    public static Path dir() {
        return FabricLoader.getInstance().getConfigDir().resolve("shopkeepers").resolve("logs");
    }

    /**
     * Records a completed purchase. Date formatting and CSV assembly are cheap, the
     * disk write is not, so it is handed to the background thread.
     */
    public static void record(Shop shop, ServerPlayer buyer, Trade trade, String bookTitle) {
        try {
            // Inside the try so a config failure is reported through warn instead of breaking the
            // purchase.
            if (!ShopConfig.get().logPurchases) return;

            LocalDateTime now = LocalDateTime.now();
            BlockPos pos = shop.blockPos();
            // The 19 fields must follow HEADER's column order exactly. Each addItem call adds two
            // columns, so result, bookTitle, cost1 and cost2 fill columns 8 to 14.
            List<String> f = new ArrayList<>(19);
            f.add(now.format(TIME));
            f.add(String.valueOf(shop.id));
            f.add(stripColours(shop.name));
            f.add(shop.typeLabel());
            f.add(shop.isAdmin() ? "admin" : shop.ownerName);
            // Admin shops, and shops with no owner, log "admin" instead of a UUID.
            f.add(shop.isAdmin() || shop.owner == null ? "admin" : shop.owner.toString());
            f.add(buyer.getName().getString());
            f.add(buyer.getStringUUID());
            addItem(f, trade.result());          // what the shop gave: item + amount
            f.add(bookTitle == null ? "" : bookTitle);
            addItem(f, trade.cost1());            // what the buyer paid
            addItem(f, trade.cost2());
            f.add(shop.world.identifier().toString());
            f.add(String.valueOf(pos.getX()));
            f.add(String.valueOf(pos.getY()));
            f.add(String.valueOf(pos.getZ()));

            String line = csv(f);
            // The day comes from the purchase time, not from when the writer thread runs. A
            // purchase just before midnight still lands in that day's file.
            LocalDate day = now.toLocalDate();
            // Config is read on the calling thread and captured, so the writer thread never
            // touches ShopConfig.
            int keepDays = ShopConfig.get().purchaseLogDays;
            WRITER.execute(() -> write(day, line, keepDays));
        } catch (RuntimeException e) {
            warn("Could not log a purchase at shop #" + shop.id, e);
        }
    }

    // ── Removal history ────────────────────────────────────────────────────────────

    public static final String REMOVAL_HEADER =
            "time,shop_id,shop_name,shop_type,owner_name,owner_uuid,last_seen,days_setting,"
                    + "world,x,y,z,container_x,container_y,container_z";

    /**
     * Records a shop removed for being inactive. Written regardless of the
     * purchase-log setting.
     */
    public static void recordRemoval(Shop shop, long lastSeen, long now, int days) {
        try {
            BlockPos pos = shop.blockPos();
            List<String> f = new ArrayList<>(15);
            // Uses the system zone, like LocalDateTime.now() in record, so times across the logs
            // are comparable.
            f.add(LocalDateTime.ofInstant(Instant.ofEpochMilli(now), ZoneId.systemDefault()).format(TIME));
            f.add(String.valueOf(shop.id));
            f.add(stripColours(shop.name));
            f.add(shop.typeLabel());
            f.add(shop.ownerName);
            f.add(shop.owner == null ? "" : shop.owner.toString());
            f.add(LocalDateTime.ofInstant(Instant.ofEpochMilli(lastSeen), ZoneId.systemDefault()).format(TIME));
            f.add(String.valueOf(days));
            f.add(shop.world.identifier().toString());
            f.add(String.valueOf(pos.getX()));
            f.add(String.valueOf(pos.getY()));
            f.add(String.valueOf(pos.getZ()));
            // The container the shop was bound to, empty if it had none.
            f.add(shop.container == null ? "" : String.valueOf(shop.container.getX()));
            f.add(shop.container == null ? "" : String.valueOf(shop.container.getY()));
            f.add(shop.container == null ? "" : String.valueOf(shop.container.getZ()));

            String line = csv(f);
            // No daily rotation or retention applies to this file.
            WRITER.execute(() -> append("inactive-removals.csv", REMOVAL_HEADER, line));
        } catch (RuntimeException e) {
            warn("Could not log the removal of shop #" + shop.id, e);
        }
    }

    // ── Villager trade edits ───────────────────────────────────────────────────────

    public static final String VILLAGER_HEADER =
            "time,editor_name,editor_uuid,mob,mob_uuid,profession,world,x,y,z,trades_before,trades_after,max_uses,price_changes";

    /**
     * Records a successful edit of a mob's trades. Stores what the mob sold before
     * and after as short readable summaries.
     */
    public static void recordVillagerEdit(ServerPlayer editor, Entity mob, String profession,
                                          List<Trade> before, List<Trade> after, int maxUses, boolean priceChanges) {
        try {
            BlockPos pos = mob.blockPosition();
            List<String> f = new ArrayList<>(14);
            f.add(LocalDateTime.now().format(TIME));
            f.add(editor.getName().getString());
            f.add(editor.getStringUUID());
            f.add(BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).toString());
            f.add(mob.getStringUUID());
            f.add(profession);
            f.add(mob.level().dimension().identifier().toString());
            f.add(String.valueOf(pos.getX()));
            f.add(String.valueOf(pos.getY()));
            f.add(String.valueOf(pos.getZ()));
            f.add(describe(before));
            f.add(describe(after));
            // A negative limit is written as "unlimited".
            f.add(maxUses < 0 ? "unlimited" : String.valueOf(maxUses));
            f.add(String.valueOf(priceChanges));

            String line = csv(f);
            WRITER.execute(() -> append("villager-edits.csv", VILLAGER_HEADER, line));
        } catch (RuntimeException e) {
            warn("Could not log a villager trade edit", e);
        }
    }

    /** A short, readable summary of a trade list: "1x emerald -> 1x bread; ...". */
    static String describe(List<Trade> trades) {
        StringBuilder out = new StringBuilder();
        for (Trade trade : trades) {
            if (!out.isEmpty()) out.append("; ");
            out.append(item(trade.cost1()));
            if (!trade.cost2().isEmpty()) out.append(" + ").append(item(trade.cost2()));
            out.append(" -> ").append(item(trade.result()));
        }
        return out.toString();
    }

    private static String item(ItemStack stack) {
        return stack.getCount() + "x " + shortId(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
    }

    /**
     * Appends one line to a single-file log (no daily rotation), writing the
     * header first if the file is new. Runs on the single writer thread, best-effort.
     */
    private static void append(String fileName, String header, String line) {
        try {
            Path dir = dir();
            Files.createDirectories(dir);
            Path file = dir.resolve(fileName);
            // Checked before opening, because CREATE makes the file exist. The header is written
            // only into a file this call created.
            boolean fresh = !Files.exists(file);
            try (Writer out = Files.newBufferedWriter(file, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
                if (fresh) out.write(header + "\n");
                out.write(line + "\n");
            }
        } catch (IOException | RuntimeException e) {
            warn("Could not write " + fileName, e);
        }
    }

    /** One item's columns: registry id then count - empty when there is no such slot. */
    private static void addItem(List<String> fields, ItemStack stack) {
        fields.add(stack.isEmpty() ? "" : BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
        fields.add(stack.isEmpty() ? "" : String.valueOf(stack.getCount()));
    }

    private static void write(LocalDate day, String line, int keepDays) {
        try {
            Path dir = dir();
            Files.createDirectories(dir);
            // Cleanup runs at most once per day, on the first write of a new day.
            if (!day.equals(lastCleanup)) cleanUp(day, keepDays);

            Path file = dir.resolve("purchases-" + day + ".csv");
            boolean fresh = !Files.exists(file);
            try (Writer out = Files.newBufferedWriter(file, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
                if (fresh) out.write(HEADER + "\n");
                out.write(line + "\n");
            }
            // Only a successful purchase write clears the flag. Until then, failures in append,
            // cleanup or history stay silent too.
            if (failing) Shopkeepers.LOGGER.info("Writing the purchase log works again");
            failing = false;
        } catch (IOException | RuntimeException e) {
            warn("Could not write the purchase log", e);
        }
    }

    /** Deletes daily logs older than the configured window. Run on the writer thread. */
    private static void cleanUp(LocalDate today, int keepDays) {
        // Set before anything can fail or return, so a disabled window or a failing directory scan
        // is not retried on every write that day.
        lastCleanup = today;
        if (keepDays <= 0) return;
        Path dir = dir();
        if (!Files.isDirectory(dir)) return;
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, "purchases-*.csv")) {
            for (Path file : files) {
                LocalDate date = dateOf(file);
                // Keeps today plus keepDays earlier days. With keepDays 7, a file 7 days old stays
                // and one 8 days old is deleted.
                if (date != null && ChronoUnit.DAYS.between(date, today) > keepDays) {
                    Files.deleteIfExists(file);
                    Shopkeepers.LOGGER.info("Deleted old purchase log {}", file.getFileName());
                }
            }
        } catch (IOException | RuntimeException e) {
            warn("Could not clean up old purchase logs", e);
        }
    }

    /** Re-checks the retention window now, without waiting for the next logged purchase. */
    public static void cleanUpNow() {
        int keepDays = ShopConfig.get().purchaseLogDays;
        WRITER.execute(() -> cleanUp(LocalDate.now(), keepDays));
    }

    private static LocalDate dateOf(Path file) {
        Matcher m = FILE.matcher(file.getFileName().toString());
        if (!m.matches()) return null;
        try {
            return LocalDate.parse(m.group(1));
        } catch (DateTimeParseException e) {
            // Files whose names match but hold an impossible date are ignored, neither deleted nor
            // read.
            return null;
        }
    }

    // ── History reader ─────────────────────────────────────────────────────────────

    /** One flattened purchase line of a shop's history. */
    public record Entry(String time, String buyer, String got, String paid) {}

    public record HistoryPage(List<Entry> entries, int total, int page, int pages) {}

    /**
     * Reads one shop's newest purchases. Scans the daily logs newest-first on the
     * writer thread (so it never races a write and stays off the server tick), then
     * hands the requested page to the reply.
     */
    public static void history(int shopId, int page, int perPage, Consumer<HistoryPage> reply) {
        // The reply runs on the writer thread. A consumer that touches game state must hand the
        // result over to the server thread itself.
        WRITER.execute(() -> {
            List<Entry> entries = new ArrayList<>();
            try {
                Path dir = dir();
                if (Files.isDirectory(dir)) {
                    List<Path> files = new ArrayList<>();
                    try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, "purchases-*.csv")) {
                        // Only names that parse as dates are kept, so sorting by path is also
                        // sorting by day.
                        for (Path file : stream) if (dateOf(file) != null) files.add(file);
                    }
                    files.sort(Collections.reverseOrder()); // newest first (yyyy-MM-dd sorts lexically)
                    String id = String.valueOf(shopId);
                    for (Path file : files) {
                        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
                        // Stops at 1 so the header at index 0 is never parsed. A new file always
                        // gets its header first.
                        for (int i = lines.size() - 1; i >= 1; i--) { // newest first within the day
                            List<String> f = parse(lines.get(i));
                            // Skips short or malformed lines. Every purchase line has the 19
                            // columns of HEADER; indices 8–14 are got_item, got_amount,
                            // got_book_title, paid_item, paid_amount, paid2_item and paid2_amount.
                            if (f.size() < 19 || !f.get(1).equals(id)) continue;
                            // For example "3x bread", or "1x written_book \"Title\"" when a book
                            // title was logged.
                            String got = f.get(9) + "x " + shortId(f.get(8))
                                    + (f.get(10).isEmpty() ? "" : " \"" + f.get(10) + "\"");
                            // The second cost is appended only when present, for example "2x
                            // emerald + 1x book".
                            String paid = f.get(12) + "x " + shortId(f.get(11))
                                    + (f.get(13).isEmpty() ? "" : " + " + f.get(14) + "x " + shortId(f.get(13)));
                            entries.add(new Entry(f.get(0).replace('T', ' '), f.get(6), got, paid));
                        }
                    }
                }
            } catch (IOException | RuntimeException e) {
                warn("Could not read the purchase log", e);
            }
            // Always at least one page, even when there are no entries. With 45 entries and 20 per
            // page, this gives 3 pages.
            int pages = Math.max(1, (entries.size() + perPage - 1) / perPage);
            // A page past the end yields an empty list, while total and pages are still reported.
            int from = Math.min(entries.size(), (page - 1) * perPage);
            int to = Math.min(entries.size(), from + perPage);
            // Copied so the reply does not hold a view onto the whole scanned list.
            reply.accept(new HistoryPage(List.copyOf(entries.subList(from, to)),
                    entries.size(), page, pages));
        });
    }

    /** The short path of a registry id - "minecraft:diamond_sword" -> "diamond_sword". */
    private static String shortId(String id) {
        // 10 is the length of "minecraft:". Ids from other namespaces keep their prefix.
        return id.startsWith("minecraft:") ? id.substring(10) : id;
    }

    // ── CSV ────────────────────────────────────────────────────────────────────────

    // Text that a spreadsheet would run as a formula gets an apostrophe in front;
    // plain numbers such as -3 stay bare.
    private static final Pattern FORMULA = Pattern.compile("^'*[=+\\-@].*", Pattern.DOTALL);
    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");

    /** Joins fields into one CSV line, quoting any that contain commas or quotes; line breaks become spaces. */
    static String csv(List<String> fields) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < fields.size(); i++) {
            if (i > 0) out.append(',');
            // Each record must stay on one physical line, because history reads the files with
            // readAllLines and treats each line as one purchase.
            String v = fields.get(i) == null ? "" : fields.get(i).replace("\r", " ").replace("\n", " ");
            // Quoting alone does not stop a spreadsheet from running text that starts
            // with = + - @, so such text is neutralised. Numbers stay numeric.
            if (FORMULA.matcher(v).matches() && !NUMBER.matcher(v).matches()) v = "'" + v;
            if (v.contains(",") || v.contains("\"")) {
                out.append('"').append(v.replace("\"", "\"\"")).append('"');
            } else {
                out.append(v);
            }
        }
        return out.toString();
    }

    /**
     * Splits one CSV line into fields, honouring quotes - including quoted fields
     * with an embedded comma or doubled quote, as written by {@link #csv}.
     */
    static List<String> parse(String line) {
        List<String> fields = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (quoted) {
                // Inside quotes, a doubled quote stands for one literal quote.
                if (c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                    cur.append('"');
                    i++;
                } else if (c == '"') {
                    quoted = false;
                } else {
                    cur.append(c);
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == ',') {
                fields.add(unescape(cur.toString()));
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        // The last field has no trailing comma, so it is added here. An empty line yields a single
        // empty field.
        fields.add(unescape(cur.toString()));
        return fields;
    }

    /** Undoes {@link #csv}'s formula guard on the way back in. */
    private static String unescape(String v) {
        // Strips only one apostrophe, and only when the rest still looks like a formula. A plain
        // "'5" comes back unchanged because csv never prefixed it.
        return v.startsWith("'") && FORMULA.matcher(v).matches() ? v.substring(1) : v;
    }

    /** Removes § formatting codes. */
    private static String stripColours(String text) {
        // Removes each § together with the one character after it.
        return text.replaceAll("§.", "");
    }

    private static void warn(String what, Exception e) {
        // Only the first failure is logged until a purchase write succeeds again.
        if (failing) return;
        failing = true;
        Shopkeepers.LOGGER.warn("{}: {}", what, e.toString());
    }
}
