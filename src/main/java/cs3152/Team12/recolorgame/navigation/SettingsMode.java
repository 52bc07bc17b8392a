/*
 * Runs the settings screen. It reads music volume, SFX volume and a color-assist mode from a
 * shared JSON constants tree, builds four rows at fractional screen positions, and each frame
 * handles input before drawing. Volume changes reach AudioController at once, and color-assist
 * changes are written through SettingsEventManager at once. Leaving by back, save or Escape writes
 * every value back through applySettingsToConstants. It then calls listener.exitScreen with the
 * exit code of the current ReturnTarget. The constructor must load layout overrides before
 * building rows, because each row copies its coordinates when it is created.
 */
package cs3152.Team12.recolorgame.navigation;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.ScreenUtils;

import cs3152.Team12.recolorgame.audio.AudioController;
import cs3152.Team12.recolorgame.audio.SFXType;
import cs3152.Team12.recolorgame.systems.CursorController;
import cs3152.Team12.recolorgame.systems.InputController;
import cs3152.Team12.recolorgame.systems.SettingsEventManager;

/**
 * Settings menu mode.
 */
public class SettingsMode extends AbstractMode {
    /**
     * Exit codes passed to listener.exitScreen. Only EXIT_TO_CONTROLS_BINDINGS is sent directly;
     * the other three reach the listener through ReturnTarget.
     */
    public static final int EXIT_TO_MAIN_MENU = 2;
    public static final int EXIT_TO_LEVEL_SELECT = 3;
    public static final int EXIT_TO_GAME = 4;
    public static final int EXIT_TO_CONTROLS_BINDINGS = 5;

    /**
     * Where back, save and Escape send the user; exitToReturnScreen reads the stored target's
     * exitCode.
     */
    public enum ReturnTarget {
        MAIN_MENU(EXIT_TO_MAIN_MENU),
        LEVEL_SELECT(EXIT_TO_LEVEL_SELECT),
        GAME(EXIT_TO_GAME);

        private final int exitCode;

        ReturnTarget(int exitCode) {
            this.exitCode = exitCode;
        }
    }

    /**
     * Row kinds; adjustSelected and getValueText switch on these to pick behaviour and display
     * text.
     */
    private enum SettingType {
        COLOR_ASSIST,
        REBIND_CONTROLS,
        MUSIC_VOLUME,
        SFX_VOLUME
    }

    /**
     * Positions are fractions of screen size, multiplied in drawMenu; for example, yNorm 0.62 on a
     * 1080-pixel-high window draws at y = 669.6.
     */
    private record SettingRow(
        String label,
        SettingType type,
        float labelXNorm,
        float valueXNorm,
        float yNorm
    ) {}

    /**
     * Default fractional layout, overridden per key by loadLayoutConfig. The three helpText fields
     * are never read from JSON, so they keep these values.
     */
    private static final class LayoutConfig {
        float leftLabelX = 0.22f;
        float leftColorValueX = 0.34f;
        float leftRebindValueX = 0.36f;
        float rightLabelX = 0.56f;
        float rightValueX = 0.70f;
        float leftTopY = 0.62f;
        float leftRowSpacing = 0.08f;
        float rightTopY = 0.58f;
        float rightRowSpacing = 0.08f;
        float headerX = 0.56f;
        float headerY = 0.70f;
        float backButtonX = 0.16f;
        float backButtonY = 0.12f;
        float backButtonScale = 1.0f;
        float saveButtonX = 0.70f;
        float saveButtonYOffset = 0.0f;
        float helpTextX = 0.38f;
        float helpTextTopY = 0.40f;
        float helpTextSpacing = 0.045f;
    }

    /**
     * May be null if neither source supplies constants; every method that reads it checks for null
     * first.
     */
    private final JsonValue constants;
    private ReturnTarget returnTarget = ReturnTarget.MAIN_MENU;
    private final InputController inputController;
    private final BitmapFont font;
    private final Texture baseBackground;
    private final Texture backButtonTexture;
    private final Texture saveButtonTexture;
    private final Array<SettingRow> rows = new Array<>();
    /**
     * Index into rows, kept in 0..rows.size-1 by the wrapping arithmetic in handleInput.
     */
    private int selectedIndex = 0;
    private final LayoutConfig layoutConfig = new LayoutConfig();

