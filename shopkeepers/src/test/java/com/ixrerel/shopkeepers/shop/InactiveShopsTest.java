/*
 * Unit-tests the static rules in InactiveShops directly, with no server. Times are built from
 * DAY_MILLIS so that day boundaries fall exactly and one millisecond on either side can be probed.
 * The tests cover the last-seen clock, the day-count check, when the daily removal run is due, and
 * the filter that picks removable shops.
 */
package com.ixrerel.shopkeepers.shop;

import static com.ixrerel.shopkeepers.shop.InactiveShops.DAY_MILLIS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** The removal rules for abandoned shops: clocks, eligibility and when the daily check is due. */
class InactiveShopsTest {

    /**
     * Each random UUID serves as both a shop id and its owner's id; the owners map below links
     * each one to itself.
     */
    private static final UUID AWAY = UUID.randomUUID();
    private static final UUID ONLINE = UUID.randomUUID();
    private static final UUID NEVER_SEEN = UUID.randomUUID();

    @Test
    void clockNeverStartsBeforeTracking() {
        // The result is the later of the stored time and the last argument: stored 100 against 500
        // gives 500.
        assertEquals(500, InactiveShops.lastSeen(Map.of(AWAY, 100L), AWAY, 500));
        // Here the stored 900 is later than 500, so it wins.
        assertEquals(900, InactiveShops.lastSeen(Map.of(AWAY, 900L), AWAY, 500));
        // An owner absent from the map, here null, falls back to the last argument.
        assertEquals(500, InactiveShops.lastSeen(Map.of(), null, 500));
    }

    @Test
    void inactiveFromTheDayCountOnAndDisabledAtZero() {
        long now = 100 * DAY_MILLIS;
        // Exactly 30 days since last seen counts as inactive.
        assertTrue(InactiveShops.inactive(now - 30 * DAY_MILLIS, now, 30));
        // One millisecond short of 30 days does not count as inactive.
        assertFalse(InactiveShops.inactive(now - 30 * DAY_MILLIS + 1, now, 30));
        // A day count of 0 turns the rule off, even for a time 100 days back.
        assertFalse(InactiveShops.inactive(0, now, 0));
        // Days are whole and rounded down: 36 hours gives 1 day.
        assertEquals(1, InactiveShops.daysAgo(now - 36 * 3_600_000L, now));
        // A last-seen time in the future gives 0 days, not a negative count.
        assertEquals(0, InactiveShops.daysAgo(now + DAY_MILLIS, now));
    }

    @Test
    void removalSkipsTheRunThatStartedTrackingAndWaitsADay() {
        long now = 10 * DAY_MILLIS;
        // The run is due once a full day has passed since the time in the third argument.
        assertTrue(InactiveShops.removalDue(7, false, now - DAY_MILLIS, now));
        // A true second argument blocks removal regardless of the times.
        assertFalse(InactiveShops.removalDue(7, true, 0, now));
        // One millisecond short of a day since the last run is not due.
        assertFalse(InactiveShops.removalDue(7, false, now - DAY_MILLIS + 1, now));
        // A day count of 0 never makes removal due.
        assertFalse(InactiveShops.removalDue(0, false, 0, now));
    }

    @Test
    void selectLeavesOutAdminShopsOwnerlessAndOnlineOwners() {
        // now is 100 days after time 0, so an owner last seen at 0 passes the 30-day limit.
        long now = 100 * DAY_MILLIS;
        Map<UUID, UUID> owners = new java.util.HashMap<>();
        owners.put(AWAY, AWAY);
        owners.put(ONLINE, ONLINE);
        owners.put(NEVER_SEEN, NEVER_SEEN);
        UUID adminShop = UUID.randomUUID();
        owners.put(adminShop, AWAY);
        UUID ownerless = UUID.randomUUID();
        // A null owner makes this shop ownerless.
        owners.put(ownerless, null);
        List<UUID> shops = List.of(AWAY, ONLINE, NEVER_SEEN, adminShop, ownerless);
        // The admin-shop predicate, the owner lookup, the last-seen map, a tracking start of 0,
        // the set of online owners, now and the 30-day limit are passed in that order.
        List<UUID> eligible = InactiveShops.select(shops, adminShop::equals, owners::get,
                Map.of(AWAY, 0L, ONLINE, 0L), 0, Set.of(ONLINE), now, 30);
        // The admin shop, the ownerless shop and ONLINE's shop are dropped; NEVER_SEEN has no
        // entry, so it falls back to the tracking start of 0 and is eligible. The result keeps the
        // input order.
        assertEquals(List.of(AWAY, NEVER_SEEN), eligible);
        // With a day count of 0, nothing is selected.
        assertEquals(List.of(), InactiveShops.select(shops, s -> false, owners::get, Map.of(), 0, Set.of(), now, 0));
    }
}
