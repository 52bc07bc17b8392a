package cs3152.Team12.recolorgame.systems;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectMap;

import edu.cornell.gdiac.util.Controllers;
import edu.cornell.gdiac.util.XBoxController;

import java.util.Iterator;

/**
 * Class for reading player input.
 * 
 * This supports both a keyboard and X-Box controller. The controller is detected
 * when this object is constructed.
 */
public class InputController {

    /** How much to accelerate the crosshair in gamepad mode */
    private static final float GP_ACCELERATE = 1.0f;

    /** The max crosshair momentum in gamepad mode. */
    private static final float GP_MAX_SPEED = 1.0f;

    /** The threshold for moving the crosshair with the gamepad stick */
    private static final float GP_THRESHOLD = 0.01f;

    /**
     * Each one-shot action keeps a Pressed/Previous pair. The did* methods report a press only on
     * the frame where Pressed is true and Previous is false. sync copies Pressed into Previous
     * before reading new input. Fields with no Previous partner (second, tertiary, left, right)
     * are only ever read as held.
     */
    private boolean resetPressed;
    private boolean resetPrevious;
    private boolean nextPressed;
    private boolean nextPrevious;
    private boolean prevPressed;
    private boolean prevPrevious;
    private boolean primePressed;
    private boolean primePrevious;
    private boolean secondPressed;
    private boolean tertiaryPressed;
    private boolean debugPressed;
    private boolean debugPrevious;
    private boolean trajectoryPressed;
    private boolean trajectoryPrevious;
    private boolean exitPressed;
    private boolean exitPrevious;
    private boolean pausePressed;
    private boolean pausePrevious;
    private boolean absorbPressed;
    private boolean absorbPrevious;
    private boolean leftClickPressed;
    private boolean leftClickPrevious;
    private boolean colorRedPressed;
    private boolean colorRedPrevious;
    private boolean colorBluePressed;
    private boolean colorBluePrevious;
    private boolean colorGreenPressed;
    private boolean colorGreenPrevious;
    private boolean dashPressed;
    private boolean dashPrevious;
    private boolean interactPressed;
    private boolean interactPrevious;
    private boolean zoomOutPressed;
    private boolean zoomOutPrevious;
    private boolean leftPressed;
    private boolean rightPressed;
    private float cameraPanHorizontal;
    private float cameraPanVertical;
    /** How much did we move horizontally? */
    private float horizontal;
    /** How much did we move vertically? */
    private float vertical;

    /** The crosshair location */
    private Vector2 crosshair;
    /** The crosshair cache (for using as a return value) */
    private Vector2 crosscache;
    /** The crosshair movement momentum in gamepad mode */
    private float momentum;
    /**
     * aimPressed is read from the keyboard binding alone and is never combined with gamepad input.
     * mouseX and mouseY hold raw screen pixels with the origin at the top-left.
     */
    private boolean aimPressed;
    private float mouseX;
    private float mouseY;
    /** The gamepad being used (if any) */
    XBoxController xbox;

    /**
     * Named input actions supported by in-game rebinding.
     */
    public enum Action {
        /**
         * Each constant's display name is what getDisplayName returns for the rebinding UI.
         */
        JUMP("Jump"),
        MOVE_LEFT("Move Left"),
        MOVE_RIGHT("Move Right"),
        SHOOT("Shoot"),
        ABSORB("Absorb"),
        CHANGE_COLOR_RED("Change Color Red"),
        CHANGE_COLOR_BLUE("Change Color Blue"),
        CHANGE_COLOR_GREEN("Change Color Green"),
        DASH("Dash"),
        CAMERA_ZOOM_OUT("Camera Zoom Out"),
        AIM_PREVIEW("Aim Preview"),
        PAUSE("Pause"),
        RESET_GAME("Reset Game");

        private final String displayName;

        Action(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    /**
     * Represents either a keyboard key or mouse button binding.
     */
    public static final class Binding {
        /**
         * A key code and a mouse button code are both ints and can share a value, so this flag
         * keeps them apart. Keyboard 0 and mouse 0 are different bindings.
         */
        public final boolean mouse;
        public final int code;

        private Binding(boolean mouse, int code) {
            this.mouse = mouse;
            this.code = code;
        }

        public static Binding keyboard(int keycode) {
            return new Binding(false, keycode);
        }

        public static Binding mouse(int button) {
            return new Binding(true, button);
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Binding binding)) {
                return false;
            }
            return mouse == binding.mouse && code == binding.code;
        }

