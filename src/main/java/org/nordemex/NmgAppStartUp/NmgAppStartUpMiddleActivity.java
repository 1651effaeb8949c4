package org.nordemex.NmgAppStartUp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

/**
 * Shows a black screen and then starts the native activity.
 *
 */
public class NmgAppStartUpMiddleActivity extends Activity
{
    private static final String TAG = "StartUpMiddleActivity";
    /**
     * Set on the first draw and never cleared here, so every later creation of this activity skips
     * the black screen and forwards straight away.
     */
    public static boolean s_hasStarted = false;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.v(TAG, "onCreate");

        super.onCreate(savedInstanceState);

        // The immersive flags, IMMERSIVE_STICKY in particular, exist only from API 19.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            View decorView = getWindow().getDecorView();

            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
            uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

            decorView.setSystemUiVisibility(uiOptions);
        }

        if (s_hasStarted == true)
        {
            // Start the real native activity
            Intent intent = new Intent(this, NmgAppStartUpNativeActivity.class);
            startActivity(intent);

            finish();
        }
        else
        {
            // Draw black screen until this activity stops and nativeActivity is started
            final Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.BLACK);

            View rootView = new View(this)
            {
                @Override
                protected void onDraw(Canvas canvas)
                {
                    // The black fill is drawn before the launch, so at least one black frame
                    // shows.
                    canvas.drawRect(0, 0, getWidth(), getHeight(), paint);

                    // onDraw can run more than once; the flag makes sure the native activity is
                    // started a single time.
                    if (s_hasStarted == false)
                    {
                        s_hasStarted = true;

                        // Start the real native activity
                        Intent intent = new Intent(NmgAppStartUpMiddleActivity.this, NmgAppStartUpNativeActivity.class);
                        startActivity(intent);

                        finish();
                    }
                }
            };

            setContentView(rootView);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        Log.v(TAG, "onDestroy");
    }

}
