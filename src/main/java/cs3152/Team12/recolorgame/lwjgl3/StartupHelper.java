package cs3152.Team12.recolorgame.lwjgl3;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

/**
 * Restarts the game in a new JVM where the platform needs one: on macOS, GLFW must run on the
 * first thread, which takes the JVM option -XstartOnFirstThread.
 */
public class StartupHelper {
    private static final String FIRST_THREAD_OPTION = "-XstartOnFirstThread";

    /**
     * Starts the game in a new JVM if this platform needs it.
     *
     * @return true if a new JVM ran the game, so this one must return; false otherwise
     */
    public static boolean startNewJvmIfRequired() {
        if (!System.getProperty("os.name", "").toLowerCase().contains("mac")) {
            return false;
        }
        List<String> jvmArgs = ManagementFactory.getRuntimeMXBean().getInputArguments();
        if (jvmArgs.contains(FIRST_THREAD_OPTION)) {
            return false;
        }
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.add(FIRST_THREAD_OPTION);
        command.addAll(jvmArgs);
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(DesktopLauncher.class.getName());
        try {
            new ProcessBuilder(command).inheritIO().start().waitFor();
            return true;
        } catch (Exception e) {
            System.err.println("Could not start a new JVM: " + e.getMessage());
            return false;
        }
    }
}
