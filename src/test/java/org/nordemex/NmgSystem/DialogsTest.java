/*
 * Checks the engine's dialog-based UI in a Robolectric activity: NmgDisplayBlocker,
 * NmgVirtualKeyboard and NmgHTMLViewer. Their static engine callbacks are shadowed so each adds
 * text to calls. The tests read private static fields, such as the keyboard's edit text and the
 * viewer's web view, through ReflectionHelpers and drive them directly. WebViewClient callbacks
 * are invoked by hand to walk each page through its start, error and finish events, and the
 * recorded states are then compared in order.
 */
package org.nordemex.NmgSystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Insets;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nordemex.NmgAppStartUp.NmgAppStartUpNativeActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DialogsTest.ShadowKeyboard.class, DialogsTest.ShadowViewer.class})
public class DialogsTest
{
    // The list is synchronized, so entries from any thread are kept. setUp clears it before each
    // test.
    static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    @Implements(NmgVirtualKeyboard.class)
    public static class ShadowKeyboard
    {
        @Implementation
        protected static void CharactersChanged(String text) { calls.add("chars " + text); }

        /**
         * Closing with closeKeyboard(activity, true) records true. Leaving through the back key
         * records false.
         */
        @Implementation
        protected static void KeyboardDismissed(boolean textAvailable) { calls.add("dismissed " + textAvailable); }
    }

    @Implements(NmgHTMLViewer.class)
    public static class ShadowViewer
    {
        @Implementation
        protected static void SetResponseState(int state) { calls.add("state " + state); }

        @Implementation
        protected static void SetPreLoadResponseState(int state) { calls.add("preload " + state); }

        @Implementation
        protected static void SetVisibility(boolean visible) { calls.add("visible " + visible); }
    }

    ActivityController<NmgAppStartUpNativeActivity> controller;
    NmgAppStartUpNativeActivity activity;

