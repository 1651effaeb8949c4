package org.nordemex.NmgSystem;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.view.DisplayCutoutCompat;

/// <c>NmgVirtualKeyboard</c> provides actions to control
/// a virtual keyboard or other input system that needs to 
/// be presented to the user to enter text input.
public class NmgVirtualKeyboard {

    private static final String TAG = "NmgVirtualKeyboard";

    // Native functions
    public static native void CharactersChanged(String text);
    public static native void KeyboardDismissed(boolean textAvailable);
    private static native void onNativeInit();
    static{
        // This runs when the class loads, so the native library must already be loaded, or it
        // fails with UnsatisfiedLinkError.
        onNativeInit();
    }

    private static AlertDialog m_VirtualKeyboardDialog = null;
    private static EditText m_KeyboardEditText = null;
    private static boolean m_KeyboardShown = false;

    // VK Type Enums
    private static int[] NmgVirtualKeyboardType = new int[]
    {
        InputType.TYPE_CLASS_TEXT,          // KeyboardStandard
        InputType.TYPE_CLASS_TEXT,          // KeyboardASCIICapable
        InputType.TYPE_CLASS_NUMBER,        // KeyboardNumbersAndPunctuation
        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI,  // KeyboardURL
        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,   // KeyboardEmail
        InputType.TYPE_CLASS_NUMBER,        // KeyboardPhonePad
        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,       // KeyboardPINPad
    };

    // Keyboard show flags
    public static final int SHOW_FLAGS_NONE = 0;
    /**
     * Show flags are bits and may be combined.
     */
    public static final int SHOW_FLAGS_HIDDEN_TEXT_FIELD = 1 << 0;
    public static final int SHOW_FLAGS_SHOW_SUGGESTIONS = 1 << 1;