        @Override
        public int hashCode() {
            // Consistent with equals but not unique. Keyboard 31 and mouse 0 both hash to 31, and
            // equals still tells them apart.
            return 31 * (mouse ? 1 : 0) + code;
        }
    }

    /**
     * isActionPressed reads only currentBindings. defaultBindings is filled once in the
     * constructor and not changed afterwards.
     */
    private final ObjectMap<Action, Binding> currentBindings = new ObjectMap<>();
    private final ObjectMap<Action, Binding> defaultBindings = new ObjectMap<>();

    /**
     * Sets the horizontal and vertical movement of this object.
     *
     * @param h The horizontal movement
     * @param v The vertical movement
     *
     */
    public void setSpeed(float h, float v) {
        // These values last only until the next sync. readGamepad assigns both axes, and a
        // keyboard-only read resets them to 0 first.
        this.horizontal = h;
        this.vertical = v;
    }

    /**
     * Returns the current x position of the crosshairs on the screen.
     *
     * @return the current x position of the crosshairs on the screen.
     */
    public float getX() {
        return crosshair.x;
    }

    /**
     * Returns the current y position of the crosshairs on the screen.
     *
     * @return the current y position of the crosshairs on the screen.
     */
    public float getY() {
        return crosshair.y;
    }

    /**
     * Whether the left key is pressed.
     *
     * @return true if the left key is pressed
     */
    public boolean isLeftPressed() {
        return leftPressed;
    }

    /**
     * Whether the right key is pressed.
     *
     * @return true if the right key is pressed
     */
    public boolean isRightPressed() {
        return rightPressed;
    }

    /**
     * Whether the primary action button was pressed.
     *
     * @return true if the primary action button was pressed; false otherwise.
     */
    public boolean isPrimaryPressed() {
        return primePressed;
    }

    /**
     * Returns how much the player moved horizontally (left
     * = negative, right = positive)
     * 
     * @return how much the player moved horizontally (left
     * = negative, right = positive)
     */
    public float getHorizontal() {
        return horizontal;
    }

    /**
     * Returns how much the player moved vertically (up
     * = positive, down = negative)
     * 
     * @return how much the player moved vertically (up
     * = positive, down = negative)
     */
    public float getVertical() {
        return vertical;
    }

    /**
     * Returns the current position of the crosshairs on the screen.
     *
     * This value does not return the actual reference to the crosshairs position.
     * That way changes to this object do not affect the crosshairs positions in
     * this class.
     *
     * @return the current position of the crosshairs on the screen.
     */
    public Vector2 getCrossHair() {
        // Every call returns the same crosscache instance, and readGamepad also uses it as scratch
        // space. A caller that keeps the result across frames or calls must copy it.
        return crosscache.set(crosshair);
    }

    /**
     * Returns true if the primary action button was pressed.
     *
     * This is a one-press button. It only returns true when the button is first
     * pressed, not as it is held down.
     *
     * @return true if the primary action button was pressed.
     */
    public boolean didPrimary() {
        // One-shot. It is true for exactly one sync after the jump binding (or gamepad A) goes
        // down.
        return primePressed && !primePrevious;
    }

    /**
     * Returns true if the secondary action button was pressed.
     *
     * This is a sustained button. It returns true as long as the button is held.
     *
     * @return true if the secondary action button was pressed.
     */
    public boolean didSecondary() {
        return secondPressed;
    }

    /**
     * Returns true if the tertiary action button was pressed.
     *
     * This is a sustained button. It returns true as long as the button is held.
     *
     * @return true if the tertiary action button was pressed; false otherwise.
     */
    public boolean didTertiary() {
        return tertiaryPressed;
    }

    /**
     * Returns true if the reset button was pressed.
     *
     * @return true if the reset button was pressed.
     */
    public boolean didReset() {
        return resetPressed && !resetPrevious;
    }

