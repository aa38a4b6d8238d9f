package debug.logging;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app's logger: messages go to every planted Tree; with no tree planted they are dropped.
 */
public final class DebugLog {

    private static final List<Tree> FOREST = new CopyOnWriteArrayList<>();

    private DebugLog() {
    }

    /** Logs a message at the given priority, tagged with the calling class. */
    public static void log(int priority, String message) {
        for (Tree tree : FOREST) {
            tree.prepareLog(priority, null, message, null);
        }
    }

    /** A one-off tag for the next message. */
    public static Tree tag(String tag) {
        return new TaggedTree(tag);
    }

    public static void plant(Tree tree) {
        if (tree == null) {
            throw new NullPointerException("tree == null");
        }
        FOREST.add(tree);
    }

    public static void uprootAll() {
        FOREST.clear();
    }

    /** A destination for log messages. */
    public abstract static class Tree {

        private static final Pattern ANONYMOUS_CLASS = Pattern.compile("(\\$\\d+)+$");

        /** Logs an error message. */
        public void e(String message) {
            prepareLog(Log.ERROR, null, message, null);
        }

        void prepareLog(int priority, String tag, String message, Throwable t) {
            if (tag == null) {
                tag = callerTag();
            }
            log(priority, tag, message, t);
        }

        /** Tag from the first stack frame outside this logger. */
        private String callerTag() {
            for (StackTraceElement element : new Throwable().getStackTrace()) {
                String cls = element.getClassName();
                if (!cls.startsWith(DebugLog.class.getName()) && !(this.getClass().getName().equals(cls))) {
                    return createStackElementTag(element);
                }
            }
            return null;
        }

        /** The simple class name of the frame, without anonymous class suffixes. */
        protected String createStackElementTag(StackTraceElement element) {
            String tag = element.getClassName();
            Matcher m = ANONYMOUS_CLASS.matcher(tag);
            if (m.find()) {
                tag = m.replaceAll("");
            }
            return tag.substring(tag.lastIndexOf('.') + 1);
        }

        protected abstract void log(int priority, String tag, String message, Throwable t);
    }

    /** Hands a message with an explicit tag to every planted tree. */
    private static final class TaggedTree extends Tree {
        private final String tag;

        TaggedTree(String tag) {
            this.tag = tag;
        }

        @Override
        void prepareLog(int priority, String ignored, String message, Throwable t) {
            for (Tree tree : FOREST) {
                tree.prepareLog(priority, tag, message, t);
            }
        }

        @Override
        protected void log(int priority, String tag, String message, Throwable t) {
            for (Tree tree : FOREST) {
                tree.log(priority, tag, message, t);
            }
        }
    }
}
