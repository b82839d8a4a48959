/*
 * Displays a MarketingMessage's unzipped html in a WebView inside a dialog without a title. The
 * dialog is sized and positioned from the message, and its lifecycle is reported back to the
 * marketing handler.
 */
package as.leap;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;

/**
 * Shows a campaign's html, and tells MarketingHandler when it is shown (0) and dismissed (2).
 */
public class MarketingDialogFragment extends DialogFragment {

    private MarketingMessage message;

    public static MarketingDialogFragment newInstance(MarketingMessage message) {
        MarketingDialogFragment fragment = new MarketingDialogFragment();
        fragment.message = message;
        fragment.setStyle(STYLE_NO_TITLE, 0);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        webView.loadUrl("file://" + message.getHtmlPath());
        return webView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        // Done in onStart because the dialog's window exists by then; width and height go to
        // Window.setLayout unchanged.
        window.setLayout(message.getWidth(), message.getHeight());
        window.setGravity(message.getLocation());
        // onStart runs each time the fragment starts, so code 0 can be queued more than once for
        // one dialog.
        queue(0);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        queue(2);
    }

    private void queue(int what) {
        MarketingHandler handler = LASMarketing.getHandler();
        // obtainMessage carries the MarketingMessage as obj, so the handler knows which campaign
        // changed state.
        handler.queueMessage(handler.obtainMessage(what, message));
    }
}
