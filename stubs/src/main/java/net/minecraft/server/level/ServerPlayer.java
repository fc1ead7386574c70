// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not served here: a player on the server; keeps what it is shown.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public final ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(this);
    // Stand-in: one line per thing shown: "[聊天] ", "[动作栏] ", "[标题] " or "[副标题] " + the text.
    public final List<String> shown = new ArrayList<>();
    private ResourceKey<Level> respawnDimension = Level.OVERWORLD;
    private BlockPos respawnPosition;

    // Stand-in for ServerPlayer(MinecraftServer, ServerLevel, GameProfile, ClientInformation): stands at the shared spawn.
    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.getSharedSpawnPos(), 0.0F, profile);
        this.server = server;
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }

    public void sendSystemMessage(Component message) {
        sendSystemMessage(message, false);
    }

    public void sendSystemMessage(Component message, boolean overlay) {
        shown.add((overlay ? "[动作栏] " : "[聊天] ") + message.getString());
    }

    @Override
    public void displayClientMessage(Component message, boolean overlay) {
        sendSystemMessage(message, overlay);
    }

    public ResourceKey<Level> getRespawnDimension() { return respawnDimension; }

    public BlockPos getRespawnPosition() { return respawnPosition; }

    public void setRespawnPosition(ResourceKey<Level> dimension, BlockPos pos, float angle, boolean forced, boolean sendMessage) {
        respawnDimension = dimension;
        respawnPosition = pos;
    }

    public void teleportTo(ServerLevel newLevel, double x, double y, double z, float yRot, float xRot) {
        if (newLevel != level()) {
            level().entities.remove(getUUID(), this);
            setLevel(newLevel);
            newLevel.entities.put(getUUID(), this);
        }
        moveTo(x, y, z, yRot, xRot);
    }

    @Override
    public void tick() {
        super.tick();
        inventoryMenu.broadcastChanges();
    }

    // Killed: not removed, but respawned by the host at full health at its respawn point (or the shared spawn).
    @Override
    public void remove(RemovalReason reason) {
        if (reason != RemovalReason.KILLED) {
            super.remove(reason);
            return;
        }
        server.getPlayerList().broadcastSystemMessage(Component.literal(getName().getString() + "死了"), false);
        removeAllEffects();
        setHealth(getMaxHealth());
        ServerLevel level = server.getLevel(respawnDimension);
        if (level == null) {
            level = server.overworld();
        }
        BlockPos pos = respawnPosition != null ? respawnPosition : level.getSharedSpawnPos();
        teleportTo(level, pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, getYRot(), 0.0F);
    }
}
