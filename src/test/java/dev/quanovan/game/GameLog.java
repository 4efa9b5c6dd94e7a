/*
 * Acts as the SLF4J service provider, handing out Recorder loggers that format each call into one
 * line and append it to a single static queue. Tests read that queue through static helpers: mark
 * takes the current count, and since returns only what was added after it, so a test can look at
 * the lines its own actions caused. Info, warn and error calls are recorded, while trace and debug
 * are disabled.
 */
package dev.quanovan.game;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.ILoggerFactory;
import org.slf4j.IMarkerFactory;
import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.event.Level;
import org.slf4j.helpers.BasicMarkerFactory;
import org.slf4j.helpers.LegacyAbstractLogger;
import org.slf4j.helpers.MessageFormatter;
import org.slf4j.helpers.NOPMDCAdapter;
import org.slf4j.spi.MDCAdapter;
import org.slf4j.spi.SLF4JServiceProvider;

/** The tests' log: every line the game and the mod log, kept in memory to be asserted on. */
public final class GameLog implements SLF4JServiceProvider {
    /**
     * Static, so lines from every logger and thread, the server thread included, land in one
     * queue; the concurrent queue lets threads add while a test reads.
     */
    private static final ConcurrentLinkedQueue<String> LINES = new ConcurrentLinkedQueue<>();

    private final IMarkerFactory markers = new BasicMarkerFactory();
    private final MDCAdapter mdc = new NOPMDCAdapter();
    private final ILoggerFactory loggers = name -> new Recorder(name);

    /** Every line so far, as {@code LEVEL logger: message}. */
    public static List<String> lines() {
        // A copy, so indexes taken from it stay fixed while other threads keep adding.
        return List.copyOf(LINES);
    }

    /** The lines that contain {@code text}. */
    public static List<String> containing(String text) {
        return lines().stream().filter(line -> line.contains(text)).toList();
    }

    public static boolean has(String text) {
        // Streams the live queue directly, without the copy lines makes.
        return LINES.stream().anyMatch(line -> line.contains(text));
    }

    /** A mark in the log: the lines logged so far. */
    public static int mark() {
        // Lines are only ever appended, so this count is a valid start index into any later copy.
        return LINES.size();
    }

    /** The lines logged since {@code mark}. */
    public static List<String> since(int mark) {
        List<String> lines = lines();
        // Math.min keeps subList within bounds, giving an empty list when the mark is not below
        // the size.
        return lines.subList(Math.min(mark, lines.size()), lines.size());
    }

    /** The lines logged since {@code mark} that contain {@code text}. */
    public static List<String> since(int mark, String text) {
        return since(mark).stream().filter(line -> line.contains(text)).toList();
    }

    @Override
    public ILoggerFactory getLoggerFactory() {
        return loggers;
    }

    @Override
    public IMarkerFactory getMarkerFactory() {
        return markers;
    }

    @Override
    public MDCAdapter getMDCAdapter() {
        return mdc;
    }

    @Override
    public String getRequestedApiVersion() {
        // The SLF4J API version this provider declares.
        return "2.0.99";
    }

    @Override
    public void initialize() {
    }

    /**
     * LegacyAbstractLogger checks the matching is*Enabled method and then routes every level call
     * to handleNormalizedLoggingCall.
     */
    private static final class Recorder extends LegacyAbstractLogger {
        Recorder(String name) {
            this.name = name;
        }

        @Override
        protected String getFullyQualifiedCallerName() {
            // No caller name is needed because the recorded lines carry no source location.
            return null;
        }

        @Override
        protected void handleNormalizedLoggingCall(Level level, Marker marker, String pattern, Object[] arguments,
                Throwable throwable) {
            // For example, logger a at INFO with pattern "x {}" and argument 5 records "INFO a: x
            // 5"; a throwable is appended after " | ".
            String line = level + " " + name + ": " + MessageFormatter.basicArrayFormat(pattern, arguments)
                    + (throwable == null ? "" : " | " + throwable);
            LINES.add(line);
            // With -DgameLog.print=true, each line is also printed to standard out, prefixed with
            // a millisecond count from nanoTime.
            if (Boolean.getBoolean("gameLog.print")) {
                System.out.println(System.nanoTime() / 1_000_000 + " " + line);
            }
        }

        @Override
        public boolean isTraceEnabled() {
            // Trace and debug are off, so those calls never reach the queue.
            return false;
        }

        @Override
        public boolean isDebugEnabled() {
            return false;
        }

        @Override
        public boolean isInfoEnabled() {
            return true;
        }

        @Override
        public boolean isWarnEnabled() {
            return true;
        }

        @Override
        public boolean isErrorEnabled() {
            return true;
        }
    }
}
