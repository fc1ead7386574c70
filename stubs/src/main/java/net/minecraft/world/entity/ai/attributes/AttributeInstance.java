// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not served here: an entity's attribute value (no modifiers).
package net.minecraft.world.entity.ai.attributes;

public class AttributeInstance {
    private double baseValue;

    public AttributeInstance(double baseValue) {
        this.baseValue = baseValue;
    }

    public void setBaseValue(double baseValue) { this.baseValue = baseValue; }

    public double getValue() { return baseValue; }
}
