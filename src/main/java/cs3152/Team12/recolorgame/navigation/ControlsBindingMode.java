/*
 * Runs a screen for rebinding controls. Each frame, render syncs input, handles any click or
 * captured press, and updates hover state. It then draws a title, a paper keyboard with a
 * two-button mouse sketch, a grid of spell cards, a detail panel and three bottom buttons. resize
 * and layoutKeyboard build every hit box: rowBounds runs parallel to actions, and keyCaps holds
 * the keys and mouse halves. Input handling and drawing both read these boxes, so layout must run
 * before clicks register; show triggers it by calling resize. Selecting a card starts a listening
 * state that turns the next key or mouse press, or a click on a free paper key, into a
 * trySetBinding call on the InputController.
 */
package cs3152.Team12.recolorgame.navigation;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ScreenUtils;

import cs3152.Team12.recolorgame.graphics.FontLayoutHelper;
import cs3152.Team12.recolorgame.systems.CursorController;
import cs3152.Team12.recolorgame.systems.InputController;

import edu.cornell.gdiac.graphics.TextLayout;

/**
 * Screen for rebinding controls, showing a paper keyboard, a mouse sketch and spell cards.
 */
public class ControlsBindingMode extends AbstractMode {
    /** Exit code for returning from the scene. */
    public static final int EXIT_BACK = 0;

    /**
     * Upper bound passed to the table-width clamp in resize.
     */
    private static final float CARD_MIN_WIDTH = 900f;
    /**
     * Cap on card height; resize shrinks cards below this when the panel cannot fit every row.
     */
    private static final float CARD_HEIGHT = 62f;
    private static final float CARD_GAP = 10f;
    /**
     * Shared colour constants are never mutated: brighten and the side/front shades build new
     * Color objects instead.
     */
    private static final Color INK = new Color(0.08f, 0.07f, 0.06f, 1f);
    private static final Color SOFT_INK = new Color(0.24f, 0.21f, 0.18f, 1f);
    private static final Color PAPER = new Color(0.96f, 0.91f, 0.78f, 0.92f);
    private static final Color PAPER_LINE = new Color(0.63f, 0.74f, 0.86f, 0.9f);
    private static final Color UNBOUND_KEY = new Color(0.9f, 0.88f, 0.79f, 1f);
    private static final Color BOUND_KEY = new Color(0.66f, 0.86f, 0.88f, 1f);
    private static final Color HOVERED_CARD = new Color(0.92f, 0.86f, 0.68f, 1f);
    private static final Color DISABLED = new Color(0.48f, 0.46f, 0.42f, 1f);
    /**
     * The mouse sketch constants are pixel coordinates inside the Pixmap of these dimensions,
     * shared by the outline texture and both button masks so they line up when drawn over the same
     * bounds.
     */
    private static final int MOUSE_SKETCH_TEX_WIDTH = 220;
    private static final int MOUSE_SKETCH_TEX_HEIGHT = 380;
    private static final float MOUSE_SKETCH_CENTER_X = 110f;
    private static final float MOUSE_SKETCH_CENTER_Y = 225f;
    private static final float MOUSE_SKETCH_RADIUS_X = 57f;
    private static final float MOUSE_SKETCH_RADIUS_Y = 135f;
    /**
     * Row of the horizontal divider between the buttons; ellipseHalfWidthAtY uses it to size the
     * divider line, and the masks fill only between this row and MOUSE_SKETCH_BODY_BOTTOM_Y.
     */
    private static final float MOUSE_SKETCH_DIVIDER_Y = 170f;
    private static final float MOUSE_SKETCH_BODY_BOTTOM_Y = 92f;

    private final InputController inputController;
    private final BitmapFont font;
    private final BitmapFont titleFont;
    /**
     * Rebindable actions in display order; an index into this array is also an index into
     * rowBounds.
     */
    private final Array<InputController.Action> actions;
    /**
     * Rebuilt by resize with one rectangle per action, in the same order as actions, so card ii is
     * drawn and hit-tested at rowBounds.get(ii).
     */
    private final Array<Rectangle> rowBounds = new Array<>();
    /**
     * Keyboard keys followed by the two mouse halves, rebuilt by layoutKeyboard; hoveredKeyIndex
     * indexes this array.
     */
    private final Array<KeyCap> keyCaps = new Array<>();
    private final Rectangle keyboardPanelBounds = new Rectangle();
    private final Rectangle actionPanelBounds = new Rectangle();
    private final Rectangle detailPanelBounds = new Rectangle();
    private final Rectangle backBounds = new Rectangle();
    private final Rectangle resetAllBounds = new Rectangle();
    private final Rectangle defaultBounds = new Rectangle();

    /**
     * 1x1 white texture that every flat shape uses: batch.setColor tints it and batch.draw
     * stretches it to the target rectangle.
     */
    private Texture uiBlank;
    private Texture mouseSketch;
    private Texture mouseLeftMask;
    private Texture mouseRightMask;
    /**
     * Index into actions of the chosen card, or -1 for none; the Reset Selected button and key
     * highlighting both depend on it.
     */
    private int selectedIndex = -1;
    /**
     * Card under the pointer, or -1; recomputed every frame by updateHoverState.
     */
    private int hoveredIndex = -1;
    private int hoveredKeyIndex = -1;
    private String statusMessage = "Select a spell.";
    /**
     * True while a card is selected and the next key or mouse press should become its binding.
     */
    private boolean waitingForBindingInput;
    /**
     * While listening, blocks capture until the pointer is released, so the press that started
     * listening is never read as the new binding.
     */
    private boolean waitingRelease;

    /**
     * Pairs a visible label with the binding it stands for and its hit box in screen coordinates;
     * the same object serves for drawing, hover and click tests, and drawKeyboard skips the mouse
     * entries because drawMouseSketch draws them.
     */
    private static class KeyCap {
        final String label;
        final InputController.Binding binding;
        final Rectangle bounds;

        KeyCap(String label, InputController.Binding binding, Rectangle bounds) {
            this.label = label;
            this.binding = binding;
            this.bounds = bounds;
        }
    }

    /**
     * Builds only textures and references here; hit boxes stay empty until show or resize lays out
     * the screen. The 1x1 pixmap is uploaded as a texture and then disposed, since the texture
     * keeps its own copy.
     */
    public ControlsBindingMode(InputController inputController) {
        this.inputController = inputController;
        font = directory.getEntry("conformity", BitmapFont.class);
        titleFont = directory.getEntry("conformity", BitmapFont.class);
        // Fetched once, so the card grid and its parallel rowBounds always follow this order.
        actions = inputController.getRebindableActions();
        Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pixmap.setColor(Color.WHITE);
        pixmap.fill();
        uiBlank = new Texture(pixmap);
        pixmap.dispose();
        // The sketch and both masks are painted once on the CPU and released in dispose.
        mouseSketch = createMouseSketchTexture();
        mouseLeftMask = createMouseButtonMaskTexture(true);
        mouseRightMask = createMouseButtonMaskTexture(false);
    }

    /**
     * Clears any leftover listening state before the screen appears, then lays out from the
     * current window size so hit boxes match the screen.
     */
    @Override
    public void show() {
        active = true;
        waitingForBindingInput = false;
        waitingRelease = false;
        statusMessage = "Select a spell.";
        CursorController.setUiCursor(directory);
        resize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
    }

