/*
 * Runs one full-screen in-house ad chosen by the intent extras, reports the outcome through
 * setResult, then finishes. onCreate stacks a video view, a hidden web view and a Close button. It
 * then either goes straight to showPage (mode 2) or plays the local video file, whose completion
 * listener finishes (mode 1) or moves on to showPage. mSeen and mClicked are the only state the
 * outcome depends on: close turns them into the result, while fail and Back answer without extras.
 */
package com.jalnolix.gsads.mediators.gs;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.jalnolix.gsservices.utils.GSLogger;

import java.io.File;

/**
 * Full-screen in-house ad. Mode 0 plays gs_video_url, then shows the end card gs_final_url; mode 1
 * plays gs_video_url only (preroll); mode 2 shows the page gs_final_url. In modes 0 and 2 the
 * Close button answers RESULT_OK with give_reward 1 once the end card or page was reached and
 * give_clicked 1 once it was clicked; closing before that is RESULT_CANCELED. Mode 1 answers
 * RESULT_OK when the video ends. Back answers RESULT_CANCELED in every mode. A missing file or a
 * playback error answers RESULT_FIRST_USER.
 */
public class GSInhouseActivity extends Activity {
    /**
     * Any value other than 1 and 2, including the default 0, takes the video-then-end-card path,
     * since only 1 and 2 are tested.
     */
    private int mMode;
    /**
     * Set as soon as showPage runs, before the page has loaded, so Close answers with the reward
     * even if the page never appears.
     */
    private boolean mSeen;
    private boolean mClicked;
    private VideoView mVideo;
    private WebView mWeb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        mMode = intent.getIntExtra("gs_ad_mode", 0);
        GSLogger.d("GSInhouseActivity: mode " + mMode + " ad " + intent.getStringExtra("gs_ad_id") + " app " + intent.getStringExtra("gs_app_id"));

        FrameLayout root = new FrameLayout(this);
        mVideo = new VideoView(this);
        root.addView(mVideo, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        mWeb = new WebView(this);
        mWeb.setVisibility(View.GONE);
        root.addView(mWeb, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Button close = new Button(this);
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        // Added last so it sits above both the video and the web view in the frame.
        root.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        setContentView(root);

        if (mMode == 2) {
            showPage();
            return;
        }
        String path = intent.getStringExtra("gs_video_url");
        // Only a local file path gets past this check: a URL string fails File.exists and ends in
        // RESULT_FIRST_USER.
        if (path == null || path.isEmpty() || !new File(path).exists()) {
            GSLogger.w("GSInhouseActivity: no video file: " + path);
            fail();
            return;
        }
        mVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // In mode 1 mSeen stays false, so Close before the end answers RESULT_CANCELED and
                // only completion answers RESULT_OK.
                if (mMode == 1) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    showPage();
                }
            }
        });
        mVideo.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                GSLogger.w("GSInhouseActivity: video error " + what + "/" + extra);
                fail();
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // the completion listener, which would otherwise show the page or answer RESULT_OK
                // after fail.
                return true;
            }
        });
        mVideo.setVideoPath(path);
        mVideo.start();
    }

    private void showPage() {
        mSeen = true;
        mVideo.setVisibility(View.GONE);
        mWeb.setVisibility(View.VISIBLE);
        mWeb.getSettings().setJavaScriptEnabled(true);
        mWeb.getSettings().setAllowFileAccess(true);
        mWeb.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A link followed on the end card or page is the click; it opens outside.
                mClicked = true;
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception e) {
                    GSLogger.w("GSInhouseActivity: can't open " + url + ": " + e.getMessage());
                }
                // True keeps the web view from loading the link itself; the click counts even when
                // no app can open it.
                return true;
            }
        });
        // A load started by loadUrl does not pass through shouldOverrideUrlLoading, so only links
        // followed afterwards set mClicked.
        mWeb.loadUrl(getIntent().getStringExtra("gs_final_url"));
    }

    private void fail() {
        setResult(RESULT_FIRST_USER);
        finish();
    }

    private void close() {
        if (mSeen) {
            Intent data = new Intent();
            data.putExtra("give_reward", 1);
            data.putExtra("give_clicked", mClicked ? 1 : 0);
            setResult(RESULT_OK, data);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
