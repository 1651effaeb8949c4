/*
 * Shows a full-screen, non-cancelable dialog with a centred message that covers the app while it
 * waits, driven by static calls from native code. Initialise builds the dialog and its text view,
 * and SetText, Display and Hide then work on that shared static pair, so Initialise has to come
 * first. Initialise, SetText and Display each re-post themselves to the UI thread when called from
 * another thread, while Hide always posts.
 */
package org.nordemex.NmgSystem;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

public class NmgDisplayBlocker
{
  static
  {
    onNativeInit(NmgDisplayBlocker.class);
  }

  static private AlertDialog m_displayBlockerDialog = null;
  static private TextView m_textView;

  static public void Initialise(final Activity hostActivity)
  {
    // Off the main thread, the call re-posts itself with the same argument to the UI thread and
    // returns, so the code below only ever runs on the UI thread.
    if (Looper.getMainLooper().getThread() != java.lang.Thread.currentThread())
    {
      hostActivity.runOnUiThread(new Runnable()
      {
        public void run()
        {
          NmgDisplayBlocker.Initialise(hostActivity);
        }
      });

      return;
    }

    m_displayBlockerDialog = new AlertDialog.Builder(hostActivity, NmgSystem.GetAlertDialogThemeResId()).create();
    // Not focusable, so the dialog does not take input focus from the activity's window.
    m_displayBlockerDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    m_displayBlockerDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    // Back and outside touches cannot close it; only Hide does.
    m_displayBlockerDialog.setCancelable(false);

    m_textView = new TextView(hostActivity);
    // Using the larger side for both width and height keeps the view covering the screen in either
    // orientation. Example: 1080x1920 gives a 1920x1920 view.
    int maxDimension = Math.max(
      NmgSystem.GetDefaultDisplayWidth(hostActivity),
      NmgSystem.GetDefaultDisplayHeight(hostActivity));
    m_textView.setWidth(maxDimension);
    m_textView.setHeight(maxDimension);
    m_textView.setGravity(Gravity.CENTER);
    m_textView.setText("Waiting for portal response...");

    //To prevent the popup frame breaking, make sure it always fills the screen
    m_displayBlockerDialog.setView(m_textView);
  }

  static public void Deinitialise()
  {
    // Only drops the references; a dialog that is still showing is not dismissed here.
    m_displayBlockerDialog = null;
    m_textView = null;
  }

  static public void SetText(final Activity hostActivity, final String strMessage)
  {
    if (Looper.getMainLooper().getThread() != java.lang.Thread.currentThread())
    {
      hostActivity.runOnUiThread(new Runnable()
      {
        public void run()
        {
          NmgDisplayBlocker.SetText(hostActivity, strMessage);
        }
      });

      return;
    }

    m_textView.setText(strMessage);
  }

  static public void Display(final Activity hostActivity)
  {
    if (Looper.getMainLooper().getThread() != java.lang.Thread.currentThread())
    {
      hostActivity.runOnUiThread(new Runnable()
      {
        public void run()
        {
          NmgDisplayBlocker.Display(hostActivity);
        }
      });

      return;
    }

    WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
    // Starting from a copy of the current attributes keeps the window's existing flags while
    // gravity and size change.
    layoutParams.copyFrom(m_displayBlockerDialog.getWindow().getAttributes());
    layoutParams.gravity = Gravity.CENTER;

    //display size will be controlled by dialog's view.
    layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
    layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;

    m_displayBlockerDialog.show();
    // The attributes are applied after show() so they act on the window that show() has set up.
    m_displayBlockerDialog.getWindow().setAttributes(layoutParams);
  }

  static public void Hide(final Activity hostActivity)
  {
    // The null check runs on the calling thread. hide() keeps the dialog, so a later Display can
    // show it again.
    if(NmgDisplayBlocker.m_displayBlockerDialog!=null)
    {
      hostActivity.runOnUiThread(new Runnable()
      {
        public void run()
        {
          NmgDisplayBlocker.m_displayBlockerDialog.hide();
        }
      });
    }
  }

  static private native void onNativeInit(Class<?> classType);
}