    /**
     * Rebuilt every frame by updateButtonBounds inside drawMenu and used by handleInput for hit
     * tests. Because input runs before drawing, clicks are tested against the previous frame's
     * bounds, and on the first frame both rectangles are empty.
     */
    private final Rectangle backButtonBounds = new Rectangle();
    private final Rectangle saveButtonBounds = new Rectangle();

    /**
     * Volumes stay in 0..1; these defaults apply when the constants lack audio values.
     */
    private float musicVolume = 0.5f;
    private float sfxVolume = 0.5f;
    /**
     * Index into COLOR_ASSIST_LABELS, where 0 means "Off".
     */
    private int colorAssistIndex = 0;

    private static final Color COLOR_SELECTED = Color.WHITE;
    private static final Color COLOR_NORMAL = Color.BLACK;
    private static final String[] COLOR_ASSIST_LABELS = {
        "Off",
        "Protanopia",
        "Deuteranopia",
        "Tritanopia"
    };
    private static final String SELECT_HELP_TEXT = "Use UP/DOWN to choose a setting";
    private static final String CHANGE_HELP_TEXT = "Use LEFT/RIGHT or ENTER to change it";

    /**
     * Creates a new Settings Mode.
     *
     * @param inputController The input controller
     */
    public SettingsMode(InputController inputController) {
        this.inputController = inputController;
        // Prefers the constants held by SettingsEventManager and falls back to the directory's
        // "constants" entry.
        JsonValue sharedConstants = SettingsEventManager.getConstants();
        this.constants = sharedConstants != null
            ? sharedConstants
            : directory.getEntry("constants", JsonValue.class);
        this.active = false;
        this.baseBackground = directory.getEntry("background", Texture.class);
        // The settings artwork goes into the inherited background field and is drawn on top of
        // baseBackground in render.
        this.background = directory.getEntry("settings-Screen", Texture.class);
        this.backButtonTexture = directory.getEntry("settings-back-button", Texture.class);
        this.saveButtonTexture = directory.getEntry("settings-save-button", Texture.class);
        this.font = directory.getEntry("conformity", BitmapFont.class);

        // initSettings needs constants only, but initLayout must follow loadLayoutConfig so rows
        // pick up overridden coordinates.
        initSettings();
        loadLayoutConfig();
        initLayout();
    }

    private void initSettings() {
        if (constants == null) {
            return;
        }

        // An "audio" object takes priority, and a missing key inside it keeps the 0.5 default.
        // Without it, a single legacy "volume" value, for example 0.7, sets both volumes to 0.7.
        JsonValue audio = constants.get("audio");
        if (audio != null) {
            musicVolume = audio.getFloat("musicVolume", musicVolume);
            sfxVolume = audio.getFloat("sfxVolume", sfxVolume);
        } else if (constants.has("volume")) {
            float shared = constants.getFloat("volume");
            musicVolume = shared;
            sfxVolume = shared;
        }

        JsonValue accessibility = constants.get("accessibility");
        if (accessibility != null && accessibility.has("colorBlindMode")) {
            // Clamps to a valid label index, so 7 becomes 3 and -1 becomes 0.
            colorAssistIndex = Math.max(0, Math.min(
                accessibility.getInt("colorBlindMode"),
                COLOR_ASSIST_LABELS.length - 1));
        }
    }

    private void initLayout() {
        rows.clear();

        float leftTop = layoutConfig.leftTopY;
        float leftSpacing = layoutConfig.leftRowSpacing;
        float rightTop = layoutConfig.rightTopY;
        float rightSpacing = layoutConfig.rightRowSpacing;

        rows.add(new SettingRow("Color Assist", SettingType.COLOR_ASSIST,
            layoutConfig.leftLabelX, layoutConfig.leftColorValueX, leftTop));
        rows.add(new SettingRow("Rebind Controls", SettingType.REBIND_CONTROLS,
            layoutConfig.leftLabelX, layoutConfig.leftRebindValueX, leftTop - leftSpacing));

        rows.add(new SettingRow("Music", SettingType.MUSIC_VOLUME,
            layoutConfig.rightLabelX, layoutConfig.rightValueX, rightTop));
        rows.add(new SettingRow("SFX", SettingType.SFX_VOLUME,
            layoutConfig.rightLabelX, layoutConfig.rightValueX, rightTop - rightSpacing));

        // Keeps a previous selection valid if rows shrink; with the four fixed rows it is
        // unchanged.
        selectedIndex = Math.min(selectedIndex, rows.size - 1);
    }

