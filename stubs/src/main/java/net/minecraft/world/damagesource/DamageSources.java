// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not served here: damage sources.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * These sources carry only a message id and an attacker, with no damage type behind them.
 */
public class DamageSources {
    public DamageSource generic() { return new DamageSource("generic", null); }

    public DamageSource magic() { return new DamageSource("magic", null); }

    public DamageSource mobAttack(LivingEntity mob) { return new DamageSource("mob", mob); }

    public DamageSource playerAttack(Player player) { return new DamageSource("player", player); }
}
