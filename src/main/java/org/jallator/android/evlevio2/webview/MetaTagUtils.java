/*
 * Reads meta tag content from the page shown in a WebView through a JavaScript bridge.
 * injectScript must first run on the loaded page to define getHWSContent. fetchMetaContent then
 * queues a Handler and evaluates a call whose result the page passes back to
 * JavaScriptInterface.get, which delivers it to the oldest queued Handler. Replies are matched to
 * requests purely by their order.
 */
package org.jallator.android.evlevio2.webview;

import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import app.io.StreamUtils;

public class MetaTagUtils {
    final private WebView webView;

    /**
     * First-in, first-out queue of callers awaiting a reply. It is locked on itself because bridge
     * calls arrive on a WebView thread, not the UI thread.
     */
    final private List<Handler> pendingHandlers = new ArrayList<>();

    public MetaTagUtils(WebView webView) {
        this.webView = webView;
        if(!webView.getSettings().getJavaScriptEnabled()) {
            throw new RuntimeException("Javascript must be activated");
        }
        webView.addJavascriptInterface(new JavaScriptInterface(), "HWS_INJECT");
    }

    public class JavaScriptInterface {
        @JavascriptInterface
        public void get(String content) {
            synchronized(pendingHandlers) {
                // Taking index 0 pairs this reply with the earliest outstanding request.
                Handler waitingHandler = pendingHandlers.get(0);
                pendingHandlers.remove(0);
                // sendMessage runs the callback on the Handler's own looper thread.
                waitingHandler.sendMessage(MetaValueCallback.createMessage(content));
            }
        }
    }

    public static abstract class MetaValueCallback implements Handler.Callback {
        public static Message createMessage(String content) {
            Message message = new Message();
            message.obj = content;
            return message;
        }

        @Override
        public final boolean handleMessage(Message message) {
            String content = (String)message.obj;
            onMetaContent(content);
            // Returning true marks the message as handled.
            return true;
        }

        public abstract void onMetaContent(String content);
    }

    public void fetchMetaContent(String name, Handler callback) {
        synchronized(pendingHandlers) {
            // The Handler is queued before loadUrl and under the lock, so the reply cannot be
            // processed before its Handler is in the list.
            pendingHandlers.add(callback);
            // For the name "description" this evaluates
            // javascript:HWS_INJECT.get(getHWSContent('description')).
            webView.loadUrl("javascript:HWS_INJECT.get(getHWSContent('" + name + "'))");
        }
    }

    public void injectScript() {
        String javaScript = "var script = document.createElement('script');" +
                "script.type = 'text/javascript';" +
                "script.text = \"$JS$\";" +
                "document.getElementsByTagName('head')[0].appendChild(script);";

        // Matches names case-insensitively and returns '' when no meta tag matches. It uses only
        // single quotes, so it fits inside the double-quoted script.text string.
        String innerScript =
                "function getHWSContent(name) {" +
                "    var metas = document.getElementsByTagName('meta')," +
                "        meta, nameValue, contentValue;" +

                "    if (metas) {" +
                "        for (i = 0; i < metas.length; i++) {" +
                "            meta = metas[i];" +
                "            nameValue = meta.getAttribute('name');" +
                "            contentValue = meta.getAttribute('content');" +

                "            if (nameValue && nameValue.toUpperCase() === name.toUpperCase()) {" +
                "                return contentValue;" +
                "            }" +
                "        }" +
                "    }" +
                "    return '';" +
                "}";

        javaScript = javaScript.replace("$JS$", innerScript);

        // The script is appended to the page's first head element, so the page needs one.
        webView.loadUrl("javascript:" + javaScript);
    }

    public static JSONArray decodeJsonArray(String base64Json) throws JSONException {
        // The Base64 text is decoded to bytes, read as UTF-8 and parsed; text that is not a JSON
        // array throws JSONException.
        return new JSONArray(StreamUtils.decodeBytes(Base64.decode(base64Json, Base64.DEFAULT), "UTF-8"));
    }

}
