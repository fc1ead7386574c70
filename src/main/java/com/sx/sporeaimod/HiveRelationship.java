package com.sx.sporeaimod;

// What the hive last did against one player, and when; paces its hostile actions.
public final class HiveRelationship {

    private String lastAction = "";
    private long lastTick = -1000000L;

    // Repeating the same hostile action needs twice the gap; game time running backwards clears
    // the wait.
    boolean allowsHostile(String action, long now, long gap) {
        long need = action.equals(lastAction) ? gap * 2L : gap;
        return now < lastTick || now - lastTick >= need;
    }

    void recordHostile(String action, long now) {
        lastAction = action;
        lastTick = now;
    }
}
