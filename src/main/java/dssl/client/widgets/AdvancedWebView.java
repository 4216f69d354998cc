package dssl.client.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * A WebView with one listener for what happens to its pages. Page start, finish and errors are
 * passed on by the owner's WebViewClient; downloads the page asks for go to the listener from
 * here. The activity is the one the page is shown in.
 */
public class AdvancedWebView extends WebView {

    public interface Listener {
        void onPageStarted(String url, Bitmap favicon);
        void onPageFinished(String url);
        void onPageError(int errorCode, String description, String failingUrl);
        void onDownloadRequested(String url, String userAgent, String contentDisposition, String mimeType, long contentLength);
        void onExternalPageRequest(String url);
    }


    public AdvancedWebView(Context context) {
        super(context);
    }

    public AdvancedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(Activity activity, Listener listener) {
        setDownloadListener(listener == null ? null :
                (url, userAgent, contentDisposition, mimeType, contentLength) ->
                        listener.onDownloadRequested(url, userAgent, contentDisposition, mimeType, contentLength));
    }
}
