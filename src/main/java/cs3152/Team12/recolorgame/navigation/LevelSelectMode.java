package cs3152.Team12.recolorgame.navigation;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.ScreenUtils;

import cs3152.Team12.recolorgame.audio.AudioController;
import cs3152.Team12.recolorgame.audio.BGMType;
import cs3152.Team12.recolorgame.audio.SFXType;
import cs3152.Team12.recolorgame.graphics.FontLayoutHelper;
import cs3152.Team12.recolorgame.systems.CursorController;
import cs3152.Team12.recolorgame.systems.InputController;
import cs3152.Team12.recolorgame.systems.LevelSelectController;
import cs3152.Team12.recolorgame.ui.loading.UIButton;
import cs3152.Team12.recolorgame.ui.loading.UIElement;
import cs3152.Team12.recolorgame.ui.loading.UILabel;
import cs3152.Team12.recolorgame.ui.loading.UILoader;

import java.util.List;

/**
 * Level selection screen.
 */
public class LevelSelectMode extends AbstractMode {
    /** Vertical offset for the completed-level count label. */
    private static final float COMPLETED_COUNT_Y_OFFSET = -8f;

    // =====================================================================
    // Exit Codes (Tied to the 'exitCode' of the level select UI buttons)
    // =====================================================================
    /** Exit code for returning to the menu */
    public static final int EXIT_MENU = 0;
    /** Exit code for opening the settings */
    public static final int EXIT_SETTINGS = 1; 
    /** Exit code for the level buttons */
    public static final int EXIT_PLAY = 2;
    
    // =====================================================================
    // Fields
    // =====================================================================

    /** Level-select background texture. */
    private Texture background;

    /** Level-complete button texture */
    private final Texture levelCompleteBtn;
    /**
     * The region form is needed for the SpriteBatch draw overload that takes origin, scale and
     * rotation.
     */
    private final TextureRegion levelCompleteBtnRegion;

    /** The list of UI elements to display on the screen and their bounds. */
    private List<UIElement> uiElements;

    /** Current selected level */
    private int selectedLevel;

    /** The input controller */
    private final InputController inputController;

    // Level select controller
    private LevelSelectController levelSelectController;

    /**
     * Creates the level-select mode.
     * @param inputController the pre-initialized root level input controller
     */
    public LevelSelectMode(InputController inputController) {
        this.inputController = inputController;

        // level-select controller 
        this.levelSelectController = new LevelSelectController(
        directory, "level-", "number-of-levels");

        // Get the level-select screen background
        background = directory.getEntry("level-select-screen", Texture.class);

        // Get the level-complete button texture
        levelCompleteBtn = directory.getEntry("completedLevelBtn", Texture.class);
        levelCompleteBtnRegion = new TextureRegion(levelCompleteBtn);

        // Load the UI definitions
        uiElements = UILoader.loadUI(directory, "level_select_ui");

        // Filter out levels that are higher than our actual maximum (the "number-of-levels" key)
        final int maxLevel = levelSelectController.getMaxLevel();
        // Removes only level buttons whose action id is a number above maxLevel. Buttons with
        // non-numeric ids are kept and fall back to level 1 when clicked.
        uiElements.removeIf(e -> {
            if (e instanceof UIButton btn && btn.exitCode == EXIT_PLAY) {
                try {
                    int levelNum = Integer.parseInt(btn.actionId);
                    return levelNum > maxLevel; // Remove it if it's too high
                } catch (NumberFormatException ignored) {}
            }
            return false;
        });

        // Initialize state flags
        active = false;
        // -1 means no level has been chosen yet.
        selectedLevel = -1; // currently no level selected
    }

    /**
     * Gets the level-select controller.
     * 
     * @return the level-select controller
      */
    public LevelSelectController getLevelSelectController() {
        return levelSelectController;
    }