    /**
     * Returns true if the message advance button was pressed.
     *
     * @return true if the message advance button was pressed.
     */
    public boolean didAdvance() {
        return nextPressed && !nextPrevious;
    }

    /**
     * Returns true if the message retreat button was pressed.
     *
     * @return true if the message retreat button was pressed.
     */
    public boolean didRetreat() {
        return prevPressed && !prevPrevious;
    }

    /**
     * Returns true if the secondary debug button was pressed.
     *
     * @return true if the secondary debug button was pressed.
     */
    public boolean didDebug() {
        return debugPressed && !debugPrevious;
    }

    /**
     * Returns true if the trajectory button was pressed.
     *
     * @return true if the trajectory button was pressed.
     */
    public boolean didTrajectory() {
        return trajectoryPressed && !trajectoryPrevious;
    }

    /**
     * Returns true if the exit button was pressed.
     *
     * @return true if the exit button was pressed.
     */
    public boolean didExit() {
        return exitPressed && !exitPrevious;
    }

    /**
     * Returns true if the pause button was pressed
     *
     * @return true if the pause button was pressed
     */
    public boolean didPause() {
        return pausePressed && !pausePrevious;
    }

    /**
     * Returns whether paint absorb was requested this frame.
     *
     * Assumes button is bound to something for the sake of keyboard
     */
    public boolean didAbsorbPaint() {
        return absorbPressed && !absorbPrevious;
    }

    /**
     * Returns whether dash was requested this frame.
     *
     */
    public boolean didDash() {
        return dashPressed && !dashPrevious;
    }

    /**
     * Returns whether interact was requested this frame.
     *
     */
    public boolean didInteract() {
        return interactPressed && !interactPrevious;
    }

    /**
     * Returns whether the zoom-out toggle was pressed this frame.
     */
    public boolean didToggleZoomOut() {
        // One-shot toggle. isZoomOutPressed reports the held state of the same input.
        return zoomOutPressed && !zoomOutPrevious;
    }

    /**
     * Returns whether zoom-out camera mode is active.
     */
    public boolean isZoomOutPressed() {
        return zoomOutPressed;
    }

    /**
     * Returns horizontal free-look input (-1 left, 0 neutral, 1 right).
     */
    public float getCameraPanHorizontal() {
        return cameraPanHorizontal;
    }

    /**
     * Returns vertical free-look input (-1 down, 0 neutral, 1 up).
     */
    public float getCameraPanVertical() {
        return cameraPanVertical;
    }

    public boolean didSelectRedPaintColor() {
        return colorRedPressed && !colorRedPrevious;
    }

    public boolean didSelectBluePaintColor() {
        return colorBluePressed && !colorBluePrevious;
    }

    public boolean didSelectGreenPaintColor() {
        return colorGreenPressed && !colorGreenPrevious;
    }

    /**
     * Returns true if the left mouse click was detected this frame (one-shot).
     * This detects the initial press, not when held.
     *
     * @return true if left click was just pressed this frame
     */
    public boolean didLeftClick() {
        return leftClickPressed && !leftClickPrevious;
    }

    /**
     * Returns true if the left mouse button is currently being held.
     *
     * @return true if left mouse button is pressed
     */
    public boolean isLeftClickHeld() {
        return leftClickPressed;
    }

    /**
     * Returns the current mouse X position relative to the screen.
     *
     * @return mouse X coordinate
     */
    public float getMouseX() {
        // This reads the live position at call time, not the mouseX value cached during sync.
        return Gdx.input.getX();
    }

    /**
     * Returns the current mouse Y from the top-left of the screen (libGDX style).
     */
    public float getMouseYTop() {
        return Gdx.input.getY();
    }

    /**
     * Returns the current mouse Y from the bottom-left of the screen (OpenGL style).
     *
     * @param screenHeight the height of the screen viewport
     * @return mouse Y coordinate from bottom-left
     */
    public float getMouseYBottom(float screenHeight) {
        // For example, with screenHeight 720 and a raw y of 100, this returns 620.
        return screenHeight - Gdx.input.getY();
    }

    /**
     * Returns true if the player is currently aiming (aim preview input held).
     *
     * @return true if aiming, false otherwise
     */
    public boolean isAiming() {
        return aimPressed;
    }

