package cs3152.Team12.recolorgame.graphics;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.JsonValue;

import cs3152.Team12.recolorgame.systems.SettingsEventManager;

/**
 * Holds the active colour-blind mode for the whole game.
 * <p>
 * Values are {@code int} constants (not an enum). The live value is {@link #getMode()} after
 * {@link #init()} subscribes to {@link SettingsEventManager#subscribeToAll}.
 * <p>
 * Must call {@link #init()} once at startup before relying on {@link #isEnabled()} or
 * {@link #getMode()}.
 */
public final class ColorblindSettings {

    /** No filtering; original colours. */
    public static final int MODE_OFF = 0;

    /** Protanopia-oriented simulation + correction. */
    public static final int MODE_PROTANOPIA = 1;

    /** Deuteranopia-oriented simulation + correction. */
    public static final int MODE_DEUTERANOPIA = 2;

    /** Tritanopia-oriented simulation + correction. */
    public static final int MODE_TRITANOPIA = 3;

    /** Highest valid mode id (inclusive), used to clamp settings JSON. */
    public static final int MODE_MAX = MODE_TRITANOPIA;

    /**
     * volatile makes a write from the settings callback visible to render-thread readers.
     */
    private static volatile int mode = MODE_OFF;
    private static SettingsEventManager.Subscription subscription;

    private ColorblindSettings() {
    }

    /**
     * Wires listeners to SettingsEventManager.
     */
    public static void init() {
        // Repeated init() drops the old subscription, so applyFrom is never registered twice.
        if (subscription != null) {
            subscription.unsubscribe();
        }
        subscription = SettingsEventManager.subscribeToAll(ColorblindSettings::applyFrom, true);
    }

    /** Applies {@code accessibility.colorBlindMode} from a full settings tree. */
    private static void applyFrom(JsonValue root) {
        // A missing tree or key resets to off rather than keeping the previous mode.
        if (root == null) {
            mode = MODE_OFF;
            return;
        }
        JsonValue section = root.get("accessibility");
        if (section == null || !section.has("colorBlindMode")) {
            mode = MODE_OFF;
            return;
        }
        // Out-of-range values are clamped, not rejected: 7 becomes MODE_TRITANOPIA and -1 becomes
        // MODE_OFF.
        mode = MathUtils.clamp(section.getInt("colorBlindMode"), MODE_OFF, MODE_MAX);
    }

    /** @return one of {@link #MODE_OFF} .. {@link #MODE_MAX}. */
    public static int getMode() {
        return mode;
    }

    /**
     * Whether any colour-blind correction should run.
     *
     * @return {@code true} when {@link #getMode()} is not {@link #MODE_OFF}
     */
    public static boolean isEnabled() {
        return mode != MODE_OFF;
    }
}