    /**
     * Input and hover are processed before drawing, so the frame shows the result of this frame's
     * click.
     */
    @Override
    public void render(float delta) {
        if (!active) {
            return;
        }
        // Called first so handleInput and updateHoverState read this frame's pointer and button
        // state.
        inputController.syncUI();
        handleInput();
        updateHoverState();

        ScreenUtils.clear(new Color(0.78f, 0.78f, 0.74f, 1f));
        batch.begin();
        drawBackground();
        drawTitle();
        drawKeyboard();
        drawActionCards();
        drawDetailPanel();
        drawBottomButtons();
        batch.end();
    }

    /**
     * Covers the window with a flat tone, then lays three translucent patches at fixed fractions
     * of the window size, so they scale with it.
     */
    private void drawBackground() {
        batch.setColor(new Color(0.88f, 0.87f, 0.82f, 1f));
        batch.draw(uiBlank, 0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        drawSoftPatch(Gdx.graphics.getWidth() * 0.10f, Gdx.graphics.getHeight() * 0.78f,
                Gdx.graphics.getWidth() * 0.36f, Gdx.graphics.getHeight() * 0.08f, 0.18f);
        drawSoftPatch(Gdx.graphics.getWidth() * 0.55f, Gdx.graphics.getHeight() * 0.80f,
                Gdx.graphics.getWidth() * 0.32f, Gdx.graphics.getHeight() * 0.07f, 0.15f);
        drawSoftPatch(Gdx.graphics.getWidth() * 0.30f, Gdx.graphics.getHeight() * 0.13f,
                Gdx.graphics.getWidth() * 0.48f, Gdx.graphics.getHeight() * 0.08f, 0.12f);
        batch.setColor(Color.WHITE);
    }

    /**
     * The subtitle is drawn just below the title at 88% of the window height, in a softer ink and
     * a smaller scale.
     */
    private void drawTitle() {
        TextLayout title = new TextLayout();
        title.setFont(titleFont);
        title.setAlignment(33);
        title.setColor(INK);
        title.setText("Rebind Controls");
        title.layout();
        batch.drawText(title, Gdx.graphics.getWidth() * 0.5f, Gdx.graphics.getHeight() * 0.925f);
        drawCentered("Pick a spell, then use your keyboard or click a paper key.",
                Gdx.graphics.getWidth() * 0.5f, Gdx.graphics.getHeight() * 0.880f, SOFT_INK, 0.62f);
    }

    /**
     * Only keyboard keys are drawn in the loop; mouse entries are skipped and drawn by
     * drawMouseSketch, which pairs them into one sketch.
     */
    private void drawKeyboard() {
        drawPanel(keyboardPanelBounds, PAPER, INK, 3f);
        drawNotebookLines(keyboardPanelBounds, 28f);
        drawCentered("Paper Keyboard", keyboardPanelBounds.x + keyboardPanelBounds.width * 0.5f,
                keyboardPanelBounds.y + keyboardPanelBounds.height - 34f, INK, 0.72f);
        for (int ii = 0; ii < keyCaps.size; ii++) {
            KeyCap keyCap = keyCaps.get(ii);
            if (keyCap.binding.mouse) {
                continue;
            }
            // A key counts as selected when the action bound to it is the selected card's action,
            // so it shows as pressed while that card is chosen.
            InputController.Action boundAction = findActionForBinding(keyCap.binding);
            boolean selected = selectedIndex >= 0 && boundAction == actions.get(selectedIndex);
            boolean hovered = hoveredKeyIndex == ii;
            drawKeyCap(keyCap, boundAction, selected, hovered);
        }
        drawMouseSketch();
        drawCentered("Cream: free    Color: bound    Pressed: selected", keyboardPanelBounds.x + keyboardPanelBounds.width * 0.5f,
                keyboardPanelBounds.y + 22f, SOFT_INK, 0.46f);
    }

    /**
     * Fill comes from the bound action's colour, or cream when free. A selected key is drawn in a
     * slightly smaller box shifted down to look pressed: an 80x50 key becomes 73.6x44 at x+3.2,
     * y-2.5. Hit testing still uses the full keyCap.bounds.
     */
    private void drawKeyCap(KeyCap keyCap, InputController.Action boundAction, boolean selected, boolean hovered) {
        Color fill = boundAction == null ? UNBOUND_KEY : colorForAction(boundAction);
        if (hovered) {
            fill = brighten(fill, 0.12f);
        }
        Rectangle visualBounds = keyCap.bounds;
        if (selected) {
            float shrinkX = keyCap.bounds.width * 0.08f;
            float shrinkY = keyCap.bounds.height * 0.12f;
            visualBounds = new Rectangle(
                    keyCap.bounds.x + shrinkX * 0.5f,
                    keyCap.bounds.y - keyCap.bounds.height * 0.05f,
                    keyCap.bounds.width - shrinkX,
                    keyCap.bounds.height - shrinkY);
        }
        drawMechanicalKeyCap(visualBounds, fill, INK, selected);
        drawCentered(keyCap.label, visualBounds.x + visualBounds.width * 0.5f,
                visualBounds.y + visualBounds.height * 0.70f, INK, 0.50f);
        // The second line names the bound action in short form, or reads Free in the disabled
        // colour.
        String functionText = boundAction == null ? "Free" : shortActionName(boundAction);
        drawCentered(functionText, visualBounds.x + visualBounds.width * 0.5f,
                visualBounds.y + visualBounds.height * 0.44f, boundAction == null ? DISABLED : INK, 0.38f);
        batch.setColor(Color.WHITE);
    }

    /**
     * Reads rowBounds.get(ii) for each action, so resize must already have built one rectangle per
     * action. A selected card takes a brightened action colour, a thicker border and a leading
     * marker; a hovered card uses HOVERED_CARD.
     */
    private void drawActionCards() {
        drawPanel(actionPanelBounds, new Color(0.96f, 0.91f, 0.78f, 0.78f), INK, 3f);
        drawCentered("Spell Cards", actionPanelBounds.x + actionPanelBounds.width * 0.5f,
                actionPanelBounds.y + actionPanelBounds.height - 28f, INK, 0.68f);
        for (int ii = 0; ii < actions.size; ii++) {
            InputController.Action action = actions.get(ii);
            Rectangle row = rowBounds.get(ii);
            boolean selected = ii == selectedIndex;
            boolean hovered = ii == hoveredIndex;
            // The under-line tag reads default when the current binding equals the default, and
            // changed otherwise, including when there is no current binding.
            boolean defaultBinding = isDefaultBinding(action);
            Color fill = selected ? brighten(colorForAction(action), 0.16f) : (hovered ? HOVERED_CARD : PAPER);
            drawRaisedBox(row, fill, selected ? INK : SOFT_INK, selected ? 3f : 1.5f, 4f);
            String marker = selected ? "> " : "";
            drawLeft(marker + action.getDisplayName(), row.x + 16f, row.y + row.height * 0.68f,
                    selected ? INK : SOFT_INK, 0.46f);
            drawLeft(inputController.getBindingDisplay(action), row.x + row.width * 0.58f,
                    row.y + row.height * 0.68f, selected ? INK : colorForAction(action), 0.46f);
            drawLeft(defaultBinding ? "default" : "changed", row.x + row.width * 0.58f,
                    row.y + row.height * 0.28f, defaultBinding ? DISABLED : new Color(0.70f, 0.23f, 0.20f, 1f), 0.38f);
        }
        batch.setColor(Color.WHITE);
    }

    /**
     * The bounds check guards against a stale selectedIndex; with no valid selection the panel
     * shows a prompt in place of the action details.
     */
    private void drawDetailPanel() {
        drawPanel(detailPanelBounds, new Color(0.95f, 0.87f, 0.68f, 0.90f), INK, 3f);
        if (selectedIndex >= 0 && selectedIndex < actions.size) {
            InputController.Action action = actions.get(selectedIndex);
            drawCentered(action.getDisplayName(), detailPanelBounds.x + detailPanelBounds.width * 0.5f,
                    detailPanelBounds.y + detailPanelBounds.height * 0.78f, INK, 0.78f);
            drawCentered("Key: " + inputController.getBindingDisplay(action), detailPanelBounds.x + detailPanelBounds.width * 0.5f,
                    detailPanelBounds.y + detailPanelBounds.height * 0.56f, colorForAction(action), 0.68f);
            // Shown under the status line; drawDetailStatus drops it when it matches the status
            // text, as it does while listening.
            String hint = waitingForBindingInput ? "Listening..." : "Click card again.";
            drawDetailStatus(statusMessage, hint);
        } else {
            drawCentered("Choose a spell", detailPanelBounds.x + detailPanelBounds.width * 0.5f,
                    detailPanelBounds.y + detailPanelBounds.height * 0.66f, INK, 0.70f);
            drawDetailStatus("Select a spell.", "Then press a key.");
        }
    }

    /**
     * Reset Selected is drawn greyed out without a selection, and handleInput ignores clicks on it
     * in that state too.
     */
    private void drawBottomButtons() {
        drawButton(backBounds, "Back", true);
        drawButton(resetAllBounds, "Reset All", true);
        drawButton(defaultBounds, "Reset Selected", selectedIndex >= 0);
    }

    /**
     * A null or empty message falls back to the hint as the main line. The hint is drawn as a
     * second line only when it differs, so "Listening..." with hint "Listening..." shows once.
     */
    private void drawDetailStatus(String message, String hint) {
        String primary = message == null || message.isEmpty() ? hint : message;
        drawCentered(primary, detailPanelBounds.x + detailPanelBounds.width * 0.5f,
                detailPanelBounds.y + detailPanelBounds.height * 0.32f, SOFT_INK, 0.72f);
        if (hint != null && !hint.equals(primary)) {
            drawCentered(hint, detailPanelBounds.x + detailPanelBounds.width * 0.5f,
                    detailPanelBounds.y + detailPanelBounds.height * 0.14f, DISABLED, 0.58f);
        }
    }

    /**
     * Handles one left click per frame, in priority order: Back, Reset All, Reset Selected, spell
     * cards, then paper keys; the first hit returns. A left click that hits none of these while
     * listening falls through to captureBindingInput, which can bind the left mouse button.
     */
    private void handleInput() {
        // Until the pointer is lifted, every click and capture is skipped, Back included.
        if (waitingForBindingInput && waitingRelease) {
            if (!Gdx.input.isTouched()) {
                waitingRelease = false;
            }
            return;
        }
        float clickX = inputController.getMouseX();
        // Taken in the same bottom-origin space that resize uses for the rectangles, so contains()
        // compares like with like; updateHoverState makes the same call.
        float clickY = inputController.getMouseYBottom(Gdx.graphics.getHeight());
        if (inputController.isButtonJustPressed(com.badlogic.gdx.Input.Buttons.LEFT)) {
            if (backBounds.contains(clickX, clickY)) {
                if (listener != null) {
                    listener.exitScreen(this, EXIT_BACK);
                }
                return;
            }
            if (resetAllBounds.contains(clickX, clickY)) {
                // Clears listening as well, so the next press is not bound to the old selection.
                inputController.resetBindingsToDefault();
                waitingForBindingInput = false;
                waitingRelease = false;
                statusMessage = "Reset all.";
                return;
            }
            if (defaultBounds.contains(clickX, clickY) && selectedIndex >= 0) {
                InputController.Action action = actions.get(selectedIndex);
                inputController.resetBindingToDefault(action);
                waitingForBindingInput = false;
                waitingRelease = false;
                statusMessage = "Reset selected.";
                return;
            }
            // Clicking a card, including the one already selected, selects it and starts
            // listening; waitingRelease holds capture until the button is up.
            for (int ii = 0; ii < rowBounds.size; ii++) {
                if (rowBounds.get(ii).contains(clickX, clickY)) {
                    selectedIndex = ii;
                    waitingForBindingInput = true;
                    waitingRelease = true;
                    statusMessage = "Listening...";
                    return;
                }
            }
            for (int ii = 0; ii < keyCaps.size; ii++) {
                KeyCap keyCap = keyCaps.get(ii);
                if (keyCap.bounds.contains(clickX, clickY)) {
                    handleKeyCapClick(keyCap);
                    return;
                }
            }
        }
        if (waitingForBindingInput) {
            captureBindingInput();
        }
    }

    /**
     * Binds at most one press per call and otherwise keeps listening. A keyboard key wins over a
     * mouse button pressed in the same frame. If the selection is out of range, listening stops
     * with a prompt.
     */
    private void captureBindingInput() {
        if (selectedIndex < 0 || selectedIndex >= actions.size) {
            waitingForBindingInput = false;
            waitingRelease = false;
            statusMessage = "Choose a spell card before listening.";
            return;
        }
        InputController.Binding candidate = null;
        // In libGDX, -1 is Keys.ANY_KEY, so the 0 to 255 scan runs only in frames where some key
        // went down.
        int key = Gdx.input.isKeyJustPressed(-1) ? findJustPressedKey() : -1;
        if (key >= 0) {
            candidate = InputController.Binding.keyboard(key);
        } else {
            int mouseButton = findJustPressedMouseButton();
            if (mouseButton >= 0) {
                candidate = InputController.Binding.mouse(mouseButton);
            }
        }
        if (candidate == null) {
            return;
        }
        // Listening ends after the attempt whether it bound or was refused; applyBinding reports
        // which in statusMessage.
        applyBinding(actions.get(selectedIndex), candidate);
        waitingForBindingInput = false;
        waitingRelease = false;
    }

    /**
     * A free key binds straight to the selected action. A key already bound to the selected action
     * keeps it and resumes listening. A key bound to another action selects that action instead of
     * taking the key. With no selection and a free key, only the prompt is set.
     */
    private void handleKeyCapClick(KeyCap keyCap) {
        InputController.Action boundAction = findActionForBinding(keyCap.binding);
        if (selectedIndex >= 0 && boundAction == null) {
            applyBinding(actions.get(selectedIndex), keyCap.binding);
            waitingForBindingInput = false;
            waitingRelease = false;
            return;
        }
        if (selectedIndex >= 0 && boundAction == actions.get(selectedIndex)) {
            statusMessage = "Already bound.";
            waitingForBindingInput = true;
            waitingRelease = true;
            return;
        }
        if (boundAction != null) {
            // boundAction comes from actions, so the identity search finds it and the selection
            // stays valid.
            selectedIndex = indexOfAction(boundAction);
            waitingForBindingInput = true;
            waitingRelease = true;
            statusMessage = "Key in use.";
            return;
        }
        statusMessage = "Select a spell.";
    }

    /**
     * trySetBinding returns the action that conflicts with the candidate, or null. On success the
     * message shows the controller's display string for the new binding.
     */
    private void applyBinding(InputController.Action selected, InputController.Binding candidate) {
        InputController.Action conflict = inputController.trySetBinding(selected, candidate);
        if (conflict != null) {
            statusMessage = "Key in use.";
            return;
        }
        statusMessage = "Bound to " + inputController.getBindingDisplay(selected) + ".";
    }

    /**
     * Returns the lowest key code in 0 to 255 pressed this frame, or -1; when two keys go down
     * together, the smaller code is used.
     */
    private int findJustPressedKey() {
        for (int key = 0; key <= 255; key++) {
            if (Gdx.input.isKeyJustPressed(key)) {
                return key;
            }
        }
        return -1;
    }

    /**
     * Only left and right buttons can be captured, with left checked first.
     */
    private int findJustPressedMouseButton() {
        int[] candidateButtons = new int[] {
                com.badlogic.gdx.Input.Buttons.LEFT,
                com.badlogic.gdx.Input.Buttons.RIGHT
        };
        for (int button : candidateButtons) {
            if (Gdx.input.isButtonJustPressed(button)) {
                return button;
            }
        }
        return -1;
    }

    /**
     * Panels sit at fixed fractions of the window. Cards fill a 3-column grid whose width works
     * out to the panel width minus 24 px on each side. At 1920x1080 with 13 actions, the panel is
     * 1152x345.6 at (115.2, 108), columns are (1104 - 36) / 3 = 356 wide, rows = 5, the gap is 10,
     * and the card height is min(62, (345.6 - 80 - 40) / 5) = 45.12.
     */
    @Override
    public void resize(int width, int height) {
        keyboardPanelBounds.set(width * 0.05f, height * 0.45f, width * 0.90f, height * 0.40f);
        actionPanelBounds.set(width * 0.06f, height * 0.10f, width * 0.60f, height * 0.32f);
        detailPanelBounds.set(width * 0.69f, height * 0.15f, width * 0.26f, height * 0.27f);
        // Rebuilds keyCaps from the new keyboard panel bounds before the cards are laid out.
        layoutKeyboard();
        float tableWidth = Math.max(actionPanelBounds.width - 48f, Math.min(CARD_MIN_WIDTH, actionPanelBounds.width - 48f));
        int cardColumns = 3;
        float colGap = 18f;
        float colWidth = (tableWidth - colGap * (cardColumns - 1)) / cardColumns;
        float leftColX = actionPanelBounds.x + (actionPanelBounds.width - tableWidth) * 0.5f;
        // Ceiling division: 13 actions in 3 columns gives (13 + 2) / 3 = 5 rows.
        int cardRows = (actions.size + cardColumns - 1) / cardColumns;
        float cardGap = Math.min(CARD_GAP, actionPanelBounds.height * 0.03f);
        float availableCardHeight = actionPanelBounds.height - 80f - cardGap * (cardRows - 1);
        float cardHeight = Math.min(CARD_HEIGHT, availableCardHeight / cardRows);
        // Leaves 64 px for the panel heading; later rows step downward by cardHeight + cardGap,
        // since y grows upward here.
        float firstRowY = actionPanelBounds.y + actionPanelBounds.height - 64f - cardHeight;
        // Cleared before refilling so rowBounds stays exactly one rectangle per action after
        // repeated resizes.
        rowBounds.clear();
        for (int ii = 0; ii < actions.size; ii++) {
            int col = ii % cardColumns;
            int row = ii / cardColumns;
            float x = leftColX + col * (colWidth + colGap);
            float y = firstRowY - row * (cardHeight + cardGap);
            rowBounds.add(new Rectangle(x, y, colWidth, cardHeight));
        }
        // Keeps the bottom buttons at least 28 px above the window edge. Back is pinned left,
        // Reset All centred, and Reset Selected right-aligned at 92% width.
        float bottomRowY = Math.max(height * 0.025f, 28f);
        float centerX = width * 0.5f;
        backBounds.set(width * 0.08f, bottomRowY, 180f, 56f);
        resetAllBounds.set(centerX - 125f, bottomRowY, 250f, 56f);
        defaultBounds.set(width * 0.92f - 260f, bottomRowY, 260f, 56f);
    }

    /**
     * Key sizes scale with panel width against a 1250 px reference, capped at 1.05. A 1728 px
     * panel gives 1.05, so keys are 81.9x54.6 with an 8.4 gap; a 1152 px panel gives 0.9216. Each
     * row is offset right by a fraction of a key width to stagger it like a real keyboard.
     */
    private void layoutKeyboard() {
        keyCaps.clear();
        float scale = Math.min(1.05f, keyboardPanelBounds.width / 1250f);
        float keyW = 78f * scale;
        float keyH = 52f * scale;
        float gap = 8f * scale;
        float startX = keyboardPanelBounds.x + keyboardPanelBounds.width * 0.055f;
        float startY = keyboardPanelBounds.y + keyboardPanelBounds.height - 118f * scale;
        float rowStep = keyH + gap;

        // Labels and key codes are paired by position, so both arrays in each call must have the
        // same length and order.
        addKeyboardRow(startX, startY, keyW, keyH, gap,
                new String[] {"ESC", "1", "2", "3", "4", "5", "6", "7", "8", "9", "0"},
                new int[] {com.badlogic.gdx.Input.Keys.ESCAPE,
                        com.badlogic.gdx.Input.Keys.NUM_1,
                        com.badlogic.gdx.Input.Keys.NUM_2,
                        com.badlogic.gdx.Input.Keys.NUM_3,
                        com.badlogic.gdx.Input.Keys.NUM_4,
                        com.badlogic.gdx.Input.Keys.NUM_5,
                        com.badlogic.gdx.Input.Keys.NUM_6,
                        com.badlogic.gdx.Input.Keys.NUM_7,
                        com.badlogic.gdx.Input.Keys.NUM_8,
                        com.badlogic.gdx.Input.Keys.NUM_9,
                        com.badlogic.gdx.Input.Keys.NUM_0});
        addKeyboardRow(startX + keyW * 0.45f, startY - rowStep, keyW, keyH, gap,
                new String[] {"Q", "W", "E", "R", "T", "Y", "U", "I", "O", "P"},
                new int[] {com.badlogic.gdx.Input.Keys.Q,
                        com.badlogic.gdx.Input.Keys.W,
                        com.badlogic.gdx.Input.Keys.E,
                        com.badlogic.gdx.Input.Keys.R,
                        com.badlogic.gdx.Input.Keys.T,
                        com.badlogic.gdx.Input.Keys.Y,
                        com.badlogic.gdx.Input.Keys.U,
                        com.badlogic.gdx.Input.Keys.I,
                        com.badlogic.gdx.Input.Keys.O,
                        com.badlogic.gdx.Input.Keys.P});
        addKeyboardRow(startX + keyW * 0.95f, startY - rowStep * 2f, keyW, keyH, gap,
                new String[] {"A", "S", "D", "F", "G", "H", "J", "K", "L"},
                new int[] {com.badlogic.gdx.Input.Keys.A,
                        com.badlogic.gdx.Input.Keys.S,
                        com.badlogic.gdx.Input.Keys.D,
                        com.badlogic.gdx.Input.Keys.F,
                        com.badlogic.gdx.Input.Keys.G,
                        com.badlogic.gdx.Input.Keys.H,
                        com.badlogic.gdx.Input.Keys.J,
                        com.badlogic.gdx.Input.Keys.K,
                        com.badlogic.gdx.Input.Keys.L});
        // SHIFT sits alone at the start of the fourth row and is 1.45 keys wide; the Z row starts
        // after it at 2.10 key widths.
        float fourthY = startY - rowStep * 3f;
        keyCaps.add(new KeyCap("SHIFT", InputController.Binding.keyboard(com.badlogic.gdx.Input.Keys.SHIFT_LEFT),
                new Rectangle(startX + keyW * 0.50f, fourthY, keyW * 1.45f, keyH)));
        addKeyboardRow(startX + keyW * 2.10f, fourthY, keyW, keyH, gap,
                new String[] {"Z", "X", "C", "V", "B", "N", "M"},
                new int[] {com.badlogic.gdx.Input.Keys.Z,
                        com.badlogic.gdx.Input.Keys.X,
                        com.badlogic.gdx.Input.Keys.C,
                        com.badlogic.gdx.Input.Keys.V,
                        com.badlogic.gdx.Input.Keys.B,
                        com.badlogic.gdx.Input.Keys.N,
                        com.badlogic.gdx.Input.Keys.M});
        // SPACE takes a fifth row, 4.40 keys wide, under the middle of the letter rows.
        keyCaps.add(new KeyCap("SPACE", InputController.Binding.keyboard(com.badlogic.gdx.Input.Keys.SPACE),
                new Rectangle(startX + keyW * 3.25f, startY - rowStep * 4f, keyW * 4.40f, keyH)));

        // The arrow cluster sits to the right of the letter rows, in an inverted T: UP one row
        // above the middle of LEFT, DOWN and RIGHT.
        float arrowX = startX + keyW * 9.65f + gap * 9f;
        float arrowY = fourthY;
        keyCaps.add(new KeyCap("UP", InputController.Binding.keyboard(com.badlogic.gdx.Input.Keys.UP),
                new Rectangle(arrowX + keyW + gap, arrowY + rowStep, keyW, keyH)));
        keyCaps.add(new KeyCap("LEFT", InputController.Binding.keyboard(com.badlogic.gdx.Input.Keys.LEFT),
                new Rectangle(arrowX, arrowY, keyW, keyH)));
        keyCaps.add(new KeyCap("DOWN", InputController.Binding.keyboard(com.badlogic.gdx.Input.Keys.DOWN),
                new Rectangle(arrowX + keyW + gap, arrowY, keyW, keyH)));
        keyCaps.add(new KeyCap("RIGHT", InputController.Binding.keyboard(com.badlogic.gdx.Input.Keys.RIGHT),
                new Rectangle(arrowX + (keyW + gap) * 2f, arrowY, keyW, keyH)));

        // The mouse is split into two half-width hit boxes, 2.95 key heights tall, right of the
        // arrows; drawMouseSketch later combines them into one body rectangle.
        float mouseX = arrowX + (keyW + gap) * 3.25f;
        float mouseY = startY - rowStep * 0.20f;
        float mouseW = keyboardPanelBounds.width * 0.145f;
        float mouseH = keyH * 2.95f;
        keyCaps.add(new KeyCap("Mouse Left", InputController.Binding.mouse(com.badlogic.gdx.Input.Buttons.LEFT),
                new Rectangle(mouseX, mouseY - mouseH + keyH, mouseW * 0.5f, mouseH)));
        keyCaps.add(new KeyCap("Mouse Right", InputController.Binding.mouse(com.badlogic.gdx.Input.Buttons.RIGHT),
                new Rectangle(mouseX + mouseW * 0.5f, mouseY - mouseH + keyH, mouseW * 0.5f, mouseH)));
    }

    /**
     * Places keys left to right at a fixed pitch of keyW + gap from x, all on row y.
     */
    private void addKeyboardRow(float x, float y, float keyW, float keyH, float gap, String[] labels, int[] keyCodes) {
        for (int ii = 0; ii < labels.length; ii++) {
            keyCaps.add(new KeyCap(labels[ii], InputController.Binding.keyboard(keyCodes[ii]),
                    new Rectangle(x + ii * (keyW + gap), y, keyW, keyH)));
        }
    }

    /**
     * Drops any pending capture so a later show starts without a stale listening state.
     */
    @Override
    public void hide() {
        active = false;
        waitingForBindingInput = false;
        waitingRelease = false;
    }

    @Override
    public void pause() {}

    @Override
    public void resume() {}

    /**
     * Each texture is nulled after disposal, so a repeated call skips it, and
     * drawMouseButtonFill's null check then skips its mask.
     */
    @Override
    public void dispose() {
        if (uiBlank != null) {
            uiBlank.dispose();
            uiBlank = null;
        }
        if (mouseSketch != null) {
            mouseSketch.dispose();
            mouseSketch = null;
        }
        if (mouseLeftMask != null) {
            mouseLeftMask.dispose();
            mouseLeftMask = null;
        }
        if (mouseRightMask != null) {
            mouseRightMask.dispose();
            mouseRightMask = null;
        }
    }

    /**
     * Disabled buttons get a grey fill and a grey border and label; the depth is fixed at 5 px.
     */
    private void drawButton(Rectangle bounds, String text, boolean enabled) {
        Color fill = enabled ? new Color(0.88f, 0.82f, 0.63f, 1f) : new Color(0.58f, 0.55f, 0.50f, 1f);
        drawRaisedBox(bounds, fill, enabled ? INK : DISABLED, 2f, 5f);
        drawCentered(text, bounds.x + bounds.width * 0.5f, bounds.y + bounds.height * 0.54f,
                enabled ? INK : DISABLED, 0.82f);
        batch.setColor(Color.WHITE);
    }

    /**
     * Draws a flat tinted rectangle, then outlines it in the border colour with
     * LoadCheckpointMode.drawButtonBounds, and resets the batch tint to white for later draws.
     */
    private void drawPanel(Rectangle bounds, Color fill, Color border, float borderWidth) {
        batch.setColor(fill);
        batch.draw(uiBlank, bounds.x, bounds.y, bounds.width, bounds.height);
        batch.setColor(border);
        LoadCheckpointMode.drawButtonBounds(bounds, borderWidth, batch, uiBlank);
        batch.setColor(Color.WHITE);
    }

    /**
     * Layers in order: a translucent shadow offset right and down by depth, darker side strips
     * along the bottom and right edges of that offset, the face, a brighter strip under the top
     * border, and finally the outline. Side channels are clamped at 0 and the highlight at 1.
     */
    private void drawRaisedBox(Rectangle bounds, Color fill, Color border, float borderWidth, float depth) {
        Color shadow = new Color(0.15f, 0.13f, 0.11f, 0.24f);
        Color side = new Color(Math.max(fill.r - 0.18f, 0f), Math.max(fill.g - 0.18f, 0f),
                Math.max(fill.b - 0.18f, 0f), fill.a);
        Color highlight = brighten(fill, 0.18f);
        batch.setColor(shadow);
        batch.draw(uiBlank, bounds.x + depth, bounds.y - depth, bounds.width, bounds.height);
        batch.setColor(side);
        batch.draw(uiBlank, bounds.x + depth, bounds.y - depth, bounds.width, depth);
        batch.draw(uiBlank, bounds.x + bounds.width, bounds.y - depth, depth, bounds.height);
        batch.setColor(fill);
        batch.draw(uiBlank, bounds.x, bounds.y, bounds.width, bounds.height);
        batch.setColor(highlight);
        batch.draw(uiBlank, bounds.x + borderWidth, bounds.y + bounds.height - borderWidth * 2f,
                bounds.width - borderWidth * 2f, borderWidth);
        batch.setColor(border);
        LoadCheckpointMode.drawButtonBounds(bounds, borderWidth, batch, uiBlank);
        batch.setColor(Color.WHITE);
    }

    /**
     * Draws a keycap in layers, so later draws cover earlier ones: drop shadow, side strips, a
     * darker front, side and bottom walls, the inset top face, shine strips, then the outlines.
     * Insets are capped in pixels, so large keys keep thin walls. Selected keys use a shallower
     * depth and a thicker border, plus an extra white outline.
     */
    private void drawMechanicalKeyCap(Rectangle bounds, Color fill, Color border, boolean selected) {
        float depth = selected ? 3f : 6f;
        float borderWidth = selected ? 3f : 2f;
        float insetX = Math.min(bounds.width * 0.13f, 12f);
        float insetTop = Math.min(bounds.height * 0.10f, 6f);
        float insetBottom = Math.min(bounds.height * 0.28f, 13f);
        Rectangle topFace = new Rectangle(
                bounds.x + insetX,
                bounds.y + insetBottom,
                bounds.width - insetX * 2f,
                bounds.height - insetTop - insetBottom);

        Color shadow = new Color(0.10f, 0.08f, 0.07f, selected ? 0.34f : 0.25f);
        Color side = new Color(Math.max(fill.r - 0.22f, 0f), Math.max(fill.g - 0.22f, 0f),
                Math.max(fill.b - 0.22f, 0f), fill.a);
        Color front = new Color(Math.max(fill.r - 0.13f, 0f), Math.max(fill.g - 0.13f, 0f),
                Math.max(fill.b - 0.13f, 0f), fill.a);
        Color top = brighten(fill, selected ? 0.22f : 0.16f);
        Color shine = brighten(fill, 0.32f);

        batch.setColor(shadow);
        batch.draw(uiBlank, bounds.x + depth, bounds.y - depth, bounds.width, bounds.height);
        batch.setColor(side);
        batch.draw(uiBlank, bounds.x + depth, bounds.y - depth, bounds.width, depth);
        batch.draw(uiBlank, bounds.x + bounds.width, bounds.y - depth, depth, bounds.height);
        batch.setColor(front);
        batch.draw(uiBlank, bounds.x, bounds.y, bounds.width, bounds.height);
        batch.setColor(side);
        batch.draw(uiBlank, bounds.x, bounds.y, insetX, bounds.height - insetTop * 0.5f);
        batch.draw(uiBlank, bounds.x + bounds.width - insetX, bounds.y, insetX, bounds.height - insetTop * 0.5f);
        batch.draw(uiBlank, bounds.x + insetX * 0.6f, bounds.y, bounds.width - insetX * 1.2f, insetBottom);
        batch.setColor(top);
        batch.draw(uiBlank, topFace.x, topFace.y, topFace.width, topFace.height);
        batch.setColor(shine);
        batch.draw(uiBlank, topFace.x + borderWidth, topFace.y + topFace.height - borderWidth * 2f,
                topFace.width - borderWidth * 2f, borderWidth);
        batch.draw(uiBlank, topFace.x + borderWidth, topFace.y + borderWidth, borderWidth,
                topFace.height - borderWidth * 2f);
        batch.setColor(border);
        LoadCheckpointMode.drawButtonBounds(bounds, borderWidth, batch, uiBlank);
        LoadCheckpointMode.drawButtonBounds(topFace, Math.max(1.2f, borderWidth * 0.65f), batch, uiBlank);
        // A translucent white outline 2 px wider than the border marks the key bound to the
        // selected action.
        if (selected) {
            batch.setColor(new Color(1f, 1f, 1f, 0.45f));
            LoadCheckpointMode.drawButtonBounds(bounds, borderWidth + 2f, batch, uiBlank);
        }
        batch.setColor(Color.WHITE);
    }

    /**
     * Returns early if either mouse KeyCap is missing, which happens only before layoutKeyboard
     * has run. Both colour masks are drawn before the black outline texture, so the outline stays
     * visible over the fills.
     */
    private void drawMouseSketch() {
        KeyCap left = getMouseKeyCap(com.badlogic.gdx.Input.Buttons.LEFT);
        KeyCap right = getMouseKeyCap(com.badlogic.gdx.Input.Buttons.RIGHT);
        if (left == null || right == null) {
            return;
        }

        // Combined area of both mouse button hit boxes.
        Rectangle body = new Rectangle(
                left.bounds.x,
                left.bounds.y,
                left.bounds.width + right.bounds.width,
                Math.max(left.bounds.height, right.bounds.height));

        InputController.Action leftAction = findActionForBinding(left.binding);
        InputController.Action rightAction = findActionForBinding(right.binding);
        // Hover is matched by the KeyCap's position in keyCaps, the same index updateHoverState
        // records.
        boolean leftSelected = selectedIndex >= 0 && leftAction == actions.get(selectedIndex);
        boolean rightSelected = selectedIndex >= 0 && rightAction == actions.get(selectedIndex);
        boolean leftHovered = hoveredKeyIndex == keyCaps.indexOf(left, true);
        boolean rightHovered = hoveredKeyIndex == keyCaps.indexOf(right, true);
        float sketchWidth = body.width * 1.30f;
        float sketchHeight = body.height * 1.60f;
        // The sketch is larger than the hit area and centred slightly above its middle.
        float sketchCenterX = body.x + body.width * 0.5f;
        // Equals body.y + 0.555 * body.height. For a body 100 tall at y = 0, the sketch is 160
        // tall, centred at 55.5, and spans -24.5 to 135.5.
        float sketchCenterY = (body.y - body.height * 0.12f) + body.height * 1.35f * 0.5f;
        Rectangle sketchBounds = new Rectangle(
                sketchCenterX - sketchWidth * 0.5f,
                sketchCenterY - sketchHeight * 0.5f,
                sketchWidth,
                sketchHeight);
        drawMouseButtonFill(sketchBounds, leftAction, leftSelected, leftHovered, true);
        drawMouseButtonFill(sketchBounds, rightAction, rightSelected, rightHovered, false);

        if (mouseSketch != null) {
            batch.setColor(Color.WHITE);
            batch.draw(mouseSketch, sketchBounds.x, sketchBounds.y, sketchBounds.width, sketchBounds.height);
        }
        drawCentered("Mouse", body.x + body.width * 0.5f, body.y + body.height + 24f, INK, 0.46f);
        batch.setColor(Color.WHITE);
    }

    /**
     * Alpha is set after brightening: 0.82 when selected, 0.56 otherwise, so the outline stays
     * readable through the fill. A selected button gets a second white pass through the same mask.
     * Labels sit at 40% or 60% of the width so each lands over its own half.
     */
    private void drawMouseButtonFill(Rectangle bounds, InputController.Action action,
                                     boolean selected, boolean hovered, boolean leftButton) {
        // Copied so that the alpha change below never alters UNBOUND_KEY or the colour returned by
        // colorForAction.
        Color fill = action == null ? UNBOUND_KEY.cpy() : colorForAction(action).cpy();
        if (hovered) {
            fill = brighten(fill, 0.12f);
        }
        fill.a = selected ? 0.82f : 0.56f;
        batch.setColor(fill);
        Texture mask = leftButton ? mouseLeftMask : mouseRightMask;
        if (mask != null) {
            batch.draw(mask, bounds.x, bounds.y, bounds.width, bounds.height);
        }
        if (selected) {
            batch.setColor(new Color(1f, 1f, 1f, 0.45f));
            if (mask != null) {
                batch.draw(mask, bounds.x, bounds.y, bounds.width, bounds.height);
            }
        }
        String label = leftButton ? "Left" : "Right";
        float labelX = bounds.x + bounds.width * (leftButton ? 0.40f : 0.60f);
        drawCentered(label, labelX, bounds.y + bounds.height * 0.62f, INK, 0.42f);
        String functionText = action == null ? "Free" : shortActionName(action);
        drawCentered(functionText, labelX, bounds.y + bounds.height * 0.50f, action == null ? DISABLED : INK, 0.34f);
    }

    /**
     * Linear search by button code among mouse entries only; returns null when no such cap exists.
     */
    private KeyCap getMouseKeyCap(int button) {
        for (KeyCap keyCap : keyCaps) {
            if (keyCap.binding.mouse && keyCap.binding.code == button) {
                return keyCap;
            }
        }
        return null;
    }

    /**
     * Paints onto a transparent pixmap: an ellipse outline, a divider line, a vertical seam from
     * MOUSE_SKETCH_BODY_BOTTOM_Y to the divider, and a filled pill. Linear filtering smooths it
     * when drawn at other sizes. The pixmap is freed once uploaded.
     */
    private Texture createMouseSketchTexture() {
        Pixmap pixmap = new Pixmap(MOUSE_SKETCH_TEX_WIDTH, MOUSE_SKETCH_TEX_HEIGHT, Pixmap.Format.RGBA8888);
        pixmap.setColor(new Color(0f, 0f, 0f, 0f));
        pixmap.fill();
        pixmap.setColor(Color.BLACK);

        int outlineThickness = 3;
        drawEllipseOutline(pixmap, MOUSE_SKETCH_CENTER_X, MOUSE_SKETCH_CENTER_Y,
                MOUSE_SKETCH_RADIUS_X, MOUSE_SKETCH_RADIUS_Y, outlineThickness);

        // The divider is trimmed 2 px short of the ellipse on each side, then clamped at 0. At y =
        // 170: (170 - 225) / 135 = -0.407, and 57 * sqrt(1 - 0.166) is about 52.05, giving a half
        // width of about 50.05.
        float dividerHalfWidth = ellipseHalfWidthAtY(MOUSE_SKETCH_CENTER_Y,
                MOUSE_SKETCH_RADIUS_Y, MOUSE_SKETCH_RADIUS_X, MOUSE_SKETCH_DIVIDER_Y) - 2f;
        dividerHalfWidth = Math.max(dividerHalfWidth, 0f);
        drawThickLine(pixmap, MOUSE_SKETCH_CENTER_X - dividerHalfWidth, MOUSE_SKETCH_DIVIDER_Y,
                MOUSE_SKETCH_CENTER_X + dividerHalfWidth, MOUSE_SKETCH_DIVIDER_Y, outlineThickness);
        drawThickLine(pixmap, MOUSE_SKETCH_CENTER_X, MOUSE_SKETCH_BODY_BOTTOM_Y,
                MOUSE_SKETCH_CENTER_X, MOUSE_SKETCH_DIVIDER_Y, outlineThickness);

        drawRoundedPill(pixmap, MOUSE_SKETCH_CENTER_X, 174f, 20f, 48f, 4);

        Texture texture = new Texture(pixmap);
        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        pixmap.dispose();
        return texture;
    }

    /**
     * Fills white pixels inside the ellipse, within the rows between the body-bottom and divider
     * constants, on one side of the centre column. Both comparisons are inclusive, so column 110
     * belongs to both masks. White lets batch.setColor tint the mask to any colour.
     */
    private Texture createMouseButtonMaskTexture(boolean leftButton) {
        Pixmap pixmap = new Pixmap(MOUSE_SKETCH_TEX_WIDTH, MOUSE_SKETCH_TEX_HEIGHT, Pixmap.Format.RGBA8888);
        pixmap.setColor(new Color(0f, 0f, 0f, 0f));
        pixmap.fill();
        pixmap.setColor(Color.WHITE);

        int minY = Math.round(MOUSE_SKETCH_BODY_BOTTOM_Y);
        int maxY = Math.round(MOUSE_SKETCH_DIVIDER_Y);
        int minX = Math.round(MOUSE_SKETCH_CENTER_X - MOUSE_SKETCH_RADIUS_X);
        int maxX = Math.round(MOUSE_SKETCH_CENTER_X + MOUSE_SKETCH_RADIUS_X);
        for (int y = minY; y <= maxY; y++) {
            for (int x = minX; x <= maxX; x++) {
                boolean correctSide = leftButton ? x <= MOUSE_SKETCH_CENTER_X : x >= MOUSE_SKETCH_CENTER_X;
                float normalizedX = (x - MOUSE_SKETCH_CENTER_X) / MOUSE_SKETCH_RADIUS_X;
                float normalizedY = (y - MOUSE_SKETCH_CENTER_Y) / MOUSE_SKETCH_RADIUS_Y;
                // Standard ellipse test: the normalised squared distance must be at most 1.
                boolean insideMouse = (normalizedX * normalizedX + normalizedY * normalizedY) <= 1f;
                if (correctSide && insideMouse) {
                    pixmap.drawPixel(x, y);
                }
            }
        }

        Texture texture = new Texture(pixmap);
        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        pixmap.dispose();
        return texture;
    }

    /**
     * Returns the ellipse's half width at row y, or 0 when y lies outside the ellipse vertically,
     * so callers never take the square root of a negative number.
     */
    private float ellipseHalfWidthAtY(float centerY, float radiusY, float radiusX, float y) {
        float normalized = (y - centerY) / radiusY;
        float inside = 1f - normalized * normalized;
        if (inside <= 0f) {
            return 0f;
        }
        return radiusX * (float)Math.sqrt(inside);
    }

    /**
     * Approximates the ellipse with 90 straight segments of 4 degrees each. The walk starts at
     * angle 0 and ends at 360, so the last segment closes the loop.
     */
    private void drawEllipseOutline(Pixmap pixmap, float centerX, float centerY, float radiusX, float radiusY,
                                    int thickness) {
        float previousX = centerX + radiusX;
        float previousY = centerY;
        for (int degrees = 4; degrees <= 360; degrees += 4) {
            double radians = Math.toRadians(degrees);
            float nextX = centerX + (float)Math.cos(radians) * radiusX;
            float nextY = centerY + (float)Math.sin(radians) * radiusY;
            drawThickLine(pixmap, previousX, previousY, nextX, nextY, thickness);
            previousX = nextX;
            previousY = nextY;
        }
    }

    /**
     * Fills a rectangle shortened by radius at each end, then a circle of that radius at each end.
     * With centre y 174, height 48 and radius 4, the rectangle spans y 154 to 194, and the circles
     * sit at 154 and 194.
     */
    private void drawRoundedPill(Pixmap pixmap, float centerX, float centerY, float width, float height, int radius) {
        pixmap.fillRectangle(Math.round(centerX - width * 0.5f), Math.round(centerY - height * 0.5f + radius),
                Math.round(width), Math.round(height - radius * 2f));
        pixmap.fillCircle(Math.round(centerX), Math.round(centerY - height * 0.5f + radius), radius);
        pixmap.fillCircle(Math.round(centerX), Math.round(centerY + height * 0.5f - radius), radius);
    }

    /**
     * Stamps filled circles along the segment, one per pixel of its longer axis, with at least 1
     * step and radius at least 1. From (0,0) to (10,3) that is 10 steps and 11 circles; thickness
     * 3 gives radius 1.
     */
    private void drawThickLine(Pixmap pixmap, float x1, float y1, float x2, float y2, int thickness) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        int steps = Math.max(1, Math.round(Math.max(Math.abs(dx), Math.abs(dy))));
        int radius = Math.max(1, thickness / 2);
        for (int ii = 0; ii <= steps; ii++) {
            float alpha = (float) ii / steps;
            int x = Math.round(x1 + dx * alpha);
            int y = Math.round(y1 + dy * alpha);
            pixmap.fillCircle(x, y, radius);
        }
    }