    /**
     * Returns true if a keyboard key was just pressed this frame.
     *
     * @param keycode the LibGDX keycode to check
     * @return true if key was just pressed
     */
    public boolean isKeyJustPressed(int keycode) {
        return Gdx.input.isKeyJustPressed(keycode);
    }

    /**
     * Returns true if a mouse button was just pressed this frame.
     *
     * @param button the LibGDX mouse button code to check
     * @return true if button was just pressed
     */
    public boolean isButtonJustPressed(int button) {
        return Gdx.input.isButtonJustPressed(button);
    }

    /**
     * Updates only the left-click state, for screens that do not call {@link #sync}
     * (e.g. UI screens).
     */
    public void syncUI() {
        // Only the left-click pair advances here. Every other Previous flag keeps its value from
        // the last sync, so their did* results do not change on these screens.
        leftClickPrevious = leftClickPressed;
        leftClickPressed = Gdx.input.isButtonPressed(Input.Buttons.LEFT);
    }

    public InputController() {
        // The controller is detected once, here. Only the first XBox controller is used, and one
        // connected later is not picked up.
        Array<XBoxController> controllers = Controllers.get().getXBoxControllers();
        if (controllers.size > 0) {
            xbox = controllers.get(0);
        } else {
            xbox = null;
        }

        crosshair = new Vector2();
        crosscache = new Vector2();
        // The defaults must be filled before this copy. Otherwise currentBindings stays empty and
        // every bound action reads as unpressed.
        initializeDefaultBindings();
        resetBindingsToDefault();
    }

    private void initializeDefaultBindings() {
        // Each action has exactly one default. INTERACT is not an Action, so it has no entry here.
        defaultBindings.put(Action.JUMP, Binding.keyboard(Input.Keys.W));
        defaultBindings.put(Action.MOVE_LEFT, Binding.keyboard(Input.Keys.A));
        defaultBindings.put(Action.MOVE_RIGHT, Binding.keyboard(Input.Keys.D));
        defaultBindings.put(Action.SHOOT, Binding.mouse(Input.Buttons.LEFT));
        defaultBindings.put(Action.ABSORB, Binding.mouse(Input.Buttons.RIGHT));
        defaultBindings.put(Action.CHANGE_COLOR_BLUE, Binding.keyboard(Input.Keys.NUM_1));
        defaultBindings.put(Action.CHANGE_COLOR_RED, Binding.keyboard(Input.Keys.NUM_2));
        defaultBindings.put(Action.CHANGE_COLOR_GREEN, Binding.keyboard(Input.Keys.NUM_3));
        defaultBindings.put(Action.DASH, Binding.keyboard(Input.Keys.SHIFT_LEFT));
        defaultBindings.put(Action.CAMERA_ZOOM_OUT, Binding.keyboard(Input.Keys.Z));
        defaultBindings.put(Action.AIM_PREVIEW, Binding.keyboard(Input.Keys.X));
        defaultBindings.put(Action.PAUSE, Binding.keyboard(Input.Keys.ESCAPE));
        defaultBindings.put(Action.RESET_GAME, Binding.keyboard(Input.Keys.R));
    }

    /**
     * A new array is built on each call, in this order. AIM_PREVIEW is left out of this list, so
     * it keeps its default unless trySetBinding is called for it directly.
     */
    public Array<Action> getRebindableActions() {
        Array<Action> actions = new Array<>();
        actions.add(Action.JUMP);
        actions.add(Action.MOVE_LEFT);
        actions.add(Action.MOVE_RIGHT);
        actions.add(Action.DASH);
        actions.add(Action.SHOOT);
        actions.add(Action.ABSORB);
        actions.add(Action.CHANGE_COLOR_RED);
        actions.add(Action.CHANGE_COLOR_BLUE);
        actions.add(Action.CHANGE_COLOR_GREEN);
        actions.add(Action.PAUSE);
        actions.add(Action.RESET_GAME);
        actions.add(Action.CAMERA_ZOOM_OUT);
        return actions;
    }

    public Binding getBinding(Action action) {
        return currentBindings.get(action);
    }

