// Host stand-in: Robolectric has no shadow for android.app.NativeActivity, whose onCreate looks for
// the native engine's library. This shadow runs only Activity.onCreate, so the native activity can
// start, pause, stop and be destroyed under Robolectric.
package stubs.host;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity
{
    @RealObject
    private NativeActivity realActivity;

    @Implementation
    protected void onCreate(Bundle savedInstanceState)
    {
        // Runs only Activity's onCreate, which Android requires an activity's onCreate to call, or
        // it throws.
        Shadow.directlyOn(realActivity, Activity.class, "onCreate", ClassParameter.from(Bundle.class, savedInstanceState));
    }
}
