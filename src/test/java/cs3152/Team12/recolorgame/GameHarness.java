package cs3152.Team12.recolorgame;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.backends.lwjgl3.DefaultLwjgl3Input;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Graphics;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Input;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Window;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;

import cs3152.Team12.recolorgame.actors.characters.Player;
import cs3152.Team12.recolorgame.core.GameMode;
import cs3152.Team12.recolorgame.systems.CameraController;
import cs3152.Team12.recolorgame.world.Level;
import cs3152.Team12.recolorgame.core.RecolorRoot;
import cs3152.Team12.recolorgame.navigation.MainMenuMode;

import edu.cornell.gdiac.backend.GDXApp;
import edu.cornell.gdiac.backend.GDXAppSettings;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Runs the game as the launcher does, in a real window, once for all tests; the tests press
 * keys and buttons and move the mouse through the window's input.
 */
public final class GameHarness {
    private static GameHarness instance;

    /** Frames a second of game time; each frame is handed exactly 1 / FPS seconds. */
    private static final int FPS = 60;

    /**
     * The game's root, whose every frame lasts 1 / FPS seconds, so that play under test goes as
     * it does at full speed however slowly this machine draws.
     */
    public final RecolorRoot root = new RecolorRoot() {
        @Override
        public void render() {
            try {
                FRAME_DELTA.setFloat(Gdx.graphics, 1f / FPS);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            super.render();
        }
    };
    /** The backend's delta of the frame, which each frame is set to 1 / FPS */
    private static final Field FRAME_DELTA = accessible(Lwjgl3Graphics.class, "deltaTime");
    private final Set<Integer> keys = new HashSet<>();
    private final Set<Integer> buttons = new HashSet<>();
    /** Keys and buttons pressed since the frame began, seen as just pressed in the next frame */
    private Set<Integer> newKeys = new HashSet<>();
    private Set<Integer> newButtons = new HashSet<>();
    private Set<Integer> justKeys = new HashSet<>();
    private Set<Integer> justButtons = new HashSet<>();
    private int mouseX = 10;
    private Thread thread;
    private int mouseY = 10;

    /** The game, started and showing the main menu. */
    public static synchronized GameHarness get() {
        if (instance == null) {
            instance = new GameHarness();
            instance.start();
        }
        return instance;
    }

    private void start() {
        GDXAppSettings settings = new GDXAppSettings();
        settings.title = "Re:Color";
        settings.width = 960;
        settings.height = 540;
        settings.resizable = false;
        settings.iconList = "icons.txt";
        settings.foregroundFPS = FPS;
        thread = new Thread(() -> new GDXApp(root, settings) {
            @Override
            public Lwjgl3Input createInput(Lwjgl3Window window) {
                return new TestInput(window);
            }
        }, "game");
        thread.setDaemon(true);
        thread.start();
        waitUntil(() -> root.getScreen() instanceof MainMenuMode, 60);
    }

    /** Input that reports what the test holds down instead of the real devices. */
    private final class TestInput extends DefaultLwjgl3Input {
        TestInput(Lwjgl3Window window) {
            super(window);
        }

        @Override
        public boolean isKeyPressed(int key) {
            synchronized (GameHarness.this) {
                return key == Input.Keys.ANY_KEY ? !keys.isEmpty() : keys.contains(key);
            }
        }

        @Override
        public boolean isKeyJustPressed(int key) {
            synchronized (GameHarness.this) {
                return key == Input.Keys.ANY_KEY ? !justKeys.isEmpty() : justKeys.contains(key);
            }
        }

        @Override
        public boolean isButtonPressed(int button) {
            synchronized (GameHarness.this) {
                return buttons.contains(button);
            }
        }

        @Override
        public boolean isButtonJustPressed(int button) {
            synchronized (GameHarness.this) {
                return justButtons.contains(button);
            }
        }

        @Override
        public boolean isTouched() {
            synchronized (GameHarness.this) {
                return !buttons.isEmpty();
            }
        }

        @Override
        public int getX() {
            synchronized (GameHarness.this) {
                return mouseX;
            }
        }

        @Override
        public int getY() {
            synchronized (GameHarness.this) {
                return mouseY;
            }
        }

        @Override
        public void prepareNext() {
            super.prepareNext();
            synchronized (GameHarness.this) {
                justKeys = newKeys;
                justButtons = newButtons;
                newKeys = new HashSet<>();
                newButtons = new HashSet<>();
            }
        }
    }

    // ---- Running on the game's thread ----

    /** Runs the call on the render thread and returns its result. */
    public <T> T call(Callable<T> call) {
        if (Thread.currentThread() == thread) {
            try {
                return call.call();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        CompletableFuture<T> result = new CompletableFuture<>();
        Gdx.app.postRunnable(() -> {
            try {
                result.complete(call.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        try {
            return result.get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public void run(Runnable action) {
        call(() -> {
            action.run();
            return null;
        });
    }

    /** Waits for the given number of frames to be rendered. */
    public void frames(int count) {
        for (int i = 0; i < count; i++) {
            run(() -> { });
        }
    }

    /**
     * Waits, a frame at a time, until the condition holds on the render thread, for at most the
     * given seconds of game time.
     */
    public void waitUntil(BooleanSupplier condition, float seconds) {
        long end = System.nanoTime() + (long) (seconds * 1e9);
        while (Gdx.app == null && System.nanoTime() < end) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        for (int frame = 0; frame < seconds * FPS; frame++) {
            if (call(condition::getAsBoolean)) {
                return;
            }
        }
        throw new AssertionError("condition not met in " + seconds + " s");
    }

    /** Waits for the game's loop to end, after a quit. */
    public void awaitExit(float seconds) throws InterruptedException {
        thread.join((long) (seconds * 1000));
        if (thread.isAlive()) {
            throw new AssertionError("the game did not close");
        }
    }

    public Screen screen() {
        return call(root::getScreen);
    }

    public GameMode game() {
        return (GameMode) screen();
    }

    public Level level() {
        return call(() -> ((GameMode) root.getScreen()).getCurrentLevel());
    }

    public Player player() {
        return call(() -> ((GameMode) root.getScreen()).getCurrentLevel().getPlayer());
    }

    public Vector2 playerPosition() {
        return call(() -> new Vector2(player().getObstacle().getPosition()));
    }

    /** Puts the player at (x, y), at rest: the setting of a test, not a move of the game. */
    public void placePlayer(float x, float y) {
        run(() -> {
            player().getObstacle().getBody().setTransform(x, y, 0);
            player().getObstacle().getBody().setLinearVelocity(0, 0);
        });
    }

    private static Field accessible(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }

    /** A private field of the object, read on the render thread for a test's bookkeeping. */
    @SuppressWarnings("unchecked")
    public <T> T field(Object owner, String name) {
        return call(() -> (T) accessible(owner.getClass(), name).get(owner));
    }

    /** Sets a private field of the object on the render thread, such as a part a test hands in. */
    public void setField(Object owner, String name, Object value) {
        call(() -> {
            accessible(owner.getClass(), name).set(owner, value);
            return null;
        });
    }

    /** A private field of the game screen. */
    public <T> T gameField(String name) {
        return field(screen(), name);
    }

    /** The paint of all three colours that the player carries. */
    public int totalPaint() {
        return call(() -> player().getTotalHealth());
    }

    /** Clicks where the game's camera shows the world point, which shoots there during play. */
    public void shootAt(float worldX, float worldY) {
        int[] target = screenOf(worldX, worldY);
        click(target[0], target[1]);
    }

    /** The window pixel, y down from the top, where the game's camera shows the world point. */
    public int[] screenOf(float worldX, float worldY) {
        CameraController camera = gameField("cameraController");
        Vector2 scale = gameField("scale");
        return call(() -> {
            Vector3 point = camera.getCamera().project(new Vector3(worldX * scale.x, worldY * scale.y, 0));
            return new int[] {Math.round(point.x), Math.round(Gdx.graphics.getHeight() - point.y)};
        });
    }

    /**
     * The pixels of the last frame drawn in the window's rectangle (x, y, width, height), y down
     * from the top, as RGBA8888 values row by row.
     */
    public int[] pixels(int x, int y, int width, int height) {
        return call(() -> {
            com.badlogic.gdx.graphics.Pixmap frame = com.badlogic.gdx.graphics.Pixmap.createFromFrameBuffer(
                    0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
            int[] values = new int[width * height];
            for (int row = 0; row < height; row++) {
                for (int column = 0; column < width; column++) {
                    // The frame buffer's rows run from the bottom up.
                    values[row * width + column] = frame.getPixel(x + column, frame.getHeight() - 1 - (y + row));
                }
            }
            frame.dispose();
            return values;
        });
    }

    // ---- Input ----

    public synchronized void press(int key) {
        keys.add(key);
        newKeys.add(key);
    }

    public synchronized void release(int key) {
        keys.remove(key);
    }

    /** Presses the key for a few frames, then lets go. */
    public void tap(int key) {
        press(key);
        frames(3);
        release(key);
        frames(2);
    }

    /** Moves the mouse to (x, y) in window pixels, y down from the top. */
    public synchronized void mouse(int x, int y) {
        mouseX = x;
        mouseY = y;
    }

    public synchronized void pressButton(int button) {
        buttons.add(button);
        newButtons.add(button);
    }

    public synchronized void releaseButton(int button) {
        buttons.remove(button);
    }

    /** Moves the mouse to (x, y) of a 1920 x 1080 layout, scaled to the window. */
    public void mouseUi(int x, int y) {
        float scale = call(() -> Gdx.graphics.getWidth() / 1920f);
        mouse(Math.round(x * scale), Math.round(y * scale));
    }

    /** Clicks at (x, y) of a 1920 x 1080 layout, scaled to the window, y down from the top. */
    public void clickUi(int x, int y) {
        float scale = call(() -> Gdx.graphics.getWidth() / 1920f);
        click(Math.round(x * scale), Math.round(y * scale));
    }

    /** Clicks the left button at (x, y), y down from the top. */
    public void click(int x, int y) {
        mouse(x, y);
        frames(3);
        pressButton(Input.Buttons.LEFT);
        frames(3);
        releaseButton(Input.Buttons.LEFT);
        frames(3);
    }
}
