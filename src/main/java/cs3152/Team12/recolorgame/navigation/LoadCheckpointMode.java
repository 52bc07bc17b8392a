package cs3152.Team12.recolorgame.navigation;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ScreenUtils;

import cs3152.Team12.recolorgame.audio.AudioController;
import cs3152.Team12.recolorgame.audio.SFXType;
import cs3152.Team12.recolorgame.core.GameMode;
import cs3152.Team12.recolorgame.graphics.FontLayoutHelper;
import cs3152.Team12.recolorgame.systems.CursorController;
import cs3152.Team12.recolorgame.systems.InputController;
import cs3152.Team12.recolorgame.ui.loading.UIButton;
import cs3152.Team12.recolorgame.ui.loading.UIElement;
import cs3152.Team12.recolorgame.ui.loading.UIImage;
import cs3152.Team12.recolorgame.ui.loading.UILabel;
import cs3152.Team12.recolorgame.ui.loading.UILoader;
import cs3152.Team12.recolorgame.world.Level;

import edu.cornell.gdiac.graphics.SpriteBatch;

import java.util.List;

/**
 * Mid-level load menu: lists checkpoints; {@link #EXIT_BACK} or {@link #EXIT_LOADED} return to the game via
 * {@link ScreenListener#exitScreen(Screen, int)}.
 */
public class LoadCheckpointMode extends AbstractMode {

    /** Exit code when the player cancels the load screen. */
    public static final int EXIT_BACK   = 0;
    /** Exit code when a checkpoint was loaded. */
    public static final int EXIT_LOADED = 1;

    /** Owning game mode used to access the current level and checkpoints. */
    private final GameMode gameMode;

    // ── Assets ────────────────────────────────────────────────────────────────
    /** A 1×1 white texture used to render button outlines. */
    private Texture uiBlank;

    // ── Layout ────────────────────────────────────────────────────────────────
    /** Row click areas in screen space (bottom-left origin), same order as {@link #entries}. */
    private final Array<Rectangle> rowBounds = new Array<>();
    /** Snapshot of checkpoint list for the current level (order matches {@link #rowBounds}). */
    private final Array<Level.CheckpointMenuEntry> entries = new Array<>();

    /** Index of the selected checkpoint row, or {@code -1} if none is selected. */
    private int selectedIndex = -1;

    // ── Input ─────────────────────────────────────────────────────────────────
    /** Shared gameplay input controller reused for menu navigation. */
    private final InputController inputController;

    /** <b>UI Elements.</b> */
    private List<UIElement> uiElements;

    /** Activated checkpoint UI texture. */
    private final TextureRegion activatedCheckpointRegion;

    /**
     * Creates the checkpoint loading overlay.
     *
     * @param gameMode shared game mode
     * @param inputController shared input controller
     */
    public LoadCheckpointMode(GameMode gameMode, InputController inputController) {
        this.gameMode = gameMode;
        this.inputController = inputController;

        active = false;
        // Loaded here as well as in show(), so the list is never null if resize() runs before the
        // first show().
        uiElements = UILoader.loadUI(directory, "loadCheckpoint");
        background = directory.getEntry("loadCheckpointScreen", Texture.class);

        Texture checkpointTexture = directory.getEntry("activatedCheckpoint", Texture.class);
        // One region shared by every checkpoint image that render() marks as activated.
        activatedCheckpointRegion = new TextureRegion(checkpointTexture);
    }

    /** Draws a border of thickness {@code t} around {@code b} using a 1×1 {@code blank} texture. */
    public static void drawButtonBounds(Rectangle b, float t, SpriteBatch batch, Texture blank) {
        // Draws bottom, top, left and right strips; the corners overlap. For example, b = (10, 20,
        // 100, 40) with t = 2 gives a bottom strip at y = 20 and a top strip at y = 58.
        batch.draw(blank, b.x, b.y, b.width, t);
        batch.draw(blank, b.x, b.y + b.height - t, b.width, t);
        batch.draw(blank, b.x, b.y, t, b.height);
        batch.draw(blank, b.x + b.width - t, b.y, t, b.height);
    }