    public Binding getDefaultBinding(Action action) {
        return defaultBindings.get(action);
    }

    public String getBindingDisplay(Action action) {
        return bindingToString(currentBindings.get(action));
    }

    public String getDefaultBindingDisplay(Action action) {
        return bindingToString(defaultBindings.get(action));
    }

    /**
     * This returns the first other action whose current binding equals the given one, or null if
     * none does. ObjectMap iteration order is not insertion order, so when several actions match,
     * which one is returned is not fixed. A null binding never matches because equals rejects
     * null.
     */
    public Action findConflict(Binding binding, Action excludedAction) {
        Iterator<ObjectMap.Entry<Action, Binding>> iterator = currentBindings.entries().iterator();
        while (iterator.hasNext()) {
            ObjectMap.Entry<Action, Binding> entry = iterator.next();
            Action action = entry.key;
            if (action == excludedAction) {
                continue;
            }
            Binding assigned = entry.value;
            if (assigned != null && assigned.equals(binding)) {
                return action;
            }
        }
        return null;
    }

    /**
     * On a conflict, nothing changes and the conflicting action is returned. null means the
     * binding was stored.
     */
    public Action trySetBinding(Action action, Binding binding) {
        Action conflict = findConflict(binding, action);
        if (conflict != null) {
            return conflict;
        }
        currentBindings.put(action, binding);
        return null;
    }

    /**
     * No conflict check is done here, so the default can end up shared with another action that
     * was rebound onto it. In that case both actions fire. An action with no default keeps its
     * current binding.
     */
    public void resetBindingToDefault(Action action) {
        Binding fallback = defaultBindings.get(action);
        if (fallback != null) {
            currentBindings.put(action, fallback);
        }
    }

    /**
     * Clearing first means that any action without a default ends up unbound rather than keeping a
     * stale binding.
     */
    public void resetBindingsToDefault() {
        currentBindings.clear();
        Iterator<ObjectMap.Entry<Action, Binding>> iterator = defaultBindings.entries().iterator();
        while (iterator.hasNext()) {
            ObjectMap.Entry<Action, Binding> entry = iterator.next();
            if (entry.value != null) {
                currentBindings.put(entry.key, entry.value);
            }
        }
    }

    /**
     * Unknown codes fall back to a numeric label. For example, mouse code 7 shows as "Mouse 7". A
     * key code with no name shows as "Key " followed by the code.
     */
    private String bindingToString(Binding binding) {
        if (binding == null) {
            return "UNBOUND";
        }
        if (binding.mouse) {
            String mouseName;
            switch (binding.code) {
                case Input.Buttons.LEFT:
                    mouseName = "Mouse Left";
                    break;
                case Input.Buttons.RIGHT:
                    mouseName = "Mouse Right";
                    break;
                case Input.Buttons.MIDDLE:
                    mouseName = "Mouse Middle";
                    break;
                case Input.Buttons.BACK:
                    mouseName = "Mouse Back";
                    break;
                case Input.Buttons.FORWARD:
                    mouseName = "Mouse Forward";
                    break;
                default:
                    mouseName = "Mouse " + binding.code;
                    break;
            }
            return mouseName;
        }
        String key = Input.Keys.toString(binding.code);
        if (key == null || key.isEmpty()) {
            return "Key " + binding.code;
        }
        return key.toUpperCase();
    }

    /**
     * An unbound action always reads as not pressed.
     */
    private boolean isActionPressed(Action action) {
        Binding binding = currentBindings.get(action);
        if (binding == null) {
            return false;
        }
        if (binding.mouse) {
            return Gdx.input.isButtonPressed(binding.code);
        }
        return Gdx.input.isKeyPressed(binding.code);
    }

    /**
     * Reads the input for the player.
     *
     * This method supports both the keyboard and the X-Box controller. If there is
     * a controller connected, it reads the controller and uses the keyboard as a
     * back-up. Otherwise, it reads only the keyboard and mouse.
     *
     * @param bounds - The bounds for clamping the crosshair.

     * @param scale  - The scale from screen coordinates to world coordinates.

     */

