/*
 * Wraps the server's log string in an HTML page with a fixed stylesheet, loads it into a WebView
 * and shows that view in an alert dialog titled with the server's name and closed by an OK button.
 */
package dssl.client.dialogs;

import android.content.Context;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import dssl.client.R;
import dssl.client.restful.Server;

/**
 * Shows the connection log a server keeps (Server.lastConnectionLog, HTML paragraphs whose spans
 * are classed by kind of message) in a dialog, each kind in its own colour.
 */
public class DebugConnectionLog {

    /**
     * Inline CSS: a monospace body and one colour per class that the log's spans may carry; spans
     * of any other class keep the default colour.
     */
    private static final String STYLE = "<style>body{font-family:monospace;font-size:12px;}"
            + "p{margin:2px 0;}"
            + ".mainTimestampTextColor{color:#808080;}"
            + ".mainDebugTextColor{color:#6060c0;}"
            + ".mainSuccessTextColor{color:#2e9e3e;}"
            + ".mainErrorTextColor{color:#d03030;}"
            + ".mainInfoTextColor{color:#2a6fb0;}</style>";

    private final Context context;
    private final Server server;

    public DebugConnectionLog(Context context, Server server) {
        this.context = context;
        this.server = server;
    }

    public void show() {
        // A null log becomes empty, so the body is blank rather than the text null that string
        // concatenation would insert.
        String log = server.lastConnectionLog != null ? server.lastConnectionLog : "";
        WebView view = new WebView(context);
        // The log goes in as markup, not escaped, so its paragraphs and span classes take effect.
        view.loadDataWithBaseURL(null, "<html><head>" + STYLE + "</head><body>" + log + "</body></html>",
                "text/html", "UTF-8", null);
        new AlertDialog.Builder(context)
                .setTitle(server.getName())
                .setView(view)
                .setPositiveButton(R.string.ok, null)
                .show();
    }
}