    /** Refreshes {@link #entries}, clears hit rectangles, and selects a reasonable default row. */
    private void refreshEntries() {
        entries.clear();
        rowBounds.clear();
        Level level = gameMode.getCurrentLevel();
        if (level == null) {
            selectedIndex = -1;
            return;
        }

        // Copied into a snapshot; the position in this list is the row index that button actionIds
        // and image imageIDs refer to.
        for (Level.CheckpointMenuEntry e : level.getCheckpointMenuEntries()) {
            entries.add(e);
        }

        // Default selection: active checkpoint, then first activated, then first row.
        selectedIndex = -1;
        // Prefer the checkpoint the player is currently on.
        for (int i = 0; i < entries.size; i++) {
            if (entries.get(i).active()) { selectedIndex = i; break; }
        }
        if (selectedIndex < 0) {
            for (int i = 0; i < entries.size; i++) {
                if (entries.get(i).activated()) { selectedIndex = i; break; }
            }
        }
        // Falls back to row 0 even if it is not activated; tryLoadSelectedCheckpoint() then
        // refuses to load it.
        if (selectedIndex < 0 && entries.size > 0) {
            selectedIndex = 0;
        }
        System.out.println(entries.size);
    }

    @Override
    /**
     * Prepares the menu snapshot for the active level and switches to the UI cursor.
     */
    public void show() {
        active = true;
        CursorController.setUiCursor(directory);
        // Must run before the filter below, which prunes against entries.size.
        refreshEntries();
        // Reloaded on every show so rows pruned for an earlier, shorter list come back.
        uiElements = UILoader.loadUI(directory, "loadCheckpoint");
        // Drops row buttons and images whose index has no entry. For example, with 3 entries,
        // actionId "3" and imageID 3 are removed. Buttons with non-numeric or null actionIds, such
        // as back and load, are kept.
        uiElements.removeIf(element -> {
            if (element instanceof UIButton button) {
                if (button.actionId != null) {
                    try {
                        int index = Integer.parseInt(button.actionId);
                        return entries.size <= index;
                    } catch (NumberFormatException e) {
                        return false;
                    }
                }
            }
            if (element instanceof UIImage image) {
                return entries.size <= image.imageID;
            }
            return false;
        });
        // Lays the freshly loaded elements out for the current window size.
        resize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
    }

    /**
     * Loads the currently selected checkpoint if it is activated and exits to gameplay on success.
     */
    private void tryLoadSelectedCheckpoint() {
        if (selectedIndex < 0 || selectedIndex >= entries.size) {
            return;
        }
        Level.CheckpointMenuEntry ent = entries.get(selectedIndex);
        // Selecting a checkpoint that is not activated is allowed, but loading it is not.
        if (!ent.activated()) {
            return;
        }
        boolean ok = gameMode.loadCheckpointById(ent.checkpointId());
        // If the load fails, the menu stays open with the same selection.
        if (ok && listener != null) {
            listener.exitScreen(this, EXIT_LOADED);
        }
    }