    /**
     * Ruled lines are drawn every spacing pixels, leaving one spacing of margin at the top and
     * bottom edges; a reddish vertical margin line is drawn 44 px from the left edge.
     */
    private void drawNotebookLines(Rectangle bounds, float spacing) {
        batch.setColor(PAPER_LINE);
        for (float y = bounds.y + spacing; y < bounds.y + bounds.height - spacing; y += spacing) {
            batch.draw(uiBlank, bounds.x + 16f, y, bounds.width - 32f, 1.5f);
        }
        batch.setColor(new Color(0.78f, 0.26f, 0.23f, 0.65f));
        batch.draw(uiBlank, bounds.x + 44f, bounds.y + 12f, 1.5f, bounds.height - 24f);
        batch.setColor(Color.WHITE);
    }

    /**
     * A translucent white block with an outline at 70% of its alpha, used for the faint background
     * patches.
     */
    private void drawSoftPatch(float x, float y, float width, float height, float alpha) {
        batch.setColor(new Color(1f, 1f, 1f, alpha));
        batch.draw(uiBlank, x, y, width, height);
        batch.setColor(new Color(0.70f, 0.70f, 0.68f, alpha * 0.7f));
        LoadCheckpointMode.drawButtonBounds(new Rectangle(x, y, width, height), 1.5f, batch, uiBlank);
        batch.setColor(Color.WHITE);
    }

