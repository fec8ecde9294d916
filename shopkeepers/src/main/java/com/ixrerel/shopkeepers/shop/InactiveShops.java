package com.ixrerel.shopkeepers.shop;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Pure policy for abandoned shops — which shops are removal candidates, as
 * decisions on plain values. All clocks are Unix millis supplied by the
 * caller.
 */
public final class InactiveShops {
    /**
     * Equals 86,400,000 ms.
     */
    public static final long DAY_MILLIS = 24L * 60 * 60_000;

    private InactiveShops() {}

    /**
     * The activity clock for one owner: the later of when they were last
     * seen online and when tracking started. Owners never seen, and a null
     * owner, run on the tracking start alone.
     */
    public static long lastSeen(Map<UUID, Long> onlineHistory, UUID owner, long trackingSince) {
        Long last = owner == null ? null : onlineHistory.get(owner);
        // Taking the max means history older than the tracking start never counts. Nobody's clock
        // starts before tracking began.
        return last == null ? trackingSince : Math.max(last, trackingSince);
    }

    /**
     * The eligibility rule itself: a shop is inactive once its clock is at
     * least `days` old; days <= 0 disables (nothing is eligible).
     */
    public static boolean inactive(long lastSeen, long now, int days) {
        // The int day count is widened to long before multiplying, so it can't overflow. For
        // example, 30 days is a threshold of 2,592,000,000 ms.
        return days > 0 && now - lastSeen >= days * DAY_MILLIS;
    }

    /** How many whole days `lastSeen` represents, floored, never negative. */
    public static long daysAgo(long lastSeen, long now) {
        // For example, a clock 36 hours old gives 1. A clock in the future gives 0, not a negative
        // number.
        return Math.max(0, (now - lastSeen) / DAY_MILLIS);
    }

    /**
     * Whether the daily check is due: enabled, tracking didn't start during
     * this run, and at least a day has passed since the last check.
     */
    public static boolean removalDue(int days, boolean trackingStartedThisRun, long lastCheck, long now) {
        // The run in which tracking starts is skipped, so no owner is judged on an activity clock
        // that has only just begun.
        return days > 0 && !trackingStartedThisRun && now - lastCheck >= DAY_MILLIS;
    }

    /**
     * Which of the given shops are eligible right now: shops matching
     * {@code isAdminShop} are never candidates, nor are ownerless shops or
     * shops whose owner is online; the rest are eligible once inactive.
     */
    public static <S> List<S> select(Collection<S> shops, Predicate<S> isAdminShop, Function<S, UUID> owner,
                                     Map<UUID, Long> onlineHistory, long trackingSince, Set<UUID> online,
                                     long now, int days) {
        List<S> eligible = new ArrayList<>();
        // Returns an empty list straight away when the rule is disabled.
        if (days <= 0) return eligible;
        for (S shop : shops) {
            if (isAdminShop.test(shop)) continue;
            UUID uuid = owner.apply(shop);
            // An owner who is online is skipped even if their recorded history is old.
            if (uuid == null || online.contains(uuid)
                || !inactive(lastSeen(onlineHistory, uuid, trackingSince), now, days)) continue;
            eligible.add(shop);
        }
        return eligible;
    }
}