    @Before
    public void setUp()
    {
        calls.clear();
        controller = Robolectric.buildActivity(NmgAppStartUpNativeActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        activity = controller.get();
    }

    @After
    public void tearDown()
    {
        controller.pause().stop().destroy();
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page's request for one of its images. */
    private static WebResourceRequest image(String url)
    {
        // A request that is not for the main frame. Errors for it arrive through the request-based
        // onReceivedError, which the tests use to show that a failed image does not fail the page.
        return new WebResourceRequest()
        {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void displayBlockerShowsUncancellableTextAndHides()
    {
        // Initialise comes before SetText and Display. The shown text is read back from the
        // private static m_textView.
        NmgDisplayBlocker.Initialise(activity);
        NmgDisplayBlocker.SetText(activity, "Joining the battle...");
        NmgDisplayBlocker.Display(activity);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        TextView text = ReflectionHelpers.getStaticField(NmgDisplayBlocker.class, "m_textView");
        assertEquals("Joining the battle...", text.getText().toString());

        // Hide takes effect only after idling the looper. The same dialog object shows again on
        // the next Display.
        NmgDisplayBlocker.Hide(activity);
        idle();
        assertFalse(dialog.isShowing());
        NmgDisplayBlocker.Display(activity);
        assertTrue("hiding keeps the blocker for the next display", dialog.isShowing());
        NmgDisplayBlocker.Deinitialise();
    }

    @Test
    public void keyboardReportsEveryEditAndItsDismissalOnce()
    {
        NmgVirtualKeyboard.openKeyboard(activity, 3, 13, "Your site", "http://", NmgVirtualKeyboard.SHOW_FLAGS_NONE);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        EditText field = ReflectionHelpers.getStaticField(NmgVirtualKeyboard.class, "m_KeyboardEditText");
        assertEquals("Your site", field.getHint().toString());
        // Type 3 maps to a URI text field. With SHOW_FLAGS_NONE, suggestions are turned off.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, field.getInputType());

        field.append("a.com");
        field.append("/too/long");
        assertEquals("the default text is not an edit; the limit holds",
                List.of("chars http://a.com", "chars http://a.com/"), calls);
        assertTrue(NmgVirtualKeyboard.getKeyboardHeight() > 0);

        // Closing twice reports the dismissal once: three entries in all, the last one "dismissed
        // true". The result keeps the final text.
        NmgVirtualKeyboard.closeKeyboard(activity, true);
        NmgVirtualKeyboard.closeKeyboard(activity, false);
        idle();
        assertFalse(dialog.isShowing());
        assertEquals("dismissed true", calls.get(calls.size() - 1));
        assertEquals(3, calls.size());
        assertEquals("http://a.com/", NmgVirtualKeyboard.getKeyboardResult());

        // resetKeyboard clears both the stored result and the measured height.
        NmgVirtualKeyboard.resetKeyboard(activity);
        idle();
        assertEquals("", NmgVirtualKeyboard.getKeyboardResult());
        assertEquals(0, NmgVirtualKeyboard.getKeyboardHeight());
    }

    @Test
    public void keyboardTypesAndTheBackKey()
    {
        // Expected input class for keyboard types 0 to 6: types 2 and 5 are numeric and the rest
        // are text.
        int[] classes = {InputType.TYPE_CLASS_TEXT, InputType.TYPE_CLASS_TEXT, InputType.TYPE_CLASS_NUMBER,
                InputType.TYPE_CLASS_TEXT, InputType.TYPE_CLASS_TEXT, InputType.TYPE_CLASS_NUMBER, InputType.TYPE_CLASS_TEXT};
        for (int type = 0; type < classes.length; type++)
        {
            NmgVirtualKeyboard.openKeyboard(activity, type, -1, "", "", NmgVirtualKeyboard.SHOW_FLAGS_SHOW_SUGGESTIONS);
            EditText field = ReflectionHelpers.getStaticField(NmgVirtualKeyboard.class, "m_KeyboardEditText");
            assertEquals("type " + type, classes[type], field.getInputType() & InputType.TYPE_MASK_CLASS);
            // Only type 6 masks its text, and it turns suggestions off even though
            // SHOW_FLAGS_SHOW_SUGGESTIONS was passed.
            assertEquals("type " + type, type == 6, field.getTransformationMethod() instanceof PasswordTransformationMethod);
            assertEquals("suggestions are off for the PIN", type == 6, (field.getInputType() & InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) != 0);
            // Resetting and idling between types means each open builds and checks a fresh field.
            NmgVirtualKeyboard.resetKeyboard(activity);
            idle();
        }

        // With SHOW_FLAGS_HIDDEN_TEXT_FIELD, the dialog does not dim the window behind it. The
        // soft keyboard appears only after the looper has advanced 200 ms.
        NmgVirtualKeyboard.openKeyboard(activity, 4, -1, "", "me@", NmgVirtualKeyboard.SHOW_FLAGS_HIDDEN_TEXT_FIELD);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("the game behind is not dimmed", 0, dialog.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue("the soft keyboard comes up", shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
        // A key sent to the dialog reaches the hidden field: A after "me@" gives "me@a".
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        EditText field = ReflectionHelpers.getStaticField(NmgVirtualKeyboard.class, "m_KeyboardEditText");
        // Back, handled before the input method sees it, closes the keyboard with no text
        // available, hence "dismissed false".
        field.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertEquals("the hidden field takes typing", List.of("chars me@a", "dismissed false"), calls);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void keyboardKeepsTheCutoutPaddingOverRepeatedMeasures()
    {
        // A notched phone in landscape: the cutout on the left.
        DisplayCutout cutout = new DisplayCutout(Insets.of(80, 0, 0, 0), new Rect(0, 400, 80, 680), null, null, null);
        // A left cutout 80 px wide is dispatched to the decor view before the keyboard opens.
        activity.getWindow().getDecorView().dispatchApplyWindowInsets(new WindowInsets.Builder().setDisplayCutout(cutout).build());
        NmgVirtualKeyboard.openKeyboard(activity, 0, -1, "", "", NmgVirtualKeyboard.SHOW_FLAGS_NONE);
        idle();
        EditText field = ReflectionHelpers.getStaticField(NmgVirtualKeyboard.class, "m_KeyboardEditText");
        // Over three measure passes the left padding must stay exactly 80, rather than growing
        // with each measure.
        for (int pass = 0; pass < 3; pass++)
        {
            field.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            assertEquals(80, field.getPaddingLeft());
        }
        NmgVirtualKeyboard.resetKeyboard(activity);
        idle();
    }

    @Test
    public void htmlViewerShowsAnAssetPageAndReportsItsStates()
    {
        // Asked for x 100 and y 50, the window lands at x 80 and y 30, 20 less on each axis, while
        // the 400 by 300 size is kept. A relative path is loaded from the app's assets.
        NmgHTMLViewer.Display(activity, "help/index.html", 100, 50, 400, 300, true);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WindowManager.LayoutParams where = dialog.getWindow().getAttributes();
        assertEquals(List.of(80, 30, 400, 300), List.of(where.x, where.y, where.width, where.height));
        WebView web = ReflectionHelpers.getStaticField(NmgHTMLViewer.class, "m_webView");
        assertEquals("file:///android_asset/help/index.html", shadowOf(web).getLastLoadedUrl());

        WebViewClient client = shadowOf(web).getWebViewClient();
        // These calls yield only three states, ending in state 3 after the failed host lookup on
        // the second page.
        client.onPageStarted(web, "file:///android_asset/help/index.html", null);
        client.onReceivedError(web, image("file:///android_asset/help/missing.png"), null);
        client.onPageFinished(web, "file:///android_asset/help/index.html");
        // The tpbow prefix is stripped and the remaining http URL is opened with an external
        // ACTION_VIEW intent. A plain https link is loaded in the same web view instead. Both
        // calls return true.
        assertTrue(client.shouldOverrideUrlLoading(web, "tpbowhttp://offers.example/1"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://offers.example/1", browser.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(web, "https://example.com/next"));
        assertEquals("https://example.com/next", shadowOf(web).getLastLoadedUrl());
        client.onReceivedError(web, -2, "host lookup", "https://example.com/next");
        client.onPageFinished(web, "https://example.com/next");

        // The positive button closes the viewer after idling, which reports "visible false".
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(List.of("visible true", "state 1", "state 2", "state 3", "visible false"), calls);
    }

    @Test
    public void htmlViewerReusesAPreloadedPageButNotAFailedOne()
    {
        // Of three preloads, only the two remote pages go into the cache list; the local path is
        // skipped.
        NmgHTMLViewer.PreLoad(activity, "https://news.example/today");
        NmgHTMLViewer.PreLoad(activity, "https://news.example/down");
        NmgHTMLViewer.PreLoad(activity, "local.html");
        List<?> cache = ReflectionHelpers.getStaticField(NmgHTMLViewer.class, "m_cachedWebViews");
        assertEquals("only remote pages are preloaded", 2, cache.size());
        WebView today = ReflectionHelpers.getField(cache.get(0), "m_webView");
        WebView down = ReflectionHelpers.getField(cache.get(1), "m_webView");
        assertEquals("https://news.example/today", shadowOf(today).getLastLoadedUrl());
        WebViewClient todayClient = shadowOf(today).getWebViewClient();
        // The image error keeps today's page cached, while the host-lookup failure removes the
        // down page, leaving one entry. The preload states run 1, 1, 2, 3.
        todayClient.onReceivedError(today, image("https://news.example/logo.png"), null);
        todayClient.onPageFinished(today, "https://news.example/today");
        shadowOf(down).getWebViewClient().onReceivedError(down, -2, "host lookup", "https://news.example/down");
        assertEquals(List.of("preload 1", "preload 1", "preload 2", "preload 3"), calls);
        assertEquals(1, cache.size());

        calls.clear();
        // Displaying a cached URL takes that same web view out of the cache. Its stored state 2 is
        // reported before "visible true".
        NmgHTMLViewer.Display(activity, "https://news.example/today", 0, 0, 300, 200, false);
        AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
        assertSame(today, ReflectionHelpers.getStaticField(NmgHTMLViewer.class, "m_webView"));
        assertEquals(0, cache.size());
        // Hide removes the viewer's window, not just its visibility.
        NmgHTMLViewer.Hide(activity);
        idle();
        assertFalse("a hidden viewer's window is removed", first.getWindow().getDecorView().isAttachedToWindow());
        // The failed page was dropped from the cache, so its URL is loaded in a new web view.
        NmgHTMLViewer.Display(activity, "https://news.example/down", 0, 0, 300, 200, false);
        AlertDialog second = (AlertDialog) ShadowDialog.getLatestDialog();
        WebView fresh = ReflectionHelpers.getStaticField(NmgHTMLViewer.class, "m_webView");
        assertNotSame(down, fresh);
        assertEquals("https://news.example/down", shadowOf(fresh).getLastLoadedUrl());
        // Displaying over a shown viewer detaches the earlier window without a separate Hide.
        NmgHTMLViewer.Display(activity, "local.html", 0, 0, 300, 200, false);
        idle();
        assertFalse("a viewer shown over another replaces its window", second.getWindow().getDecorView().isAttachedToWindow());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        NmgHTMLViewer.Hide(activity);
        idle();
        assertEquals(List.of("state 2", "visible true", "visible false", "visible true", "visible true", "visible false"), calls);
    }
}
