/*
 * Follows a chain of activity starts under Robolectric. Each intent is resolved through the
 * package manager, and its activity is built and set up to resumed. The activity's content view is
 * drawn once. The intent that activity started next becomes the following one, until an activity
 * starts nothing.
 */
package org.nordemex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start command (README): launches the app as Android does, with the launcher intent or, when
 * -Durl=... is given, a VIEW intent for that URL, runs each activity it starts to resumed and
 * prints the app's log lines. Not part of the test run (its name matches no test pattern).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();
        // An empty url, which is the default when -Durl is not given, selects the package's
        // launcher intent instead of a VIEW intent.
        String url = System.getProperty("url", "");
        Intent intent = url.isEmpty()
                ? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        while (intent != null)
        {
            ResolveInfo target = context.getPackageManager().resolveActivity(intent, 0);
            System.out.println("START " + intent + " -> " + target.activityInfo.name);
            // The class is loaded by the name the resolver returned, so whichever activity the
            // intent resolves to is the one that runs.
            Class<? extends Activity> activityClass = Class.forName(target.activityInfo.name).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
            // A frame is drawn, as the window would be on a device.
            View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            // The child is null when the activity set no content view, and then nothing is drawn.
            if (content != null)
            {
                content.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
            }
            System.out.println("RESUMED " + activity.getLocalClassName() + (activity.isFinishing() ? " (finishing)" : ""));
            // Takes the next intent this activity started, so only the first one per activity is
            // followed. A null, when it started none, ends the loop.
            intent = shadowOf(activity).getNextStartedActivity();
        }
    }
}