    public void sync(Rectangle bounds, Vector2 scale) {
        // Remember the previous button states
        primePrevious = primePressed;
        // The Previous flags must be copied before any read. Doing it afterwards would make every
        // one-shot press invisible.
        resetPrevious = resetPressed;
        debugPrevious = debugPressed;
        trajectoryPrevious = trajectoryPressed;
        exitPrevious = exitPressed;
        pausePrevious = pausePressed;
        nextPrevious = nextPressed;
        prevPrevious = prevPressed;
        absorbPrevious = absorbPressed;
        colorRedPrevious = colorRedPressed;
        colorBluePrevious = colorBluePressed;
        colorGreenPrevious = colorGreenPressed;
        leftClickPrevious = leftClickPressed;
        dashPrevious = dashPressed;
        interactPrevious = interactPressed;
        zoomOutPrevious = zoomOutPressed;

        // The gamepad is read first. The keyboard pass then ORs its buttons into the gamepad
        // values, so either device can trigger an action.
        if  (xbox != null && xbox.isConnected()) {
            readGamepad(bounds, scale);
            readKeyboard(bounds, scale, true); // Read as a back-up
        } else {
            readKeyboard(bounds, scale, false);
        }
    }

    private void readGamepad(Rectangle bounds, Vector2 scale){
        resetPressed = xbox.getStart();
        exitPressed  = xbox.getBack();
        // Back sets both exit and pause.
        pausePressed = xbox.getBack(); // Configure to pause
        nextPressed  = xbox.getRBumper();
        prevPressed  = xbox.getLBumper();
        primePressed = xbox.getA();
        debugPressed = xbox.getY();
        trajectoryPressed = xbox.getDPadDown();
        dashPressed = xbox.getB(); // Configure to dash
        // The gamepad has no input for these, so only the keyboard pass can set them.
        interactPressed = false;
        zoomOutPressed = false;
        absorbPressed = false;
        colorRedPressed = false;
        colorBluePressed = false;
        colorGreenPressed = false;
        cameraPanHorizontal = 0f;
        cameraPanVertical = 0f;

        //Special action handling for gamepad is here:
        horizontal = xbox.getLeftX();
        vertical = xbox.getLeftY();
        // The trigger counts as held only above 0.6 of its travel.
        secondPressed = xbox.getRightTrigger() > 0.6f;
        // The gamepad never clicks. The keyboard pass ORs in the physical left mouse button.
        leftClickPressed = false;
        tertiaryPressed = xbox.getA();

        // Move the crosshairs with the left joystick
        crosscache.set(xbox.getLeftX(), xbox.getLeftY());
        // len2 is the squared length, so the stick must be tilted more than 0.1 (0.1² = 0.01).
        // Because GP_ACCELERATE equals GP_MAX_SPEED, momentum reaches 1 on the first frame, and
        // the crosshair moves by the raw stick vector each frame. Releasing the stick resets
        // momentum to 0.
        if (crosscache.len2() > GP_THRESHOLD) {
            momentum += GP_ACCELERATE;
            momentum = Math.min(momentum, GP_MAX_SPEED);
            crosscache.scl(momentum);
            crosshair.add(crosscache);
        } else {
            momentum = 0;
        }

        clampPosition(bounds, scale);
    }

