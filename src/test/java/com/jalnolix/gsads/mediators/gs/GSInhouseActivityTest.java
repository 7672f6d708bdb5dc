package com.jalnolix.gsads.mediators.gs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.VideoView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The result contract of GSInhouseActivity that the GI displayers and the preroll read. */
@RunWith(RobolectricTestRunner.class)
public class GSInhouseActivityTest {
    static final String PAGE = "file:///page/index.html";

    static GSInhouseActivity launch(int mode, String video) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GSInhouseActivity.class)
                .putExtra("gs_ad_mode", mode).putExtra("gs_video_url", video).putExtra("gs_final_url", PAGE);
        return Robolectric.buildActivity(GSInhouseActivity.class, intent).setup().get();
    }

    static View child(Activity a, int i) {
        return ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(i);
    }

    /** "code reward clicked" of a finished activity. */
    static String result(Activity a) {
        ShadowActivity s = shadowOf(a);
        assertTrue(a.isFinishing());
        Intent d = s.getResultIntent();
        return s.getResultCode() + (d == null ? "" : " " + d.getIntExtra("give_reward", -1) + " " + d.getIntExtra("give_clicked", -1));
    }

    static void videoEnds(Activity a) {
        shadowOf((VideoView) child(a, 0)).getOnCompletionListener().onCompletion(null);
    }

    @Test
    public void modesAnswerWithTheResultsTheCallersRead() throws Exception {
        File video = new File(RuntimeEnvironment.getApplication().getCacheDir(), "v.mp4");
        video.createNewFile();

        // Mode 0: the video, then the end card; a click on it and the close button.
        GSInhouseActivity a = launch(0, video.getAbsolutePath());
        videoEnds(a);
        WebView web = (WebView) child(a, 1);
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://store/game"));
        child(a, 2).performClick();
        assertEquals(Activity.RESULT_OK + " 1 1", result(a));

        // Back is a cancel, even once the end card was reached.
        a = launch(0, video.getAbsolutePath());
        videoEnds(a);
        a.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED + "", result(a));

        a = launch(0, video.getAbsolutePath());
        shadowOf((VideoView) child(a, 0)).getOnErrorListener().onError(null, 1, 0);
        assertEquals(Activity.RESULT_FIRST_USER + "", result(a));

        // Mode 1: the preroll ends with RESULT_OK; with no file it fails at once.
        a = launch(1, video.getAbsolutePath());
        videoEnds(a);
        assertEquals(Activity.RESULT_OK + "", result(a));
        assertEquals(Activity.RESULT_FIRST_USER + "", result(launch(1, "")));

        // Mode 2: the page only, seen and closed without a click.
        a = launch(2, null);
        assertEquals(PAGE, shadowOf((WebView) child(a, 1)).getLastLoadedUrl());
        child(a, 2).performClick();
        assertEquals(Activity.RESULT_OK + " 1 0", result(a));
    }
}
