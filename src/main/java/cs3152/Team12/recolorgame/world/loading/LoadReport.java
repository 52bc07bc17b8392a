/*
 * Collects warnings and errors raised while a level loads, in the order they were added. Loaders
 * call warn, error or add as they go, then ask hasErrors or toMultilineString at the end.
 */
package cs3152.Team12.recolorgame.world.loading;

import java.util.ArrayList;
import java.util.List;

/**
 * Report of level loading problems.
 */
public final class LoadReport {

    public enum Severity {
        WARNING,
        ERROR
    }

    public record Entry(Severity severity, String message) {
    }

    private final List<Entry> entries = new ArrayList<>();

    public void warn(String message) {
        add(Severity.WARNING, message);
    }

    public void error(String message) {
        add(Severity.ERROR, message);
    }

    /**
     * Null severity, null message and blank message are all dropped silently, so callers can pass
     * optional text without checking it first.
     */
    public void add(Severity severity, String message) {
        if (severity == null || message == null || message.isBlank()) {
            return;
        }
        entries.add(new Entry(severity, message));
    }

    public boolean hasErrors() {
        return entries.stream().anyMatch(e -> e.severity == Severity.ERROR);
    }

    /**
     * Gives one line per entry, such as "[ERROR] bad gid", joined by newlines with no trailing
     * newline. An empty report gives "".
     */
    public String toMultilineString() {
        StringBuilder sb = new StringBuilder();
        for (Entry entry : entries) {
            if (!sb.isEmpty()) {
                sb.append('\n');
            }
            sb.append('[').append(entry.severity).append("] ").append(entry.message);
        }
        return sb.toString();
    }
}
