package cs3152.Team12.recolorgame.navigation;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.utils.ScreenUtils;

import cs3152.Team12.recolorgame.audio.AudioController;
import cs3152.Team12.recolorgame.audio.BGMType;
import cs3152.Team12.recolorgame.audio.SFXType;
import cs3152.Team12.recolorgame.systems.CursorController;
import cs3152.Team12.recolorgame.systems.InputController;
import cs3152.Team12.recolorgame.ui.loading.UIButton;
import cs3152.Team12.recolorgame.ui.loading.UIElement;
import cs3152.Team12.recolorgame.ui.loading.UILoader;

import java.util.List;

/**
 * Main menu screen shown on application launch.
 *
 * Displays the title screen and its buttons. When the player clicks a button,
 * the {@code listener} is told to exit with that button's exit code, such as
 * {@link #EXIT_START}.
 */
public class MainMenuMode extends AbstractMode {

    /**
     * Buttons pass their exitCode straight to the listener, so the loaded "main" UI must use these
     * values.
     */
    public static final int EXIT_START = 1;
    public static final int EXIT_CONTINUE = 2;
    public static final int EXIT_APP = 3;

    /** Currently active background image. */
    private Texture background;

    private List<UIElement> uiElements;

    /** Whether the menu is currently shown. */
    private boolean active;

    private final InputController inputController;

    /**
     * Creates the main menu and loads its background and UI elements.
     *
     * @param inputController shared input controller
     */
    public MainMenuMode(InputController inputController) {
        this.inputController = inputController;

        background = directory.getEntry("title-Screen", Texture.class);
        uiElements = UILoader.loadUI(directory, "main");
        active = false;
    }

    @Override
    /**
     * Processes button input and draws the main menu.
     *
     * @param delta frame time since the last update
     */
    public void render(float delta) {
        if(!active) return;
        // Requested on every frame while the menu is active.
        AudioController.getInstance().playMusic(BGMType.MAIN_MENU, true);

        inputController.syncUI();
        float mx = inputController.getMouseX();
        float my = inputController.getMouseYBottom(Gdx.graphics.getHeight());

        for (UIElement element : uiElements){
            if(element instanceof UIButton button) {
                // A click takes precedence over hover; any clicked button exits with its own code,
                // with no special case for -1.
                if (button.contains(mx, my)) {
                    if (inputController.didLeftClick()) {
                        AudioController.getInstance().playSFX(SFXType.BUTTON_CLICK1);
                        // The loop continues after this call, so the remaining buttons are still
                        // updated this frame.
                        listener.exitScreen(this, button.exitCode);
                    } else {
                        button.onHoverEnter();
                    }
                } else {
                    button.onHoverExit();
                }
            }
        }

        // ── Render ────────────────────────────────────────────────────────────
        ScreenUtils.clear(Color.BLACK);
        batch.begin();
        batch.draw(background,0,0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());


        for(UIElement element : uiElements) {
            if(element.texture != null){
                if(element instanceof UIButton button){
                    // Drawn with the button's hover scale and tilt.
                    batch.draw(
                        element.texture,
                        element.screenBounds.x,
                        element.screenBounds.y,
                        element.screenBounds.x + element.screenBounds.width*.5f,
                        element.screenBounds.y + element.screenBounds.height*.5f,
                        element.screenBounds.width,
                        element.screenBounds.height,
                        button.getVisualScale(),
                        button.getVisualScale(),
                        button.getTiltDegrees()
                    );
                } else {
                    batch.draw(element.texture, element.screenBounds.x, element.screenBounds.y, element.screenBounds.width, element.screenBounds.height);
                }
            }
        }
        batch.end();
    }

    @Override
    /**
     * Rebuilds button placement when the viewport changes.
     *
     * @param width new viewport width
     * @param height new viewport height
     */
    public void resize(int width, int height) {
        for(UIElement element : uiElements) {
            element.resize(width, height);
        }
    }

    /**
     * Marks the menu as visible and applies the UI cursor.
     */
    @Override
    public void show() {
        // The UI is not reloaded here; placement comes from resize().
        active = true;
        CursorController.setUiCursor(directory);
    }

    /**
     * Marks the menu as hidden while it is inactive.
     */
    @Override
    public void hide() {
        active = false;
    }

    @Override
    public void pause()  {

        // do nothing

    }

    @Override
    public void resume() {

        // do nothing

    }

    @Override
    public void dispose() {
        // Once disposed, the mode must not be rendered or resized again, since the element list is
        // gone.
        background = null;
        uiElements.clear();
        uiElements = null;
    }
}