    /**
     * Resets both indices to -1 and keeps the first rectangle that contains the pointer. rowBounds
     * and keyCaps do not overlap each other, so both can be set only when the layout makes them
     * overlap.
     */
    private void updateHoverState() {
        float mouseX = inputController.getMouseX();
        float mouseY = inputController.getMouseYBottom(Gdx.graphics.getHeight());
        hoveredIndex = -1;
        for (int ii = 0; ii < rowBounds.size; ii++) {
            if (rowBounds.get(ii).contains(mouseX, mouseY)) {
                hoveredIndex = ii;
                break;
            }
        }
        hoveredKeyIndex = -1;
        for (int ii = 0; ii < keyCaps.size; ii++) {
            if (keyCaps.get(ii).bounds.contains(mouseX, mouseY)) {
                hoveredKeyIndex = ii;
                break;
            }
        }
    }

    /**
     * Returns the first action, in actions order, whose current binding equals the given one, or
     * null when the binding is free; a null current binding never matches.
     */
    private InputController.Action findActionForBinding(InputController.Binding binding) {
        for (InputController.Action action : actions) {
            InputController.Binding candidate = inputController.getBinding(action);
            if (candidate != null && candidate.equals(binding)) {
                return action;
            }
        }
        return null;
    }

    /**
     * Identity search that returns -1 when the action is not in the list.
     */
    private int indexOfAction(InputController.Action action) {
        for (int ii = 0; ii < actions.size; ii++) {
            if (actions.get(ii) == action) {
                return ii;
            }
        }
        return -1;
    }