    private void readKeyboard(Rectangle bounds, Vector2 scale, boolean secondary) {
        // Pattern for each combined button: in secondary mode the gamepad value is kept and the
        // keyboard is ORed in. Otherwise the keyboard alone decides.
        resetPressed = (secondary && resetPressed) || isActionPressed(Action.RESET_GAME);
        // F, T, P, N and E are fixed keys, not rebindable Actions.
        debugPressed = (secondary && debugPressed) || Gdx.input.isKeyPressed(Input.Keys.F);
        primePressed = (secondary && primePressed) || isActionPressed(Action.JUMP);
        secondPressed = (secondary && secondPressed) || isActionPressed(Action.SHOOT);
        trajectoryPressed = (secondary && trajectoryPressed) || Gdx.input.isKeyPressed(Input.Keys.T);
        prevPressed = (secondary && prevPressed) || Gdx.input.isKeyPressed(Input.Keys.P);
        nextPressed = (secondary && nextPressed) || Gdx.input.isKeyPressed(Input.Keys.N);
        pausePressed = (secondary && pausePressed) || isActionPressed(Action.PAUSE);
        // No keyboard key sets exit. Only the gamepad Back button can.
        exitPressed  = (secondary && exitPressed);
        aimPressed = isActionPressed(Action.AIM_PREVIEW);
        absorbPressed = (secondary && absorbPressed) || isActionPressed(Action.ABSORB);
        // This reads the physical left mouse button, whatever SHOOT is bound to.
        leftClickPressed = (secondary && leftClickPressed) || Gdx.input.isButtonPressed(Input.Buttons.LEFT);
        colorRedPressed = (secondary && colorRedPressed) || isActionPressed(Action.CHANGE_COLOR_RED);
        colorBluePressed = (secondary && colorBluePressed) || isActionPressed(Action.CHANGE_COLOR_BLUE);
        colorGreenPressed = (secondary && colorGreenPressed) || isActionPressed(Action.CHANGE_COLOR_GREEN);
        dashPressed = (secondary && dashPressed) || isActionPressed(Action.DASH);
        zoomOutPressed = (secondary && zoomOutPressed) || isActionPressed(Action.CAMERA_ZOOM_OUT);
        interactPressed = (secondary && interactPressed) || Gdx.input.isKeyPressed(Input.Keys.E);

        // left and right come from the keyboard bindings only. A gamepad stick does not set them.
        leftPressed = isActionPressed(Action.MOVE_LEFT);
        rightPressed = isActionPressed(Action.MOVE_RIGHT);
        // In secondary mode, keyboard steps add onto the stick value. For example, stick 0.5 plus
        // D gives 1.5. Holding A and D together cancels out. With the keyboard alone, the range is
        // -1 to 1.
        horizontal = secondary ? horizontal : 0.0f;
        if (rightPressed) horizontal += 1.0f;
        if (leftPressed) horizontal -= 1.0f;

        vertical = secondary ? vertical : 0.0f;
        // Vertical uses fixed W and S, not the JUMP binding, so rebinding jump does not change
        // this axis.
        if (Gdx.input.isKeyPressed(Input.Keys.W)) vertical += 1.0f;
        if (Gdx.input.isKeyPressed(Input.Keys.S)) vertical -= 1.0f;

        // Free-look camera movement uses arrow keys.
        cameraPanHorizontal = 0.0f;
        if (Gdx.input.isKeyPressed(Input.Keys.RIGHT)) cameraPanHorizontal += 1.0f;
        if (Gdx.input.isKeyPressed(Input.Keys.LEFT)) cameraPanHorizontal -= 1.0f;
        cameraPanVertical = 0.0f;
        if (Gdx.input.isKeyPressed(Input.Keys.UP)) cameraPanVertical += 1.0f;
        if (Gdx.input.isKeyPressed(Input.Keys.DOWN)) cameraPanVertical -= 1.0f;
        tertiaryPressed = (secondary && tertiaryPressed) || Gdx.input.isButtonPressed(Input.Buttons.LEFT);

        // Mouse control: LibGDX uses top-left for Y, so store raw values
        // Note: Camera transformation should be done in the screen/view layer
        // Beside a gamepad, the mouse takes the crosshair only when it moves, so the stick's
        // movement is kept.
        boolean mouseMoved = mouseX != Gdx.input.getX() || mouseY != Gdx.input.getY();
        mouseX = Gdx.input.getX();
        mouseY = Gdx.input.getY();
        if (!secondary || mouseMoved) {
            crosshair.set(mouseX, mouseY);
        }
        clampPosition(bounds, scale);
    }

    private void clampPosition(Rectangle bounds, Vector2 scale){
        // bounds is in world units and is multiplied by scale to get screen limits. For example,
        // bounds x 0 and width 32 with scale.x 40 clamps x to the range 0 to 1280.
        float x_min = bounds.x * scale.x;
        float x_max = (bounds.x + bounds.width) * scale.x;
        float y_min = bounds.y * scale.y;
        float y_max = (bounds.y + bounds.height) * scale.y;
        crosshair.x = Math.max(x_min, Math.min(x_max, crosshair.x));
        crosshair.y = Math.max(y_min, Math.min(y_max, crosshair.y));
    }
}
