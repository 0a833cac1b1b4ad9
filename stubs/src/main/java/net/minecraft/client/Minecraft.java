// Stand-in for Minecraft's net.minecraft.client.Minecraft (the client): holds the player, level, open screen,
// font, options, HUD and sound manager. Nothing is shown on a display: the launcher asks it to describe the
// screen or render a frame, and gets back what was drawn, as text lines.
package net.minecraft.client;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft {
    /** Block entities this close to the player are rendered. */
    private static final int BLOCK_ENTITY_RANGE = 32;
    private static final double EYE_HEIGHT = 1.62;
    private static final List<RenderLevelStageEvent.Stage> STAGES = List.of(
            RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS,
            RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES,
            RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS,
            RenderLevelStageEvent.Stage.AFTER_LEVEL);
    private static Minecraft instance;

    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    public MultiPlayerGameMode gameMode;
    public final Font font = new Font();
    public final Options options = new Options();
    public final Gui gui = new Gui();
    private final Window window = new Window();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final SoundManager soundManager = new SoundManager();
    private final Deque<Runnable> clientWork = new ArrayDeque<>();
    private Map<BlockEntityType<?>, BlockEntityRenderer<?>> blockEntityRenderers;
    /** Where the mouse was last put (by a click or scroll); the screen draws hover states and tooltips for it. */
    private double mouseX = -1;
    private double mouseY = -1;

    private Minecraft() {
    }

    public static Minecraft getInstance() {
        if (instance == null) {
            instance = new Minecraft();
        }
        return instance;
    }

    public Window getWindow() {
        return window;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    /** The old screen is told it was removed; the new one (null closes) is set up at the GUI size. */
    public void setScreen(Screen screen) {
        if (this.screen != null && this.screen != screen) {
            this.screen.removed();
        }
        this.screen = screen;
        if (screen != null) {
            screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    /** Stand-in for the client thread's task queue: the work runs at the start of the next client tick. */
    public void queueClientWork(Runnable task) {
        clientWork.addLast(task);
    }

    /** Client tick: queued client work runs (with whatever it queues in turn), then the open screen ticks. */
    public void tick() {
        while (!clientWork.isEmpty()) {
            clientWork.pollFirst().run();
        }
        if (screen != null) {
            screen.tick();
        }
    }

    // ---- Launcher API (stand-in): what the player would see, and the player's mouse. ----

    /** Chat lines added since the last call, as plain text. */
    public List<String> takeChat() {
        return gui.getChat().takeNewMessages();
    }

    /** Sounds played since the last call, e.g. "ns:id (blocks, vol 0.35, pitch 0.95)". */
    public List<String> takeSounds() {
        return soundManager.takePlayed();
    }

    /**
     * The open screen rendered once: a header line with its title, then each visible string, item and tooltip
     * drawn (a line drawn twice at one place shows once), the number of fills, then the visible buttons. Empty with
     * no screen.
     */
    public List<String> describeScreen() {
        List<String> lines = new ArrayList<>();
        if (screen == null) {
            return lines;
        }
        GuiGraphics graphics = new GuiGraphics(this);
        screen.render(graphics, (int) mouseX, (int) mouseY, DeltaTracker.ONE.getGameTimeDeltaPartialTick(false));
        lines.add("screen \"" + screen.getTitle().getString() + "\" (" + screen.getClass().getSimpleName() + ")");
        for (String drawn : new LinkedHashSet<>(graphics.drawn())) {
            lines.add("  " + drawn);
        }
        lines.add("  " + graphics.fillCount() + " fills");
        for (AbstractWidget widget : screen.children()) {
            if (widget instanceof Button button && button.visible) {
                lines.add("  button [" + button.getMessage().getString() + "] (" + button.getX() + "," + button.getY() + ")"
                        + (button.active ? "" : " inactive"));
            }
        }
        return lines;
    }

    /** Presses the visible, active button labelled exactly so, else the first whose label contains it (any case). */
    public boolean pressButton(String label) {
        if (screen == null) {
            return false;
        }
        List<Button> buttons = new ArrayList<>();
        for (AbstractWidget widget : screen.children()) {
            if (widget instanceof Button button && button.visible && button.active) {
                buttons.add(button);
            }
        }
        Button chosen = null;
        for (Button button : buttons) {
            if (button.getMessage().getString().equals(label)) {
                chosen = button;
                break;
            }
        }
        if (chosen == null) {
            String wanted = label.toLowerCase(Locale.ROOT);
            for (Button button : buttons) {
                if (button.getMessage().getString().toLowerCase(Locale.ROOT).contains(wanted)) {
                    chosen = button;
                    break;
                }
            }
        }
        if (chosen == null) {
            return false;
        }
        chosen.onPress();
        return true;
    }

    /** Button 0 left, 1 right: pressed, then released, at one place. */
    public void clickScreen(double x, double y, int button) {
        moveMouse(x, y);
        if (screen != null) {
            screen.mouseClicked(x, y, button);
        }
        if (screen != null) {
            screen.mouseReleased(x, y, button);
        }
    }

    /** A wheel turn; positive delta scrolls up. */
    public void scrollScreen(double x, double y, double delta) {
        moveMouse(x, y);
        if (screen != null) {
            screen.mouseScrolled(x, y, 0.0, delta);
        }
    }

    public void moveMouse(double x, double y) {
        mouseX = x;
        mouseY = y;
    }

    /** Escape on the open screen. */
    public void closeScreen() {
        if (screen != null) {
            screen.onClose();
        }
    }

    /**
     * One frame: the level stages (RenderLevelStageEvent on the game bus, block-entity renderers near the player
     * before AFTER_BLOCK_ENTITIES), the HUD layers unless hidden, then the screen. Returns the vertex batches
     * submitted (in world coordinates), what each HUD layer drew and describeScreen's lines.
     */
    public List<String> renderFrame() {
        List<String> lines = new ArrayList<>();
        DeltaTracker deltaTracker = DeltaTracker.ONE;
        if (level != null && player != null) {
            Camera camera = new Camera();
            camera.setPosition(player.position().add(0.0, EYE_HEIGHT, 0.0));
            MultiBufferSource.BufferSource buffers = renderBuffers.bufferSource();
            PoseStack poseStack = new PoseStack();
            for (RenderLevelStageEvent.Stage stage : STAGES) {
                if (stage == RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) {
                    renderBlockEntities(camera, buffers, deltaTracker, lines);
                }
                NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, poseStack, camera));
                buffers.endBatch();
                for (MultiBufferSource.BufferSource.Batch batch : buffers.takeBatches()) {
                    lines.add("world " + stage + ": " + describe(batch, camera));
                }
            }
        }
        if (!options.hideGui) {
            for (Map.Entry<ResourceLocation, LayeredDraw.Layer> layer : gui.layers()) {
                GuiGraphics graphics = new GuiGraphics(this);
                layer.getValue().render(graphics, deltaTracker);
                for (String drawn : new LinkedHashSet<>(graphics.drawn())) {
                    lines.add("gui " + layer.getKey() + ": " + drawn);
                }
                if (graphics.fillCount() > 0) {
                    lines.add("gui " + layer.getKey() + ": " + graphics.fillCount() + " fills");
                }
            }
        }
        lines.addAll(describeScreen());
        return lines;
    }

    @SuppressWarnings("unchecked")
    private void renderBlockEntities(Camera camera, MultiBufferSource.BufferSource buffers, DeltaTracker deltaTracker, List<String> lines) {
        if (blockEntityRenderers == null) {
            blockEntityRenderers = BlockEntityRenderers.createEntityRenderers(new BlockEntityRendererProvider.Context());
        }
        Vec3 cameraPos = camera.getPosition();
        for (BlockEntity blockEntity : level.blockEntitiesNear(player.blockPosition(), BLOCK_ENTITY_RANGE)) {
            BlockEntityRenderer<BlockEntity> renderer = (BlockEntityRenderer<BlockEntity>) blockEntityRenderers.get(blockEntity.getType());
            if (renderer == null) {
                continue;
            }
            BlockPos pos = blockEntity.getBlockPos();
            PoseStack poseStack = new PoseStack();
            poseStack.translate(pos.getX() - cameraPos.x, pos.getY() - cameraPos.y, pos.getZ() - cameraPos.z);
            renderer.render(blockEntity, deltaTracker.getGameTimeDeltaPartialTick(false), poseStack, buffers,
                    LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
            buffers.endBatch();
            List<String> batches = new ArrayList<>();
            for (MultiBufferSource.BufferSource.Batch batch : buffers.takeBatches()) {
                batches.add(describe(batch, camera));
            }
            if (!batches.isEmpty()) {
                lines.add("block entity " + BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(blockEntity.getType())
                        + " at " + pos.toShortString() + ": " + String.join("; ", batches));
            }
        }
    }

    /** E.g. "lines 48 vertices, box 0.0,64.0,-16.0 .. 16.0,88.0,0.0" (camera-relative positions put back in the world). */
    private static String describe(MultiBufferSource.BufferSource.Batch batch, Camera camera) {
        Vec3 origin = camera.getPosition();
        double[] offset = {origin.x, origin.y, origin.z};
        StringBuilder min = new StringBuilder();
        StringBuilder max = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            min.append(i > 0 ? "," : "").append(String.format(Locale.ROOT, "%.2f", batch.min()[i] + offset[i]));
            max.append(i > 0 ? "," : "").append(String.format(Locale.ROOT, "%.2f", batch.max()[i] + offset[i]));
        }
        return batch.renderType() + " " + batch.vertices() + " vertices, box " + min + " .. " + max;
    }
}