    /// Open the keyboard with parameters
    /// Takes maxResultTextLength of -1 to indicate no max length. 
    public static void openKeyboard( final Activity activity,
        final int vkType, 
        final int maxResultTextLength, 
        final String  descriptionText,
        final String  defaultText,
        final int showFlags)         
    {

        // Are we on the right thread?
        if ( Looper.getMainLooper().getThread() != Thread.currentThread() ) {
            // Post the message to the main activity thread
            // to ensure it is run from the expected thread.
            activity.runOnUiThread(new Runnable() {
                public void run()
                {
                    // This re-enters on the UI thread. Every view call below must run there.
                    openKeyboard(activity, vkType, maxResultTextLength, descriptionText, defaultText, showFlags);
                }
            });
            
            return;
        }
 
        final float SCALE = activity.getResources().getDisplayMetrics().density;
        // The activity must be an NmgAndroidNativeActivity; otherwise this cast throws
        // ClassCastException.
        DisplayCutoutCompat cutouts = ((NmgAndroidNativeActivity) activity).getDisplayCutouts();

        // This is 4 dp rounded to pixels. At density 2.75 it gives 4 * 2.75 + 0.5 = 11.5, so 11
        // px.
        final int padding = (int) ( 4.0f * SCALE + 0.5f );
        
        // Reset per open, so the focus listener below calls showSoftInput once for this dialog.
        m_KeyboardShown = false;
        
        // Create our keyboard
        m_KeyboardEditText = new AppCompatEditText(activity)
        {
            @Override 
            public boolean onKeyPreIme(int keyCode, KeyEvent event) 
            {    
                if ( keyCode == KeyEvent.KEYCODE_BACK )
                {
                    // Back is caught before the IME sees it, and it closes the dialog reporting no
                    // text.
                    closeKeyboard(activity, false);
                    return true; 
                }
                
                return false;
            }

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
            {
                // The text size is cast to int before scaling. A 42.7 px text size gives 42 * 3 /
                // 2 = 63 px.
                int minHeightDesired = ((int) getTextSize() * 3) / 2;
                int minHeightReal = getSuggestedMinimumHeight();

                int measuredHeight = minHeightReal;
                if (measuredHeight < minHeightDesired) {
                    measuredHeight = minHeightDesired;
                    // Set, not added, so repeated measure passes keep the cutout padding.
                    setPadding(cutouts.getSafeInsetLeft(),
                            padding * 2,
                            cutouts.getSafeInsetRight(),
                            cutouts.getSafeInsetBottom());
                }

                measuredHeight += getPaddingBottom() + getPaddingTop();

                // Update the parents size to match the child
                setMeasuredDimension(widthMeasureSpec, measuredHeight);

                // Update the dialogs window to match parent
                if ( m_VirtualKeyboardDialog != null )
                {
                    // Each measure pass pins the dialog window to full width at the bottom edge
                    // (gravity BOTTOM), so it follows the field's new height.
                    WindowManager.LayoutParams wlp = m_VirtualKeyboardDialog.getWindow().getAttributes();
                    wlp.y = 0;
                    wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    m_VirtualKeyboardDialog.getWindow().setAttributes(wlp);

                }
            }
        };  
            
        int inputTypeVariation = 0;
        // Suggestions are enabled only when the flag is set and the type is not the password
        // entry. Every other case forces NO_SUGGESTIONS.
        if (((showFlags & SHOW_FLAGS_SHOW_SUGGESTIONS) == SHOW_FLAGS_SHOW_SUGGESTIONS) &&
            NmgVirtualKeyboardType[vkType] != (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD))
        {
            inputTypeVariation = 0;
        }
        else
        {
            inputTypeVariation = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        }
                            
        // vkType indexes NmgVirtualKeyboardType directly. Values outside 0 to 6 throw
        // ArrayIndexOutOfBoundsException.
        m_KeyboardEditText.setInputType(NmgVirtualKeyboardType[vkType] | inputTypeVariation);

        m_KeyboardEditText.setLayoutParams(new ViewGroup.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        m_KeyboardEditText.setSingleLine(true);

        m_KeyboardEditText.setText(defaultText);
        m_KeyboardEditText.setHint(descriptionText);

        m_KeyboardEditText.setFocusable(true);
        m_KeyboardEditText.setFocusableInTouchMode(true);
        
        // Set colours for where there is no background
        
        m_KeyboardEditText.setTextColor(Color.BLACK);
        m_KeyboardEditText.setVisibility(View.VISIBLE);
            
        // Make keyboard lap across the screen (Block this from 
        // forcing fullscreen due to this corrupting all graphics
        // diplayed under our keyboard.)
        
        m_KeyboardEditText.setImeOptions( EditorInfo.IME_FLAG_NO_EXTRACT_UI ); // Keyboard no fullscreen mode

        // Android 9 and above where we display the cutout do not parent the edit text correctly
        // Fixing it up here with the cutout bounds.
        m_KeyboardEditText.setPadding(  cutouts.getSafeInsetLeft(),
                                        cutouts.getSafeInsetTop(),
                                        cutouts.getSafeInsetRight(),
                                        cutouts.getSafeInsetBottom());
            
        // We need to delay the request to show the keyboard so that we can
        // be sure the OS is ready to show.
        m_KeyboardEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, final boolean hasFocus) 
            {
                // The 200 ms delay is there because showing the soft input straight away on focus
                // can be ignored. The check runs after the delay, so focus lost in the meantime
                // shows nothing.
                m_KeyboardEditText.postDelayed(new Runnable(){
                    public void run()
                    {
                        if ( hasFocus && m_KeyboardShown == false )
                        {
                            InputMethodManager imgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imgr.showSoftInput(m_KeyboardEditText,0);
                            m_KeyboardShown = true;
                        }
                    }
                }, 200);
            }
        });
        
        if ( NmgVirtualKeyboardType[vkType] == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD) )
            m_KeyboardEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            
        // Limit the numbers of text that can be entered.
        if ( maxResultTextLength > -1 )
        {
            // This replaces any existing filters. A maximum of 0 accepts no input. Any value below
            // -1 also means no limit, because only values above -1 install the filter.
            InputFilter[] filters = new InputFilter[1];
            filters[0] = new InputFilter.LengthFilter(maxResultTextLength);
            m_KeyboardEditText.setFilters(filters);
        }

        // A fully transparent field still takes layout space and keeps focus, so typing still
        // reaches the watcher and native (an INVISIBLE view gets no focus).
        if ( (showFlags & SHOW_FLAGS_HIDDEN_TEXT_FIELD) == SHOW_FLAGS_HIDDEN_TEXT_FIELD )
        {
            // Hide the actual text field
            m_KeyboardEditText.setAlpha(0.0f);
        }

        // Allow the user to hit the enter key to exit the keyboard
        m_KeyboardEditText.setOnEditorActionListener(
                new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Check if the enter key was pressed
                        if (actionId == EditorInfo.IME_ACTION_DONE ||
                            (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) ) {
                            NmgDebug.i(TAG, "Keyboard IME_ACTION_DONE");
                            NmgVirtualKeyboard.closeKeyboard(activity, true);
                            return true;
                        }
                        return false;
                    }
                });

        // Add text change listener to detect when new chars are entered
        m_KeyboardEditText.addTextChangedListener(
            new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                }

                // The watcher is attached after setText(defaultText), so the default text is not
                // reported. Only later edits reach native, each as the whole current string.
                public void afterTextChanged(Editable editable) {
                    // Call native
                    CharactersChanged(editable.toString());
                }
            }
        );

        // Create dialog
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, NmgSystem.GetAlertDialogThemeResId());
        m_VirtualKeyboardDialog = dialogBuilder.create();
        m_VirtualKeyboardDialog.setOnDismissListener(
            new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog)
                {
                    // closeKeyboard nulls this field right after cancelling, so a dismissal it
                    // caused finds null here and does not report a second KeyboardDismissed. Only
                    // dismissals from other paths reach closeKeyboard with textAvailable false.
                    if (m_VirtualKeyboardDialog != null)
                    {
                        closeKeyboard(activity,false);
                    }
                }
            });
        // The window never raises the keyboard by itself. Only the delayed showSoftInput does, and
        // resize mode keeps the field above the keyboard.
        m_VirtualKeyboardDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Parent our edit view with activity, padded by the cutout insets.
        m_VirtualKeyboardDialog.setView(m_KeyboardEditText,
            cutouts.getSafeInsetLeft() + padding,
            cutouts.getSafeInsetTop() + padding,
            cutouts.getSafeInsetRight() + padding,
            cutouts.getSafeInsetBottom());

        // Ensure dialog is modified to match size of keyboard from attached test box
        WindowManager.LayoutParams lp = m_VirtualKeyboardDialog.getWindow().getAttributes();

        // layoutInDisplayCutoutMode exists only from API 28.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.P )
        {
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
        }

        lp.gravity = Gravity.BOTTOM;
        // Clearing the dim leaves the content behind the dialog unchanged while typing.
        m_VirtualKeyboardDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        m_VirtualKeyboardDialog.getWindow().setAttributes(lp);
        // Display dialog
        m_VirtualKeyboardDialog.show();

        // Focus is requested only after show(), so the focus listener fires with the field
        // attached to the dialog window.
        m_KeyboardEditText.requestFocus();
            
    }

    public static void closeKeyboard(final Activity activity, final boolean textAvailable)
    {

        activity.runOnUiThread(new Runnable() {
            public void run()
            {

                // This check makes repeated closes (for example an Enter key followed by a done
                // action, or the back key followed by the dismiss listener) report
                // KeyboardDismissed to native only once per dialog.
                if (m_VirtualKeyboardDialog != null)
                {
                    // Native is told before the soft input is hidden and the dialog is cancelled.
                    // m_KeyboardEditText is kept, so getKeyboardResult still returns the entered
                    // text afterwards.
                    KeyboardDismissed(textAvailable);
                    InputMethodManager imgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imgr.hideSoftInputFromWindow(m_KeyboardEditText.getWindowToken(), 0);

                    if (m_VirtualKeyboardDialog != null)
                    {
                        m_VirtualKeyboardDialog.cancel();
                        m_VirtualKeyboardDialog = null;
                    }
                }
            }
        });
    }
                        
    public static void resetKeyboard(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (m_VirtualKeyboardDialog != null) {
                    m_VirtualKeyboardDialog.cancel();
                    m_VirtualKeyboardDialog = null;
                }
                // After a reset, getKeyboardResult returns "" and getKeyboardHeight returns 0.
                m_KeyboardEditText = null;
            }
        });
    }

    public static String getKeyboardResult()
    {
        String text = "";

        if ( m_KeyboardEditText != null )
        {
            text = m_KeyboardEditText.getText().toString();
        }
        
        return text;
    }

    public static int getKeyboardHeight()
    {
        int height = 0;

        if ( m_KeyboardEditText != null )
        {
            Rect r = new Rect();
            // This is the height of the visible display frame of the field's window, and it is 0
            // when there is no field.
            m_KeyboardEditText.getWindowVisibleDisplayFrame(r);
            height = r.height();
        }

        return height;
    }

}