    /**
     * A null current binding counts as not default, so its card shows changed.
     */
    private boolean isDefaultBinding(InputController.Action action) {
        InputController.Binding current = inputController.getBinding(action);
        InputController.Binding defaultBinding = inputController.getDefaultBinding(action);
        return current != null && current.equals(defaultBinding);
    }

    /**
     * Several actions share a colour group. Actions not listed here, such as AIM_PREVIEW, PAUSE
     * and RESET_GAME, fall back to BOUND_KEY. Each call returns a new Color, so callers may modify
     * the result.
     */
    private Color colorForAction(InputController.Action action) {
        switch (action) {
            case CHANGE_COLOR_RED:
                return new Color(0.96f, 0.40f, 0.34f, 1f);
            case CHANGE_COLOR_BLUE:
            case CAMERA_ZOOM_OUT:
                return new Color(0.36f, 0.70f, 0.96f, 1f);
            case CHANGE_COLOR_GREEN:
            case ABSORB:
                return new Color(0.40f, 0.86f, 0.56f, 1f);
            case SHOOT:
            case DASH:
                return new Color(0.92f, 0.72f, 0.38f, 1f);
            case JUMP:
            case MOVE_LEFT:
            case MOVE_RIGHT:
                return new Color(0.82f, 0.78f, 0.96f, 1f);
            default:
                return BOUND_KEY;
        }
    }