    @Override
    /**
     * Handles menu input, draws checkpoint rows, and returns to gameplay when the player backs out.
     *
     * @param delta frame time since the last update
     */
    public void render(float delta) {
        if (!active) return;
        inputController.syncUI();
        float mx = inputController.getMouseX();
        float my = inputController.getMouseYBottom(Gdx.graphics.getHeight());

        // Images match checkpoints by text: imageID 0 pairs with checkpointId "1". The swapped
        // texture is not reverted here; the next show() reloads the elements.
        for(Level.CheckpointMenuEntry entry : entries) {
            if (entry.activated()) {
                for (UIElement element : uiElements) {
                    if (element instanceof UIImage img) {
                        if (entry.checkpointId().equals("" + (img.imageID + 1))) {
                            img.texture = activatedCheckpointRegion;
                        }
                    }
                }
            }
        }

        // ── HANDLE INPUT ──────────────────────────────────────────────────────
        for(UIElement element : uiElements) {
            if(element instanceof UIButton button) {
                // A click takes precedence over hover, so a clicked button gets no onHoverEnter
                // that frame.
                if(button.contains(mx, my)) {
                    if(inputController.didLeftClick()) {
                        AudioController.getInstance().playSFX(SFXType.BUTTON_CLICK1);
                        // Exit code -1 marks a row button; its actionId must parse as an int and
                        // becomes the selected row.
                        if (button.exitCode == -1) {
                            selectedIndex = Integer.parseInt(button.actionId);
                            continue;
                        } else if(button.exitCode == EXIT_BACK) {
                            listener.exitScreen(this, EXIT_BACK);
                            continue;
                        } else if(button.exitCode == EXIT_LOADED) {
                            if (selectedIndex >= 0 && selectedIndex < entries.size) {
                                tryLoadSelectedCheckpoint();
                            }
                            continue;
                        }
                    } else {
                        button.onHoverEnter();
                    }
                } else {
                    button.onHoverExit();
                }
            }
        }

        // ── RENDER ────────────────────────────────────────────────────────────
        ScreenUtils.clear(Color.BLACK);
        batch.begin();
        if (background != null) {
            batch.draw(background, 0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        }

        for(UIElement element : uiElements) {
            if (element.texture != null) {
                if (element instanceof UIButton button) {
                    // The selected row is found by comparing its actionId text with the index.
                    if (button.actionId != null && button.actionId.equals("" + selectedIndex)) {
                        batch.setColor(Color.LIGHT_GRAY);
                        batch.draw(
                            element.texture,
                            element.screenBounds.x,
                            element.screenBounds.y,
                            element.screenBounds.x + element.screenBounds.width * 0.5f,
                            element.screenBounds.y + element.screenBounds.height * 0.5f,
                            element.screenBounds.width,
                            element.screenBounds.height,
                            button.getVisualScale(),
                            button.getVisualScale(),
                            button.getTiltDegrees()
                    );
                        // Resets the tint so elements drawn later are not grayed.
                        batch.setColor(Color.WHITE);
                    } else{
                        batch.draw(
                            element.texture,
                            element.screenBounds.x,
                            element.screenBounds.y,
                            element.screenBounds.x + element.screenBounds.width * 0.5f,
                            element.screenBounds.y + element.screenBounds.height * 0.5f,
                            element.screenBounds.width,
                            element.screenBounds.height,
                            button.getVisualScale(),
                            button.getVisualScale(),
                            button.getTiltDegrees()
                    );
                    }
                } else if (element instanceof UILabel label && label.font != null) {
                    // The color is set before each draw so every label uses its own color.
                    label.font.setColor(label.color);
                    FontLayoutHelper.drawAlignedLabel(batch, label);
                } else{
                    batch.draw(element.texture, element.screenBounds.x, element.screenBounds.y, element.screenBounds.width, element.screenBounds.height);
                }
            }
        }
        batch.end();
    }

    @Override public void pause()  {}
    @Override public void resume() {}

    @Override
    /**
     * Marks the checkpoint menu as inactive.
     */
    public void hide() { active = false; }

    @Override
    /**
     * Releases the 1×1 texture used for border rendering, if any.
     */
    public void dispose() {
        // Nulling the field makes a second dispose() a no-op.
        if (uiBlank != null) {
            uiBlank.dispose();
            uiBlank = null;
        }
    }

    @Override
    /**
     * Rebuilds UI placement when the viewport changes.
     *
     * @param width new viewport width
     * @param height new viewport height
     */
    public void resize(int width, int height) {
        for(UIElement element : uiElements) {
            element.resize(width, height);
        }
    }
}
