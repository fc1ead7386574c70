/*
 * Immutable record of one thing the hive noticed: kind, tick, prompt text, intensity, urgency.
 */
package com.sx.sporeaimod;

public record HiveEvent(Type type, long gameTime, String description, int intensity, boolean urgent) {

    public enum Type {
        PLAYER_CHAT, PLAYER_BUILDING, OTHER, PROTO_DAMAGED, PROTO_HEAVILY_DAMAGED, PROTO_DIED, PLAYER_DIED,
        PLAYER_KILLED_POWERFUL_SPORE, ADVANCEMENT
    }
}
