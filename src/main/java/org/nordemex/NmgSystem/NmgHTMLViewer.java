/*
 * Shows a web page or bundled asset in a floating, non-modal dialog at given screen coordinates,
 * and reports load state and visibility to native code. PreLoad can start a remote page in a new
 * WebView held in a cache keyed by URL; Display takes a matching cached view unless it failed,
 * otherwise builds a new one, and then attaches its own client that reports response states. Hide
 * dismisses the dialog and reports it hidden. The dialog, current WebView, size and close-button
 * flag are static and shared, so one page is shown at a time and each WebView's measuring reads
 * whatever values were set last.
 */
package org.nordemex.NmgSystem;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Vector;

public class NmgHTMLViewer
{
  static
  {
    onNativeInit(NmgHTMLViewer.class);
  }

  /**
   * Load states sent to native through SetResponseState and SetPreLoadResponseState.
   */
  private static final int STATE_INVALID = 0;
  private static final int STATE_LOADING = 1;
  private static final int STATE_SUCCESS = 2;
  private static final int STATE_FAILED = 3;

  private static final String TAG = "NmgHTMLViewer";

  static private AlertDialog m_alertDialog = null;
  static private WebView m_webView = null;
  /**
   * Read by every WebView's onMeasure to choose between the fixed size below and the size the
   * dialog offers.
   */
  static private boolean m_displayCloseButton;

  /**
   * Size from the latest Display call, used for measuring when no close button is shown.
   */
  static private int m_width = 200;
  static private int m_height = 200;

  static public void Display(final Activity hostActivity, final String strAddress, final int x, final int y, final int width, final int height, final boolean displayCloseButton)
  {
    // Off the main thread, the call re-posts itself with all its arguments to the UI thread and
    // returns.
    if (Looper.getMainLooper().getThread() != java.lang.Thread.currentThread())
    {
      hostActivity.runOnUiThread(new Runnable()
      {
        @Override
        public void run()
        {
          NmgHTMLViewer.Display(hostActivity, strAddress, x, y, width, height, displayCloseButton);
        }
      });

      return;
    }

    m_displayCloseButton = displayCloseButton;
    m_width = width;
    m_height = height;

    boolean wasCached = false;

    CachedWebView cachedWebView = GetCachedWebView(strAddress);
    // A cached view that is still loading or has finished is reused and its state reported at
    // once. It leaves the cache, so a later Display of the same URL loads afresh, and its preload
    // client is detached before the display client is set.
    if (cachedWebView != null && cachedWebView.m_state != STATE_FAILED)
    {
      m_webView = cachedWebView.m_webView;
      SetResponseState(cachedWebView.m_state);
      m_webView.setWebViewClient(null);
      cachedWebView.m_webView = null;
      m_cachedWebViews.remove(cachedWebView);
      wasCached = true;
    }
    else
    {
      m_webView = CreateWebView(hostActivity);
    }

    NmgDebug.v(TAG, "Was cached: " + wasCached);

    m_webView.setWebViewClient(new WebViewClient()
    {
      // Once any error has been seen, later start and finish callbacks for this client no longer
      // overwrite the failed state.
      private boolean m_didErrorOccur = false;

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url)
      {
        NmgDebug.v(TAG, "Loading URL: " + url);

        // this block lets us handle Trialpay URLs
        String userClickedURL = url;
        boolean launchExternalBrowser = false;
        if (userClickedURL.startsWith("tpbowhttp"))
        {
          userClickedURL = userClickedURL.replace("tpbowhttp", "http");
          NmgDebug.v(TAG, "Translated Trialpay URL: " + userClickedURL);
          launchExternalBrowser = true;
        }

        // at this point launchExternalBrowser can only be true if the user has clicked on a trialpay URL
        if (launchExternalBrowser)
        {
          Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(userClickedURL));
          view.getContext().startActivity(intent);
        }
        else
        {
          // delegate every other url to the web view
          view.loadUrl(url);
        }

        // returning "true" indicates to the WebView that we've handled the event.
        return true;
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon)
      {
        if (!m_didErrorOccur)
        {
          SetResponseState(STATE_LOADING);
        }
      }

      @Override
      public void onPageFinished(WebView view, String url)
      {
        if (!m_didErrorOccur)
        {
          SetResponseState(STATE_SUCCESS);
        }
      }

      // The older error callback marks failure for every error it reports.
      @Override
      public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl)
      {
        m_didErrorOccur = true;
        SetResponseState(STATE_FAILED);
      }

