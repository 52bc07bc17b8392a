package cs3152.Team12.recolorgame.systems;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonValue;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.function.Consumer;

/**
 * Global event manager that notifies listeners when constants change.
 *
 * Subscribing is a statement-level call, the manager owns the listener list, and
 * settings changes notify only the channels affected by the change.
 */
public final class SettingsEventManager {
    /**
     * Listeners are held only weakly. A caller that keeps neither the listener nor its
     * Subscription can have it collected and silently dropped.
     */
    private static final Array<WeakReference<Consumer<JsonValue>>> globalListeners = new Array<>();
    private static final Array<SectionListener> sectionListeners = new Array<>();
    /**
     * Null until initialize is called. Setters then return false, and notifications pass null.
     */
    private static JsonValue constants;

    /**
     * Static-only class, never instantiated.
     */
    private SettingsEventManager() {}

    /**
     * Registers the root constants object.
     */
    public static JsonValue initialize(JsonValue constantsRoot) {
        constants = constantsRoot;
        return constants;
    }

    public static JsonValue getConstants() {
        return constants;
    }

    /**
     * Subscribes a listener that wants the whole constants tree.
     */
    public static Subscription subscribeToAll(Consumer<JsonValue> listener, boolean fireImmediately) {
        cleanDeadListeners();
        WeakReference<Consumer<JsonValue>> ref = new WeakReference<>(listener);
        globalListeners.add(ref);
        if (fireImmediately && constants != null) {
            listener.accept(constants);
        }

        // The returned lambda captures the listener strongly, so holding the Subscription keeps
        // the listener alive.
        return () -> removeGlobalListener(listener);
    }

    /**
     * Subscribes a listener tied to one top-level constants section, like "camera".
     */
    public static Subscription subscribeToSection(String section, Consumer<JsonValue> listener, boolean fireImmediately) {
        cleanDeadListeners();
        SectionListener ref = new SectionListener(section, new WeakReference<>(listener));
        sectionListeners.add(ref);
        // Unlike subscribeToAll, this fires even when constants are null, passing null.
        if (fireImmediately) {
            listener.accept(getSection(section));
        }

        return () -> removeSectionListener(section, listener);
    }

    /**
     * Updates a numeric setting using a dot path like "player.walkForce".
     */
    public static boolean setFloat(String path, float value) {
        return setFloat(path, value, true);
    }

    /**
     * Updates a numeric setting using a dot path like "player.walkForce".
     */
    public static boolean setFloat(String path, float value, boolean notify) {
        // Only existing nodes are updated. An unknown path returns false and creates nothing.
        JsonValue target = getNode(path);
        if (target == null) {
            return false;
        }

        // Stores the float widened to double, with its string form, for example "1.5", as the
        // node's text.
        target.set(value, Float.toString(value));
        if (notify) {
            notifyPath(path);
        }
        return true;
    }

    /**
     * Updates an integer setting using a dot path like "sandbox.baseAmmo".
     */
    public static boolean setInt(String path, int value) {
        return setInt(path, value, true);
    }

    /**
     * Updates an integer setting using a dot path like "sandbox.baseAmmo".
     */
    public static boolean setInt(String path, int value, boolean notify) {
        JsonValue target = getNode(path);
        if (target == null) {
            return false;
        }

        target.set(value, Integer.toString(value));
        if (notify) {
            notifyPath(path);
        }
        return true;
    }

    /**
     * Manual broadcast for cases where callers mutate constants in memory.
     */
    public static void fireSettingsChanged() {
        cleanDeadListeners();
        notifyGlobal();
        for (SectionListener ref : new Array<>(sectionListeners)) {
            Consumer<JsonValue> listener = ref.listener.get();
            if (listener != null) {
                listener.accept(getSection(ref.section));
            }
        }
    }

    /**
     * Sends a change to listeners matching one edited path.
     *
     * A path like "camera.lookAheadFactor" wakes all people listening to the
     * entire tree and only the people listening to "camera".
     */
    private static void notifyPath(String path) {
        cleanDeadListeners();
        notifyGlobal();
        String section = getSectionName(path);
        for (SectionListener ref : new Array<>(sectionListeners)) {
            // Section names must match exactly, and a listener on the whole tree ("") hears every
            // path. A path without a dot is treated as its own section.
            if (!ref.section.isEmpty() && !ref.section.equals(section)) {
                continue;
            }

            Consumer<JsonValue> listener = ref.listener.get();
            if (listener != null) {
                listener.accept(getSection(ref.section));
            }
        }
    }

    /**
     * The listener lists are copied before each broadcast, so a listener may subscribe or
     * unsubscribe while it is being notified.
     */
    private static void notifyGlobal() {
        for (WeakReference<Consumer<JsonValue>> ref : new Array<>(globalListeners)) {
            Consumer<JsonValue> listener = ref.get();
            if (listener != null) {
                listener.accept(constants);
            }
        }
    }

    /**
     * Returns an existing top-level section, or the root tree when no section is named.
     */
    private static JsonValue getSection(String section) {
        // A null or empty section means the whole tree.
        if (constants == null || section == null || section.isEmpty()) {
            return constants;
        }
        return constants.get(section);
    }

    /**
     * Turns "camera.lookAheadFactor" into "camera".
     */
    private static String getSectionName(String path) {
        if (path == null) {
            return "";
        }
        int split = path.indexOf('.');
        return split < 0 ? path : path.substring(0, split);
    }

    /**
     * Walks a dot path into the constants tree.
     */
    private static JsonValue getNode(String path) {
        if (constants == null || path == null || path.isEmpty()) {
            return null;
        }

        String[] keys = path.split("\\.");
        JsonValue node = constants;
        for (String key : keys) {
            node = node.get(key);
            if (node == null) {
                return null;
            }
        }
        return node;
    }

    private static void removeGlobalListener(Consumer<JsonValue> listener) {
        for (Iterator<WeakReference<Consumer<JsonValue>>> iter = globalListeners.iterator(); iter.hasNext();) {
            Consumer<JsonValue> current = iter.next().get();
            // Matching is by identity, and dead entries are pruned along the way.
            if (current == null || current == listener) {
                iter.remove();
            }
        }
    }

    private static void removeSectionListener(String section, Consumer<JsonValue> listener) {
        // Stored sections are normalized to "" when null
        String key = section == null ? "" : section;
        for (Iterator<SectionListener> iter = sectionListeners.iterator(); iter.hasNext();) {
            SectionListener current = iter.next();
            Consumer<JsonValue> consumer = current.listener.get();
            // && binds tighter than ||, so dead entries are removed for any section.
            if (consumer == null || current.section.equals(key) && consumer == listener) {
                iter.remove();
            }
        }
    }

    /**
     * Runs before every subscribe and broadcast so collected listeners never accumulate.
     */
    private static void cleanDeadListeners() {
        for (Iterator<WeakReference<Consumer<JsonValue>>> iter = globalListeners.iterator(); iter.hasNext();) {
            if (iter.next().get() == null) {
                iter.remove();
            }
        }
        for (Iterator<SectionListener> iter = sectionListeners.iterator(); iter.hasNext();) {
            if (iter.next().listener.get() == null) {
                iter.remove();
            }
        }
    }

    @FunctionalInterface
    public interface Subscription {
        void unsubscribe();
    }

    private record SectionListener(String section, WeakReference<Consumer<JsonValue>> listener) {
        private SectionListener(String section, WeakReference<Consumer<JsonValue>> listener) {
            // Null sections are stored as "", which removeSectionListener relies on when matching.
            this.section = section == null ? "" : section;
            this.listener = listener;
        }
    }
}
