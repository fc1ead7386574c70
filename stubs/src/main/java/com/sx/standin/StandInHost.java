// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not served here: the mod loader with an integrated server and client in one process.
package com.sx.standin;

import com.mojang.authlib.GameProfile;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class StandInHost {
    private final MinecraftServer server;
    private final List<LayeredDraw.Layer> hudLayers;
    private String hudText = "";

    private StandInHost(MinecraftServer server, List<LayeredDraw.Layer> hudLayers) {
        this.server = server;
        this.hudLayers = hudLayers;
    }

    // Loads every mod on the class path (entries holding META-INF/neoforge.mods.toml), then starts the server.
    public static StandInHost start(Path gameDir) throws Exception {
        // The bus logs through log4j-api alone; its simple logger, without the warning that no backend is found.
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        FMLPaths.loadAbsolutePaths(gameDir);
        NeoForge.EVENT_BUS = BusBuilder.builder().build();
        NetworkRegistry.clear();
        new Minecraft();
        List<IEventBus> modBuses = new ArrayList<>();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        for (URL url : Collections.list(loader.getResources("META-INF/neoforge.mods.toml"))) {
            String s = url.toString();
            Path root = s.startsWith("jar:")
                    ? FileSystems.newFileSystem(Path.of(URI.create(s.substring(4, s.indexOf("!/")))), (ClassLoader) null).getPath("/")
                    : Path.of(url.toURI()).getParent().getParent();
            loadMods(root, loader, modBuses);
        }
        RegisterGuiLayersEvent gui = new RegisterGuiLayersEvent();
        List<Event> stages = new ArrayList<>(List.of(new FMLCommonSetupEvent(), new RegisterPayloadHandlersEvent()));
        if (FMLEnvironment.dist.isClient()) {
            stages.addAll(List.of(new FMLClientSetupEvent(), gui));
        }
        for (Event stage : stages) {
            modBuses.forEach(bus -> bus.post(stage));
        }
        MinecraftServer server = new MinecraftServer(gameDir);
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        return new StandInHost(server, gui.layers);
    }

    private static void loadMods(Path root, ClassLoader loader, List<IEventBus> modBuses) throws Exception {
        List<ModContainer> containers = new ArrayList<>();
        boolean inMods = false;
        for (String line : Files.readAllLines(root.resolve("META-INF/neoforge.mods.toml"))) {
            String l = line.trim();
            if (l.startsWith("[")) {
                inMods = l.equals("[[mods]]");
            } else if (inMods && l.matches("modId\\s*=\\s*\".*\"")) {
                IEventBus bus = BusBuilder.builder().markerType(IModBusEvent.class).build();
                containers.add(new ModContainer(l.substring(l.indexOf('"') + 1, l.lastIndexOf('"')), bus));
                modBuses.add(bus);
            }
        }
        List<Class<?>> classes = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                String name = root.relativize(f).toString();
                if (name.endsWith(".class") && !name.contains("-")) {
                    classes.add(Class.forName(name.substring(0, name.length() - 6).replace('/', '.').replace('\\', '.'), false, loader));
                }
            }
        }
        Dist dist = FMLEnvironment.dist;
        for (ModContainer container : containers) {
            for (Class<?> c : classes) {
                Mod mod = c.getAnnotation(Mod.class);
                if (mod != null && mod.value().equals(container.getModId()) && Arrays.asList(mod.dist()).contains(dist)) {
                    // Only the first public constructor is used, and any parameter other than
                    // IEventBus, ModContainer or Dist gets null here, whereas NeoForge's loader
                    // rejects a mod constructor taking an unsupported type.
                    Constructor<?> ctor = c.getConstructors()[0];
                    Object[] args = new Object[ctor.getParameterCount()];
                    for (int i = 0; i < args.length; i++) {
                        Class<?> type = ctor.getParameterTypes()[i];
                        args[i] = type == IEventBus.class ? container.getEventBus() : type == ModContainer.class ? container : type == Dist.class ? dist : null;
                    }
                    ctor.newInstance(args);
                }
            }
        }
        for (Class<?> c : classes) {
            EventBusSubscriber sub = c.getAnnotation(EventBusSubscriber.class);
            if (sub != null && Arrays.asList(sub.value()).contains(dist)) {
                ModContainer container = containers.stream().filter(m -> sub.modid().isEmpty() || m.getModId().equals(sub.modid())).findFirst().orElseThrow();
                (sub.bus() == EventBusSubscriber.Bus.MOD ? container.getEventBus() : NeoForge.EVENT_BUS).register(c);
            }
        }
    }

    // Logs a player in under the UUID an offline server gives the name.
    public ServerPlayer login(String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(server, server.overworld(), new GameProfile(id, name));
        Minecraft mc = Minecraft.getInstance();
        // The client's player becomes the first ServerPlayer itself, unlike the game, where
        // Minecraft.player is a separate client-side LocalPlayer.
        if (mc.player == null) {
            mc.player = player;
        }
        // placeNewPlayer takes only the player here, with no network connection, unlike the game's
        // method.
        server.getPlayerList().placeNewPlayer(player);
        return player;
    }

    // A chat line as the game handles it: ServerChatEvent, then (unless cancelled) the broadcast to everyone.
    public void chat(ServerPlayer player, String text) {
        ServerChatEvent event = NeoForge.EVENT_BUS.post(new ServerChatEvent(player, text, Component.literal(text)));
        if (!event.isCanceled()) {
            server.getPlayerList().broadcastSystemMessage(Component.literal("<" + event.getUsername() + "> " + event.getMessage().getString()), false);
        }
    }

    // One server tick, then one frame of the client's GUI layers.
    public void tick() {
        // The HUD is drawn only when tick() runs, one frame per server tick, while the game's
        // client renders frames on its own schedule.
        server.tickServer();
        GuiGraphics graphics = new GuiGraphics();
        for (LayeredDraw.Layer layer : hudLayers) {
            layer.render(graphics, DeltaTracker.ONE);
        }
        hudText = String.join("\n", graphics.drawnText);
    }

    public void stop() {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        server.stopServer();
    }

    public MinecraftServer server() {
        return server;
    }

    // The text the GUI layers drew in the latest frame, one line each.
    public String hudText() {
        return hudText;
    }

    public int totemActivations() {
        return Minecraft.getInstance().gameRenderer.itemActivations.size();
    }
}