      @Override
      public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
      {
        // A failed image or other subresource does not fail the page.
        if (!request.isForMainFrame()) return;
        m_didErrorOccur = true;
        SetResponseState(STATE_FAILED);
      }

      @Override
      public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
      {
        // Any certificate error marks the page failed.
        m_didErrorOccur = true;
        SetResponseState(STATE_FAILED);
      }
    });

    m_webView.setFocusableInTouchMode(true);
    m_webView.setFocusable(true);
    m_webView.requestFocus(View.FOCUS_DOWN);
    // Touch down and up give the WebView focus back if it has lost it; returning false lets the
    // WebView still handle the touch itself.
    m_webView.setOnTouchListener(new View.OnTouchListener()
    {
      @Override
      public boolean onTouch(View v, MotionEvent event)
      {
        int action = event.getAction();

        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP)
        {
          if (!v.hasFocus())
          {
            v.requestFocus();
          }
        }

        return false;
      }
    });

    // A dialog still showing is replaced, so its window goes with it.
    if (m_alertDialog != null) m_alertDialog.dismiss();
    m_alertDialog = new AlertDialog.Builder(hostActivity, NmgSystem.GetAlertDialogThemeResId()).create();
    // Dismissal goes through Hide so visibility is reported to native; a replaced or already
    // hidden dialog reports nothing.
    m_alertDialog.setOnDismissListener(dialog -> { if (dialog == m_alertDialog) NmgHTMLViewer.Hide(hostActivity); });

    WindowManager.LayoutParams layoutParams = m_alertDialog.getWindow().getAttributes();
    // Positioned from the top-left corner, with x and y each moved by 20 pixels. Example: x = 100
    // puts the window at 80.
    layoutParams.gravity = Gravity.START | Gravity.TOP;
    layoutParams.horizontalMargin = 0;
    layoutParams.verticalMargin = 0;
    layoutParams.x = x - 20;
    layoutParams.y = y - 20;
    layoutParams.width = width;
    layoutParams.height = height;
    m_alertDialog.getWindow().setAttributes(layoutParams);
    // Not touch-modal, so touches outside the dialog reach the windows behind it; with no dimming
    // and no background, only the web content is visible.
    m_alertDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
    m_alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    m_alertDialog.getWindow().setBackgroundDrawable(null);

    m_alertDialog.setInverseBackgroundForced(true);
    // Zero spacing puts the WebView flush with the dialog's edges.
    m_alertDialog.setView(m_webView, 0, 0, 0, 0);
    if (displayCloseButton)
    {
      // The close button is a positive button labelled x that calls Hide.
      m_alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "x", (dialog, whichBtn) -> NmgHTMLViewer.Hide(hostActivity));
    }
    m_alertDialog.show();
    // A floating dialog's window is reset to wrap its content when show() builds it, so the size
    // is set again once it exists.
    m_alertDialog.getWindow().setLayout(width, height);
    SetVisibility(true);

    // A reused cached view already holds its page, so only a new view loads here. An address
    // without an http or https prefix is treated as a path under the app's assets.
    if (!wasCached)
    {
      if (strAddress.startsWith("http://") || strAddress.startsWith("https://"))
      {
        // Load external URL.
        m_webView.loadUrl(strAddress);
      }
      else
      {
        // Load local asset.
        // Android expects the file to be local to its assets directory.
        m_webView.loadUrl("file:///android_asset/" + strAddress);
      }
    }
  }

  /**
   * The null check runs on the calling thread. The UI-thread block dismisses the dialog, so its
   * window is removed, and clears m_alertDialog.
   */
  static public void Hide(final Activity hostActivity)
  {
    if (m_alertDialog != null)
    {
      hostActivity.runOnUiThread(() -> {
        m_alertDialog.dismiss();
        m_alertDialog = null;
        NmgHTMLViewer.SetVisibility(false);
      });
    }
  }

  /**
   * Builds a WebView with JavaScript and pinch zoom on, the zoom buttons hidden, and the page
   * scaled to fit the view's width.
   */
  static private WebView CreateWebView(Activity hostActivity)
  {
    WebView newWebView = new WebView(hostActivity)
    {
      @Override
      protected void onMeasure(int wMeasureSpec, int hMeasureSpec)
      {
        // The static fields are read at measure time, so a later Display or PreLoad call changes
        // the size of any WebView measured after it.
        if (m_displayCloseButton == false)
        {
          // Provide the webview with the displayable width and height
          // so the text layout is correct.
          this.setMeasuredDimension(m_width, m_height);
        }
        else
        {
          // take the size the dialog offers, without the measure spec's mode bits
          this.setMeasuredDimension(MeasureSpec.getSize(wMeasureSpec), MeasureSpec.getSize(hMeasureSpec));
        }
      }

      @Override
      public boolean onCheckIsTextEditor()
      {
        // Reporting itself as a text editor lets a soft keyboard be shown for the WebView.
        return true;
      }
    };

    WebSettings settings = newWebView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setBuiltInZoomControls(true);
    settings.setDisplayZoomControls(false);
    settings.setLoadWithOverviewMode(true);
    settings.setUseWideViewPort(true);
    settings.setSupportZoom(true);

    newWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
    newWebView.setScrollbarFadingEnabled(true);

    return newWebView;
  }

  /**
   * Preloaded views keyed by URL; an entry leaves when Display reuses it or when its main frame
   * fails.
   */
  private static Vector<CachedWebView> m_cachedWebViews = new Vector<CachedWebView>();

  /**
   * A WebViewClient that tracks one preloading view's state and reports each change through
   * SetPreLoadResponseState. Being a non-static inner class, it needs an enclosing instance, which
   * PreLoad creates just for this.
   */
  private class CachedWebView extends WebViewClient
  {
    public WebView m_webView;
    public String m_url;
    public int m_state;

    CachedWebView(WebView webView, String url)
    {
      m_webView = webView;
      m_url = url;
      m_state = STATE_INVALID;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon)
    {
      // Once failed, later start and finish callbacks leave the state as failed.
      if (m_state != STATE_FAILED)
      {
        m_state = STATE_LOADING;
        SetPreLoadResponseState(STATE_LOADING);
      }
    }

    @Override
    public void onPageFinished(WebView view, String url)
    {
      if (m_state != STATE_FAILED)
      {
        m_state = STATE_SUCCESS;
        SetPreLoadResponseState(STATE_SUCCESS);
      }
    }

    @Override
    public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl)
    {
      // On failure the entry detaches from its view and removes itself from the cache, so Display
      // will not find it and builds a new view instead.
      m_state = STATE_FAILED;
      SetPreLoadResponseState(STATE_FAILED);
      m_webView.setWebViewClient(null);
      m_webView = null;
      m_cachedWebViews.remove(this);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
    {
      // A failed image or other subresource does not fail the page.
      if (!request.isForMainFrame()) return;
      m_state = STATE_FAILED;
      SetPreLoadResponseState(STATE_FAILED);
      m_webView.setWebViewClient(null);
      m_webView = null;
      m_cachedWebViews.remove(this);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
    {
      m_state = STATE_FAILED;
      SetPreLoadResponseState(STATE_FAILED);
      m_webView.setWebViewClient(null);
      m_webView = null;
      m_cachedWebViews.remove(this);
    }
  }

  static private CachedWebView GetCachedWebView(String url)
  {
    for (CachedWebView web : m_cachedWebViews)
    {
      // The first entry whose URL matches exactly is returned; null means no match.
      if (url.equals(web.m_url) == true)
      {
        return web;
      }
    }
    return null;
  }

  static public void PreLoad(final Activity hostActivity, final String url)
  {
    if (Looper.getMainLooper().getThread() != java.lang.Thread.currentThread())
    {
      hostActivity.runOnUiThread(() -> {
        NmgHTMLViewer.PreLoad(hostActivity, url);
      });

      return;
    }

    WebView newWebView = CreateWebView(hostActivity);
    CachedWebView cachedWebView = new NmgHTMLViewer().new CachedWebView(newWebView, url);

    // Setting this to true makes any WebView measured from now on take the size the dialog offers,
    // until Display sets the flag again.
    m_displayCloseButton = true;
    newWebView.setWebViewClient(cachedWebView);

    // only remote URLs are preloaded
    if (url.startsWith("http://") || url.startsWith("https://"))
    {
      cachedWebView.m_state = STATE_LOADING;
      SetPreLoadResponseState(STATE_LOADING);
      newWebView.loadUrl(url);
      // A URL that is not remote is neither loaded nor cached, and its new view is not kept.
      m_cachedWebViews.add(cachedWebView);
    }
  }

  static private native void onNativeInit(Class<?> webViewClass);

  private static native void SetPreLoadResponseState(int responseState);

  private static native void SetResponseState(int responseState);

  private static native void SetVisibility(boolean isVisible);
}
