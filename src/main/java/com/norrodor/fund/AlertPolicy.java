/*
 * Static rules for radar alerts: owner and token matching, threshold crossing, building event
 * keys, and trading-hour checks.
 */
package com.norrodor.fund;

public final class AlertPolicy {

    /**
     * True only when enabled and both current values are non-empty and equal the pending ones; a
     * null pending value fails equals.
     */
    public static boolean sameOwner(String currentOwner, String currentToken,
                                    String pendingOwner, String pendingToken, boolean enabled) {
        return enabled && currentOwner != null && !currentOwner.isEmpty()
                && currentToken != null && !currentToken.isEmpty()
                && currentOwner.equals(pendingOwner) && currentToken.equals(pendingToken);
    }

    /**
     * An alert that is disabled or already fired, has a non-finite input, a threshold outside
     * 0–100 exclusive, or a non-positive reference is never due.
     */
    public static boolean due(double current, double threshold, double reference, boolean fired, boolean enabled) {
        return enabled && !fired && Double.isFinite(current) && Double.isFinite(threshold)
                && Double.isFinite(reference) && threshold > 0 && threshold < 100
                && reference > 0 && current >= threshold;
    }

    public static String eventKey(String owner, String code, double threshold) {
        if (owner == null || owner.isEmpty() || !code.matches("[0-9]{6}")) {
            throw new IllegalArgumentException("Invalid alert owner or code");
        }
        return owner + ":" + code + ":" + Double.toString(threshold);
    }

    public static String eventKey(String owner, String code, double threshold, String cycleId) {
        String base = eventKey(owner, code, threshold);
        // Null, empty or "initial" cycle ids give the base key, such as "u1:000001:5.0"; any other
        // id must be 1–80 letters, digits, _ or -.
        if (cycleId == null || cycleId.isEmpty() || "initial".equals(cycleId)) return base;
        if (!cycleId.matches("[A-Za-z0-9_-]{1,80}")) {
            throw new IllegalArgumentException("Invalid cycle identifier");
        }
        return base + ":cycle:" + cycleId;
    }

    public static boolean cycleActive(String status) {
        // A null status counts as active.
        return !"recovered".equals(status);
    }

    // Day 1..5, minute counted from midnight within the morning or afternoon session.
    public static boolean isTradingWindow(int day, int minute) {
        // 575 is 9:35, 690 is 11:30, 780 is 13:00 and 905 is 15:05; both bounds are inclusive.
        return day >= 1 && day <= 5
                && ((minute >= 575 && minute <= 690) || (minute >= 780 && minute <= 905));
    }

}
