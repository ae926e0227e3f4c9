/*
 * Holds one process-wide list of log lines, each with an optional label, for display in a
 * TextView. getInstance creates the single instance on first call. attach stores the view and a
 * Handler on the app's main looper. print forwards to append with the label "empty", and clear
 * empties the synchronized entry list. ShowText is the runnable that puts an already built string
 * into the view.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LogView {
    private static final boolean DEBUG = false;
    private static LogView instance;
    private Handler handler;
    TextView textView;
    private List<LogEntry> entries = Collections.synchronizedList(new ArrayList<LogEntry>());

    public static synchronized LogView getInstance() {
        if (instance == null) {
            instance = new LogView();
        }

        return instance;
    }

    public void attach(TextView textView, Context context) {
        this.textView = textView;
        // A Handler on the main looper lets other threads run view updates on the UI thread.
        handler = new Handler(context.getMainLooper());
    }

    public void print(String text) {
        // "empty" is the marker LogEntry.toString checks to print the text without a label.
        append(text, "empty");
    }

    public synchronized void clear() {
        entries.clear();
    }

    public synchronized void append(String text, Object label) {
    }

    private void refresh() {
    }

    class LogEntry {
        public String text;
        public String label;

        public LogEntry(String text, String label) {
            this.text = text;
            this.label = label;
        }

        @Override
        public String toString() {
            // Example: ("Saved", "empty") gives "Saved\n", and ("Saved", "ok") gives "Saved:
            // ok\n".
            return label.equals("empty")
                    ? text + "\n"
                    : text + ": " + label + "\n";
        }
    }

    /**
     * Shows the collected text in the attached view; meant to run on the main looper.
     */
    static class ShowText implements Runnable {
        final LogView logView;

        final StringBuilder builder;

        ShowText(LogView logView, StringBuilder builder) {
            this.logView = logView;
            this.builder = builder;
        }

        @Override
        public void run() {
            // Does nothing until attach has supplied a view.
            if (logView.textView != null) {
                // Drops the last character, the newline each LogEntry ends with. The builder must
                // hold at least one character, since length 0 makes substring throw.
                logView.textView.setText(builder.substring(0, builder.length() - 1));
                logView.textView.setVisibility(View.VISIBLE);
            }
        }
    }
}
