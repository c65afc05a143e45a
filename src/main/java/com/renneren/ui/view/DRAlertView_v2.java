/*
 * Shows an Alert_v2 as an overlay: header, body and footer texts, an optional image loaded into a
 * WebView, and optional spoken text. The constructor fills the texts and either hides the image
 * area or starts the image load. viewDidLoad starts text-to-speech and viewDidUnload stops it, so
 * the speech engine lives only while the view is shown. Closing goes through onBackPressed, which
 * animates the view out and hides the parent once it has no children left.
 */
package com.renneren.ui.view;

import android.graphics.Color;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renneren.R;
import com.renneren.entity.Alert_v2;
import com.renneren.ui.DRActivity;
import com.renneren.ui.UIManager;

import java.net.URL;
import java.util.Locale;

public class DRAlertView_v2 extends DRView {
    private WebView webView;
    private ProgressBar progressBar;
    private Alert_v2 alert;
    private TextToSpeech tts;
    private DRView drView;

    public DRAlertView_v2(DRActivity drActivity, ViewGroup parentView, DRView drView, Alert_v2 alert) {
        super(drActivity, parentView, R.layout.view_alert);

        this.drView = drView;
        this.alert = alert;
        ((TextView)view.findViewById(R.id.header_text_view)).setText(alert.getHeaderText());
        ((TextView)view.findViewById(R.id.body_text_view)).setText(alert.getBodyText());
        ((TextView)view.findViewById(R.id.footer_text_view)).setText(alert.getFooterText());

        progressBar = (ProgressBar)view.findViewById(R.id.progress_bar);

        // With no image URL, the image area is removed from the layout and the spinner is hidden.
        // Otherwise the WebView stays invisible, with the spinner showing, until onPageFinished
        // swaps them.
        if (alert.getBodyImage_1() == null || alert.getBodyImage_1().isEmpty()) {
            view.findViewById(R.id.web_view_container).setVisibility(View.GONE);
            progressBar.setVisibility(View.INVISIBLE);
        } else {
            webView = (WebView) view.findViewById(R.id.web_view);
            webView.getSettings().setLoadsImagesAutomatically(true);
            webView.setWebChromeClient(new WebChromeClient());
            webView.setBackgroundColor(Color.TRANSPARENT);
            webView.setVisibility(View.INVISIBLE);
            webView.setWebViewClient(new WebViewClient() {
                public void onPageFinished(WebView view, String url) {
                    webView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                }
            });
            loadImage(alert.getBodyImage_1());
        }

        view.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Embeds the URL in a small HTML page whose img tag fills the container's height and is
     * centred. new URL rejects a malformed string, and the catch then hides the spinner and the
     * image area, so a bad URL leaves only the texts.
     */
    public void loadImage(String urlStr) {
        Log.i("imageUrl", urlStr + "");
        try {

            String data = "<html><head></head><body style='margin:0;padding:0;'><div style=\"text-align: center; " +
                    "margin: auto; width: 100%; height: 100%;\n" +
                    "\"><img src=\"" + new URL(urlStr).toString() +"\" " +
                    "style=\"width: auto; height: 100%; text-align: center; margin: auto;\" ></div</body></html>";

            if (data!=null) {
                webView.loadData(data, "text/html", "utf-8");
            }


        } catch (Exception e) {
            e.printStackTrace();
            progressBar.setVisibility(View.INVISIBLE);
            view.findViewById(R.id.web_view_container).setVisibility(View.GONE);
        }
    }

    @Override
    protected void viewDidLoad() {
        super.viewDidLoad();

        // Any engine left from an earlier load is stopped and shut down before a new one is made,
        // so only one speaks at a time.
        if (alert.getTextSpeech() != null && !alert.getTextSpeech().isEmpty()) {
            if (tts != null) {
                tts.stop();
                tts.shutdown();
            }

            // If initialisation reports ERROR, nothing is spoken; otherwise the default locale is
            // set and QUEUE_FLUSH drops anything already queued before speaking.
            tts = new TextToSpeech(drActivity, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (status != TextToSpeech.ERROR) {
                        tts.setLanguage(Locale.getDefault());
                        tts.speak(alert.getTextSpeech(), TextToSpeech.QUEUE_FLUSH, null);
                    }

                }
            });
        }
    }

    @Override
    protected void viewDidUnload() {
        // Stopping and shutting down the engine before super.viewDidUnload ends speech before the
        // base class unloads the view.
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }

        super.viewDidUnload();
    }

    /**
     * Starts the exit animation and returns false; the parent is hidden only when this alert was
     * its last child, so other views stacked in it stay visible.
     */
    @Override
    public boolean onBackPressed() {
        quit(true, new UIManager.UIManagerAnimationDelegate() {
            @Override
            public void onAnimationFinished(boolean finished) {
                if (parentView.getChildCount() == 0) {
                    parentView.setVisibility(View.INVISIBLE);
                }
            }
        });

        return false;
    }
}