    private void loadLayoutConfig() {
        if (constants == null) {
            return;
        }
        JsonValue ui = constants.get("settings_ui");
        if (ui == null) {
            return;
        }

        layoutConfig.leftLabelX = ui.getFloat("left_label_x", layoutConfig.leftLabelX);
        layoutConfig.leftColorValueX = ui.getFloat("left_color_value_x", layoutConfig.leftColorValueX);
        layoutConfig.leftRebindValueX = ui.getFloat("left_rebind_value_x", layoutConfig.leftRebindValueX);
        layoutConfig.rightLabelX = ui.getFloat("right_label_x", layoutConfig.rightLabelX);
        layoutConfig.rightValueX = ui.getFloat("right_value_x", layoutConfig.rightValueX);

        layoutConfig.leftTopY = ui.getFloat("left_top_y", layoutConfig.leftTopY);
        layoutConfig.leftRowSpacing = ui.getFloat("left_row_spacing", layoutConfig.leftRowSpacing);
        layoutConfig.rightTopY = ui.getFloat("right_top_y", layoutConfig.rightTopY);
        layoutConfig.rightRowSpacing = ui.getFloat("right_row_spacing", layoutConfig.rightRowSpacing);

        layoutConfig.headerX = ui.getFloat("header_x", layoutConfig.headerX);
        layoutConfig.headerY = ui.getFloat("header_y", layoutConfig.headerY);

        layoutConfig.backButtonX = ui.getFloat("back_button_x", layoutConfig.backButtonX);
        layoutConfig.backButtonY = ui.getFloat("back_button_y", layoutConfig.backButtonY);
        layoutConfig.backButtonScale = ui.getFloat("back_button_scale", layoutConfig.backButtonScale);
        layoutConfig.saveButtonX = ui.getFloat("save_button_x", layoutConfig.saveButtonX);
        layoutConfig.saveButtonYOffset = ui.getFloat("save_button_y_offset", layoutConfig.saveButtonYOffset);
    }

    /**
     * Sets where back/save should return the user.
     *
     * @param returnTarget where to return
     */
    public void setReturnTarget(ReturnTarget returnTarget) {
        // A null target is ignored, so the previous target stays in effect.
        if (returnTarget != null) {
            this.returnTarget = returnTarget;
        }
    }

    private void applySettingsToConstants() {
        if (constants == null) {
            return;
        }

        // Round volumes to 2 decimal places
        float roundedMusic = Math.round(musicVolume * 100.0f) / 100.0f;
        float roundedSfx = Math.round(sfxVolume * 100.0f) / 100.0f;

        // Rounding removes drift from repeated 0.1 steps; 0.6000001 becomes round(60.00001)/100 =
        // 0.6. All three values are written with false as the last argument, then one change event
        // is fired after them.
        SettingsEventManager.setFloat("audio.musicVolume", roundedMusic, false);
        SettingsEventManager.setFloat("audio.sfxVolume", roundedSfx, false);
        SettingsEventManager.setInt("accessibility.colorBlindMode", colorAssistIndex, false);

        SettingsEventManager.fireSettingsChanged();
    }

