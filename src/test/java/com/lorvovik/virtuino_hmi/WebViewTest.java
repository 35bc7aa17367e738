/*
 * Tests the web view widget through the shadow of its webView field. add sets the preview type,
 * content and reload time and applies them with setSettings. Type 0 loads the text as an address,
 * trimmed, and reloads it every reloadTime seconds on the main-looper clock; type 1 loads the text
 * itself as HTML. While a memory pin holds the hide value the widget is invisible and does not
 * reload, except in edit mode.
 */
package com.lorvovik.virtuino_hmi;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.TimeUnit;

/**
 * The web view widget. A WebView does not fetch pages under Robolectric; its shadow records what
 * was loaded and how often it was reloaded.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewTest extends AppTest {

    CustomView_webView add(int previewType, String url, int reloadTime) {
        CustomView_webView v = (CustomView_webView) activity.addWidget(43000);
        // Dismisses the settings dialog addWidget opens, so it is not left on top.
        ShadowDialog.getLatestDialog().dismiss();
        v.io.previewType = previewType;
        v.io.url = url;
        v.io.reloadTime = reloadTime;
        v.setSettings();
        return v;
    }

    static ShadowWebView shadow(CustomView_webView v) {
        return Shadows.shadowOf(v.webView);
    }

    @Test
    public void loadsThePageAndReloadsItOnItsTimer() {
        String url = "http://localhost/page.html";
        // The address is padded with spaces and loaded without them.
        CustomView_webView v = add(0, " " + url + " ", 2);
        assertEquals(url, shadow(v).getLastLoadedUrl());
        // Counted after setup, so only reloads from the timer are checked.
        int reloads = shadow(v).getReloadInvocations();
        // 2100 ms passes the 2 s interval once with a margin; 2000 more gives the second reload.
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        assertEquals(reloads + 1, shadow(v).getReloadInvocations());
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertEquals(reloads + 2, shadow(v).getReloadInvocations());
    }

    @Test
    public void showsInlineHtml() {
        // The "%" must pass through unchanged in the loaded data.
        String html = "<html><body style='color:#FF0000'>50% full</body></html>";
        CustomView_webView v = add(1, html, 0);
        assertEquals(html, shadow(v).getLastLoadData().data);
        assertEquals("text/html", shadow(v).getLastLoadData().mimeType);
    }

    static void setHidePin(double value) {
        ActivityMain.setPinValue(1010, 7, -1, 0, 0, value, null);
        // 300 ms lets the widget's update see the new pin value.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    @Test
    public void hidesWhileItsPinHoldsTheHideValueAndNotInEditMode() {
        CustomView_webView v = add(0, "http://127.0.0.1:9/", 1);
        v.io.hidePinMode = 1010;
        v.io.hidePin = 7;
        v.io.hideValue = 1;
        setHidePin(1);
        assertEquals(View.INVISIBLE, v.getVisibility());
        int reloads = shadow(v).getReloadInvocations();
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        // While hidden, a reload time of 1 s brings no reload in 2 s.
        assertEquals(reloads, shadow(v).getReloadInvocations());
        setHidePin(0);
        assertEquals(View.VISIBLE, v.getVisibility());

        // In edit mode the hide value leaves the widget visible.
        ActivityMain.editMode = true;
        setHidePin(1);
        assertEquals(View.VISIBLE, v.getVisibility());
        setHidePin(0);
        assertEquals(View.VISIBLE, v.getVisibility());
    }
}