    /**
     * The main render loop for our level select screen.
     * <p>
     * This method checks user mouse/touch input for button hovering and clicking,
     * updates the completed-level count label, and draws all the UI elements.
     * </p>
     * @param delta Time elapsed since last frame.
     */
    @Override
    public void render(float delta) {
        // Exit immediately if this screen isn't currently active
        if (!active) return;

        // Keep the main menu music playing
        AudioController.getInstance().playMusic(BGMType.MAIN_MENU, true);

        // Input is synced before the mouse position and click state are read for this frame.
        inputController.syncUI();
        float mx = inputController.getMouseX();
        float my = inputController.getMouseYBottom(Gdx.graphics.getHeight());

        // Process Buttons and Labels
        for (UIElement el : uiElements) {
            if (el instanceof UIButton btn) {
                // Screen bounds decide the hover state. A click must also pass the stricter
                // contains() test.
                boolean hovering = btn.isWithinScreenBounds(mx, my);
                boolean onButton = hovering && btn.contains(mx, my);
                if (!hovering) {
                    btn.onHoverExit();
                    continue;
                }
                // onHoverEnter is called every frame while hovering without a click.
                if (!inputController.didLeftClick()) {
                    btn.onHoverEnter();
                    continue;
                }
                // A click inside the screen bounds but outside contains() does nothing.
                if (!onButton) {
                    continue;
                }
                // 1. Play sound
                AudioController.getInstance().playSFX(SFXType.BUTTON_CLICK1);
                
                // 2. Level Specific Routing Logic!
                if (btn.exitCode == EXIT_PLAY) {
                    try {
                        // Parse the action id to get the exact integer level number
                        selectedLevel = Integer.parseInt(btn.actionId);
                        // The level number is stored before exitScreen so the listener can read
                        // it.
                        levelSelectController.setCurrentLevelNumber(selectedLevel);
                    } catch (NumberFormatException e) {
                        // Fallback in case the action id is missing or not a number
                        System.err.println("WARNING: Level button '" + btn.id + "' is missing a valid integer 'action_id'. Defaulting to Level 1.");
                        // A malformed level button starts level 1 rather than leaving the previous
                        // selection.
                        selectedLevel = 1;
                        levelSelectController.setCurrentLevelNumber(selectedLevel);
                    }
                }
                
                // 3. Tell the engine to shut off this screen and move to the exitCode
                listener.exitScreen(this, btn.exitCode);

                // Only one button acts per click. Elements after it, labels included, are not
                // processed this frame.
                break;
            }
            else if (el instanceof UILabel lbl) {
                // Show the number of completed levels
                lbl.text = "" + levelSelectController.getCompletedLevels().size();
            }
        }

        // Render the UI elements
        ScreenUtils.clear(Color.BLACK);
        batch.begin();
        
        // Optionally draw background
        if (background != null) {
            batch.draw(background, 0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        }
        
        // Level buttons whose action id is a completed level get the completed texture
        var completedLevels = levelSelectController.getCompletedLevels();
        for (UIElement el : uiElements) {
            // Elements without a texture are skipped unless they are labels, which draw with a
            // font.
            if (el.texture == null && !(el instanceof UILabel)) continue;

            if (el instanceof UIButton btn) {
                boolean isCompleted = false;
                // A null or non-numeric id leaves the button drawn with its normal texture.
                if (btn.exitCode == EXIT_PLAY && btn.actionId != null) {
                    try {
                        int lvlNum = Integer.parseInt(btn.actionId);
                        isCompleted = completedLevels.contains(lvlNum);
                    } catch (NumberFormatException ignored) {}
                }

                // Both branches pass the button's scale and tilt, so the hover animation applies
                // to completed buttons too.
                if (isCompleted) {
                    // Draw the completed level button instead of playing button
                    batch.draw(levelCompleteBtnRegion, el.screenBounds.x, el.screenBounds.y, el.screenBounds.x + el.screenBounds.width * 0.5f, el.screenBounds.y + el.screenBounds.height * 0.5f,
                            el.screenBounds.width, el.screenBounds.height,
                            btn.getVisualScale(), btn.getVisualScale(), btn.getTiltDegrees());

                    batch.setColor(Color.WHITE);
                } else {
                    // Draw the normal button
                    batch.draw(el.texture, el.screenBounds.x, el.screenBounds.y, el.screenBounds.x + el.screenBounds.width * 0.5f, el.screenBounds.y + el.screenBounds.height * 0.5f,
                            el.screenBounds.width, el.screenBounds.height,
                            btn.getVisualScale(), btn.getVisualScale(), btn.getTiltDegrees());
                }
            } 
            // Draw labels that have a font
            else if (el instanceof UILabel lbl && lbl.font != null) {
                // The font color comes from the label on every draw.
                lbl.font.setColor(lbl.color);
                FontLayoutHelper.drawCenteredLabel(batch, lbl, COMPLETED_COUNT_Y_OFFSET);
            }
            else {
                // Plain elements are drawn at their bounds, with no scale or rotation.
                batch.draw(el.texture, el.screenBounds.x, el.screenBounds.y, el.screenBounds.width, el.screenBounds.height);
            }
        }
        
        batch.end();
    }

    /** Recalculates UI layouts on window resize. */
    @Override
    public void resize(int width, int height) {
        // Every element gets the new size, because hit tests and drawing both use screenBounds.
        for (UIElement el : uiElements) {
            el.resize(width, height);
        }
    }

    /** Sets active state and sets the UI cursor. */
    @Override
    public void show() {
        active = true;
        // Switches to the UI cursor each time the screen is shown.
        CursorController.setUiCursor(directory);
    }

    /** Sets active state to false. */
    @Override
    public void hide() {
        // render() returns at once while inactive.
        active = false;
    }

    @Override
    public void pause() {}

    @Override
    public void resume() {}

    @Override
    public void dispose() {
        // Only references are dropped here and no texture is disposed. render and resize must not
        // run afterwards, since uiElements becomes null.
        background = null;

        if (uiElements != null) {
            uiElements.clear();
            uiElements = null;   
        }

        levelSelectController = null;
    }
}
