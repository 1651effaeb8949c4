/*
 * Drives NmgFacebook as the engine does. ShadowFacebook replaces the wrapper's static result
 * callbacks, so each outcome lands in calls as a line of text, for example "login 2". Login starts
 * the Facebook login screen, and the login helper answers it through the shadow activity with a
 * chosen result code and data. Like status and profile are answered on the main looper, so tests
 * idle it before they assert. tearDown logs out, deinitialises and unregisters the wrapper so the
 * next test starts with no session and no listener left over.
 */
package org.nordemex.NmgFacebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.appevents.AppEventsLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nordemex.NmgAppStartUp.NmgAppStartUpNativeActivity;
import org.nordemex.NmgSystem.NmgActivityEventsBroadcast;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FacebookTest.ShadowFacebook.class)
public class FacebookTest
{
    /**
     * A synchronized list, so callbacks added from any thread stay consistent with what the test
     * reads.
     */
    static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    @Implements(NmgFacebook.class)
    public static class ShadowFacebook
    {
        @Implementation
        protected static void onLoginComplete(int response) { calls.add("login " + response); }

        @Implementation
        protected static void onCheckLikeComplete(int response, boolean likeStatus) { calls.add("like " + response + " " + likeStatus); }

        @Implementation
        protected static void onProfileComplete(int response, String profileData) { calls.add("profile " + response + " " + profileData); }
    }

    private ActivityController<NmgAppStartUpNativeActivity> controller;
    private NmgAppStartUpNativeActivity activity;
    private NmgFacebook facebook;

    @Before
    public void setUp()
    {
        calls.clear();
        controller = Robolectric.buildActivity(NmgAppStartUpNativeActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        activity = controller.get();
        facebook = new NmgFacebook();
    }

    @After
    public void tearDown()
    {
        facebook.Logout();
        facebook.Deinitialise();
        // Removes this wrapper from the static activity-events broadcast, so a later test's
        // activity results can't reach it.
        NmgActivityEventsBroadcast.UnregisterEventsListener(facebook);
        controller.pause().stop().destroy();
    }

    /** Login as the engine calls it; the test answers for the Facebook login screen. */
    private void login(int resultCode, Intent data)
    {
        facebook.Login();
        // Takes the intent that Login started and delivers the given result for it, as if the
        // login screen had finished.
        Intent screen = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(screen, resultCode, data);
    }

    private static Intent account()
    {
        // id, name and a likes list make the result a full account. An OK result without them
        // fails, as the first test shows.
        return new Intent().putExtra("id", "1001").putExtra("name", "Ana Lee").putExtra("likes", new String[] {"page7"});
    }

    private static void idle()
    {
        // Runs the tasks queued on the main looper, where the Graph responses are delivered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loginOutcomesReachNativeAndAnOpenSessionAnswersOnce()
    {
        facebook.Initialise(new String[] {"public_profile", "user_likes"}, activity);
        assertFalse(facebook.LoggedIn());
        login(Activity.RESULT_CANCELED, null);
        login(Activity.RESULT_OK, null);
        // A cancel reports 4 and an OK without account data reports 3; neither of them leaves a
        // session.
        assertEquals(List.of("login 4", "login 3"), calls);
        assertFalse(facebook.LoggedIn());

        calls.clear();
        login(Activity.RESULT_OK, account());
        assertEquals(List.of("login 2"), calls);
        assertTrue(facebook.LoggedIn());
        // The session's permissions are exactly the ones passed to Initialise.
        assertEquals(Set.of("public_profile", "user_likes"), AccessToken.getCurrentAccessToken().getPermissions());

        calls.clear();
        facebook.Login();
        // With a session already open, Login reports 2 at once instead of opening the screen
        // again.
        assertEquals("one result for an open session", List.of("login 2"), calls);
        assertNull("and no second login", shadowOf(activity).getNextStartedActivity());

        facebook.Logout();
        assertFalse(facebook.LoggedIn());
    }

    @Test
    public void likeStatusAndProfileComeFromGraphAndFailWithoutASession() throws Exception
    {
        facebook.Initialise(new String[] {"public_profile", "user_likes"}, activity);
        facebook.CheckLikeStatus("page7");
        facebook.FetchFullProfile();
        // Without a session both calls fail at once with 3, before any looper idle: like is false
        // and the profile is empty.
        assertEquals("no session: failure at once", List.of("like 3 false", "profile 3 "), calls);

        login(Activity.RESULT_OK, account());
        calls.clear();
        facebook.CheckLikeStatus("page7");
        facebook.CheckLikeStatus("page8");
        facebook.FetchFullProfile();
        idle();
        // page7 is in the account's likes and page8 is not; both checks succeed with 2 and answer
        // in request order.
        assertEquals(List.of("like 2 true", "like 2 false"), calls.subList(0, 2));
        // The profile callback carries JSON after its "profile 2 " prefix.
        JSONObject profile = new JSONObject(calls.get(2).substring("profile 2 ".length()));
        assertEquals("1001", profile.getString("id"));
        assertEquals("Ana Lee", profile.getString("name"));
    }

    @Test
    public void likeStatusWithoutThePermissionIsAFailure()
    {
        facebook.Initialise(new String[] {"public_profile"}, activity);
        login(Activity.RESULT_OK, account());
        calls.clear();
        facebook.CheckLikeStatus("page7");
        idle();
        // Without the user_likes permission the check fails with 3, even with a session and a page
        // that is liked.
        assertEquals(List.of("like 3 false"), calls);
    }

    @Test
    public void installAndPurchaseAreLoggedAsAppEvents()
    {
        // AppEventsLogger keeps logged events in a static list, which is read by reflection and
        // cleared so the indexes below count from this test.
        List<Bundle> events = ReflectionHelpers.getStaticField(AppEventsLogger.class, "s_loggedEvents");
        events.clear();
        facebook.Initialise(new String[] {"public_profile"}, activity);
        facebook.PublishInstall("424242");
        facebook.LogPurchase(0.99, "EUR", "GPA.1234");

        // The first event comes before the install event and is not checked here. The install
        // event is at index 1 and the purchase at index 2.
        assertEquals(3, events.size());
        assertEquals("fb_mobile_activate_app", events.get(1).getString("_eventName"));
        assertEquals("424242", events.get(1).getString("fb_app_id"));
        Bundle purchase = events.get(2);
        assertEquals("fb_mobile_purchase", purchase.getString("_eventName"));
        // The amount is stored as the text "0.99", not as a number.
        assertEquals("0.99", purchase.getString("_valueToSum"));
        assertEquals("EUR", purchase.getString("fb_currency"));
        assertEquals("GPA.1234", purchase.getString("transactionId"));
    }
}