    /**
     * Adds the same amount to each RGB channel, clamped at 1, and keeps alpha; returns a new Color
     * and leaves the input unchanged.
     */
    private Color brighten(Color color, float amount) {
        return new Color(Math.min(color.r + amount, 1f), Math.min(color.g + amount, 1f),
                Math.min(color.b + amount, 1f), color.a);
    }

    /**
     * A switch expression over an enum must be exhaustive to compile, so every Action constant
     * needs a case here.
     */
    private String shortActionName(InputController.Action action) {
        return switch (action) {
            case CHANGE_COLOR_RED -> "Red";
            case CHANGE_COLOR_GREEN -> "Green";
            case CHANGE_COLOR_BLUE -> "Blue";
            case CAMERA_ZOOM_OUT -> "Zoom";
            case ABSORB -> "Absorb";
            case SHOOT -> "Shoot";
            case DASH -> "Dash";
            case JUMP -> "Jump";
            case MOVE_LEFT -> "Left";
            case MOVE_RIGHT -> "Right";
            case AIM_PREVIEW -> "Aim";
            case PAUSE -> "Pause";
            case RESET_GAME -> "Reset";
        };
    }

    private void drawCentered(String text, float centerX, float centerY, Color color, float scale) {
        FontLayoutHelper.drawCenteredText(batch, font, text, centerX, centerY, color, scale);
    }

    /**
     * The font is shared with the other text helpers, so its colour and scale are saved and
     * restored around the draw. The given scale multiplies the current scale instead of replacing
     * it.
     */
    private void drawLeft(String text, float x, float y, Color color, float scale) {
        Color previousColor = font.getColor().cpy();
        float previousScaleX = font.getData().scaleX;
        float previousScaleY = font.getData().scaleY;
        font.setColor(color);
        font.getData().setScale(previousScaleX * scale, previousScaleY * scale);
        font.draw(batch, text, x, y);
        font.getData().setScale(previousScaleX, previousScaleY);
        font.setColor(previousColor);
    }
}