    @Override
    public void render(float delta) {
        // While inactive, the mode neither reads input nor draws.
        if (!active) {
            return;
        }
        handleInput();
        // Checked again because handleInput may call listener.exitScreen; if that deactivates this
        // mode, drawing is skipped for this frame.
        if (!active) {
            return;
        }
        ScreenUtils.clear(Color.BLACK);
        batch.begin();
        if (baseBackground != null) {
            batch.draw(baseBackground, 0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        }
        if (background != null) {
            batch.draw(background, 0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        }
        drawMenu();
        batch.end();
    }

    @Override
    public void resize(int width, int height) {
        if (font != null) {
            // Scales text to window height with a floor of 0.8; 720 px gives 0.667, raised to 0.8,
            // while 2160 px gives 2.0.
            float scale = Math.max(0.8f, height / 1080f);
            font.getData().setScale(scale);
        }
    }

    @Override
    public void show() {
        active = true;
        // Applies the font scale for the current window as soon as the screen appears, without
        // waiting for a resize event.
        CursorController.setUiCursor(directory);
        resize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
    }

    @Override
    public void hide() {
        active = false;
    }

    @Override
    public void pause() {}

    @Override
    public void resume() {}

    @Override
    public void dispose() {}

    private void handleInput() {
        // Mouse Y is converted to a bottom-left origin so it matches the button rectangles, which
        // use the batch's y-up coordinates.
        if (Gdx.input.isButtonJustPressed(Input.Buttons.LEFT)) {
            float mouseX = inputController.getMouseX();
            float mouseY = inputController.getMouseYBottom(Gdx.graphics.getHeight());

            // Back and save both store settings and leave; only save plays a click. The return
            // skips keyboard handling in the same frame.
            if (backButtonBounds.contains(mouseX, mouseY)) {
                applySettingsToConstants();
                exitToReturnScreen();
                return;
            }

            if (saveButtonBounds.contains(mouseX, mouseY)) {
                applySettingsToConstants();
                AudioController.getInstance().playSFX(SFXType.BUTTON_CLICK1);
                exitToReturnScreen();
                return;
            }
        }

        if (inputController.isKeyJustPressed(Input.Keys.DOWN)) {
            // Wraps around, so DOWN from row 3 gives 0 and UP from row 0 gives (0-1+4)%4 = 3.
            selectedIndex = (selectedIndex + 1) % rows.size;
            AudioController.getInstance().playSFX(SFXType.BUTTON_CLICK2);
        } else if (inputController.isKeyJustPressed(Input.Keys.UP)) {
            selectedIndex = (selectedIndex - 1 + rows.size) % rows.size;
            AudioController.getInstance().playSFX(SFXType.BUTTON_CLICK2);
        }

        if (inputController.isKeyJustPressed(Input.Keys.LEFT)) {
            adjustSelected(-1);
        } else if (inputController.isKeyJustPressed(Input.Keys.RIGHT)) {
            adjustSelected(1);
        }

        // Enter on the rebind row stores settings and leaves with EXIT_TO_CONTROLS_BINDINGS,
        // ignoring returnTarget. On other rows it acts like RIGHT, so RIGHT and Enter pressed in
        // one frame step twice.
        if (inputController.isKeyJustPressed(Input.Keys.ENTER)) {
            if (rows.get(selectedIndex).type == SettingType.REBIND_CONTROLS) {
                applySettingsToConstants();
                listener.exitScreen(this, EXIT_TO_CONTROLS_BINDINGS);
            } else {
                adjustSelected(1);
            }
        }

        // Escape stores settings just like back.
        if (inputController.isKeyJustPressed(Input.Keys.ESCAPE)) {
            applySettingsToConstants();
            exitToReturnScreen();
        }
    }

    private void exitToReturnScreen() {
        // With no listener, nothing happens and the screen stays active.
        if (listener != null) {
            listener.exitScreen(this, returnTarget.exitCode);
        }
    }

    private void adjustSelected(int direction) {
        SettingType type = rows.get(selectedIndex).type;
        switch (type) {
            case COLOR_ASSIST:
                adjustColorAssist(direction);
                break;
            // The rebind row has no value to step; it reacts only to Enter.
            case REBIND_CONTROLS:
                break;
            case MUSIC_VOLUME:
                adjustVolume(true, direction);
                break;
            case SFX_VOLUME:
                adjustVolume(false, direction);
                break;
        }
    }

    private void adjustVolume(boolean music, int direction) {
        // Moves 0.1 per press, clamped to 0..1, so 0.95 plus a step becomes 1.0. The new volume
        // goes to AudioController at once for live preview, while storage waits for
        // applySettingsToConstants.
        float step = 0.1f * direction;
        if (music) {
            musicVolume = Math.max(0f, Math.min(1f, musicVolume + step));
            AudioController.getInstance().setMusicVolume(musicVolume);
        } else {
            sfxVolume = Math.max(0f, Math.min(1f, sfxVolume + step));
            AudioController.getInstance().setSFXVolume(sfxVolume);
        }
        AudioController.getInstance().playSFX(SFXType.BUTTON_CLICK1);
    }

    private void adjustColorAssist(int direction) {
        int count = COLOR_ASSIST_LABELS.length;
        // Wraps both ways; from 0 with direction -1, (0-1+4)%4 = 3 selects "Tritanopia". The value
        // is written at once with true as the last argument, unlike applySettingsToConstants,
        // which passes false.
        colorAssistIndex = (colorAssistIndex + direction + count) % count;
        SettingsEventManager.setInt("accessibility.colorBlindMode", colorAssistIndex, true);

        AudioController.getInstance().playSFX(SFXType.BUTTON_CLICK1);
    }

    private void drawMenu() {
        if (font == null) {
            return;
        }

        float width = Gdx.graphics.getWidth();
        float height = Gdx.graphics.getHeight();
        // Saves the font's scale so it can be restored at the end, letting later drawing with this
        // font start from its previous scale.
        float oldScaleX = font.getData().scaleX;
        float oldScaleY = font.getData().scaleY;

        float scale = Math.max(0.8f, height / 1080f);
        font.getData().setScale(scale);
        font.setColor(COLOR_NORMAL);

        font.draw(batch, "Volume Settings",
            layoutConfig.headerX * width,
            layoutConfig.headerY * height);

        // Button rectangles are recomputed from the current window size before the buttons are
        // drawn, so drawing and the next frame's hit tests agree.
        updateButtonBounds(width, height);

        if (backButtonTexture != null) {
            batch.draw(backButtonTexture,
                backButtonBounds.x,
                backButtonBounds.y,
                backButtonBounds.width,
                backButtonBounds.height);
        }

        if (saveButtonTexture != null) {
            batch.draw(saveButtonTexture,
                saveButtonBounds.x,
                saveButtonBounds.y,
                saveButtonBounds.width,
                saveButtonBounds.height);
        }

        for (int i = 0; i < rows.size; i++) {
            SettingRow row = rows.get(i);
            boolean selected = i == selectedIndex;
            // The selected row is drawn white and all others black.
            font.setColor(selected ? COLOR_SELECTED : COLOR_NORMAL);

            font.draw(batch, row.label, row.labelXNorm * width, row.yNorm * height);
            String valueText = getValueText(row.type);
            font.draw(batch, valueText, row.valueXNorm * width, row.yNorm * height);
        }

        font.setColor(COLOR_NORMAL);
        font.draw(batch, SELECT_HELP_TEXT,
            layoutConfig.helpTextX * width,
            layoutConfig.helpTextTopY * height);
        font.draw(batch, CHANGE_HELP_TEXT,
            layoutConfig.helpTextX * width,
            (layoutConfig.helpTextTopY - layoutConfig.helpTextSpacing) * height);

        font.getData().setScale(oldScaleX, oldScaleY);
        font.setColor(Color.WHITE);
    }

    private void updateButtonBounds(float width, float height) {
        if (backButtonTexture != null) {
            float scale = layoutConfig.backButtonScale;
            // Button size is texture pixels times scale, so it does not grow with the window,
            // while position is a fraction of the window.
            float buttonWidth = backButtonTexture.getWidth() * scale;
            float buttonHeight = backButtonTexture.getHeight() * scale;
            backButtonBounds.set(
                layoutConfig.backButtonX * width,
                layoutConfig.backButtonY * height,
                buttonWidth,
                buttonHeight
            );
        } else {
            backButtonBounds.set(0, 0, 0, 0);
        }

        if (saveButtonTexture != null) {
            // The save button reuses backButtonScale and sits at backButtonY plus
            // saveButtonYOffset, so with the default offset of 0 both buttons share a bottom edge.
            float scale = layoutConfig.backButtonScale;
            float buttonWidth = saveButtonTexture.getWidth() * scale;
            float buttonHeight = saveButtonTexture.getHeight() * scale;
            saveButtonBounds.set(
                layoutConfig.saveButtonX * width,
                (layoutConfig.backButtonY + layoutConfig.saveButtonYOffset) * height,
                buttonWidth,
                buttonHeight
            );
        } else {
            saveButtonBounds.set(0, 0, 0, 0);
        }
    }

    private String getValueText(SettingType type) {
        switch (type) {
            case COLOR_ASSIST:
                // Arrows show that LEFT/RIGHT change the value; volumes appear as percentages, so
                // 0.5 shows as "< 50 >".
                return "< " + COLOR_ASSIST_LABELS[colorAssistIndex] + " >";
            case REBIND_CONTROLS:
                return "Enter";
            case MUSIC_VOLUME:
                return "< " + Math.round(musicVolume * 100) + " >";
            case SFX_VOLUME:
                return "< " + Math.round(sfxVolume * 100) + " >";
        }
        // Reached only if the switch matches no case; Java requires a return after it.
        return "";
    }
}
