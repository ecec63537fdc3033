/*
 * Runs the older splash screen under Robolectric against the test server. On the online path the
 * splash stores the advert and instruction URLs in preferences, shows the advert with a skip
 * button, and goes to the older login when skip is clicked. The second test shows that it still
 * ends at the older login when there is no network, and when the server cannot be reached.
 */
package com.landatro.mobilemrb.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import com.landatro.mobilemrb.MainApplication;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.TestEnv;
import com.landatro.mobilemrb.common.utils.PrefKeys;
import com.zhuxing.frame.utils.SPUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** The older splash (ui.WelcomeActivity): token, get_url, advert, then the older login. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    private StandInServer server;

    @Before
    public void setUp() {
        server = TestEnv.server();
    }

    @Test
    public void splashStoresTheUrlsShowsTheAdvertAndGoesToLogin() {
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        View skip = activity.findViewById(R.id.redict_btn);
        // The skip button becoming visible is the sign that the token and get_url requests have
        // answered and the advert step has been reached.
        TestEnv.waitUntil(() -> skip.getVisibility() == View.VISIBLE);

        Context ctx = MainApplication.getContext();
        assertTrue(((String) SPUtils.get(ctx, PrefKeys.AD_URL, "")).endsWith("/app/get_image?imageName=splash_720"));
        assertTrue(((String) SPUtils.get(ctx, PrefKeys.H5_URL, "")).endsWith("/page/instruction"));
        // The welcome picture is hidden once the advert is shown.
        assertEquals(View.GONE, activity.findViewById(R.id.welcome_img).getVisibility());

        skip.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserLoginActivity.class.getName(), next.getComponent().getClassName());
        // The splash finishes itself when it moves on to login, so it is no longer on the back
        // stack.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void splashGoesToLoginWithoutNetworkAndWhenTheTokenRequestFails() {
        // no network: the welcome picture, then login
        ConnectivityManager cm = (ConnectivityManager) MainApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The connected network info is kept so that it can be restored for the second half of the
        // test.
        android.net.NetworkInfo connected = cm.getActiveNetworkInfo();
        // A null active network makes the app see no connection, so it shows the welcome picture
        // and goes straight to login.
        shadowOf(cm).setActiveNetworkInfo(null);
        WelcomeActivity offline = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        TestEnv.waitUntil(offline::isFinishing);
        assertEquals(UserLoginActivity.class.getName(), shadowOf(offline).getNextStartedActivity().getComponent().getClassName());

        // network, but the server does not answer: login all the same
        shadowOf(cm).setActiveNetworkInfo(connected);
        // The server property is pointed at port 1 on the loopback address, where nothing listens,
        // so the token request fails and the failure path leads to login.
        System.setProperty("mobilemrb.server", "http://127.0.0.1:1/webapp");
        WelcomeActivity failing = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        TestEnv.waitUntil(failing::isFinishing);
        assertEquals(UserLoginActivity.class.getName(), shadowOf(failing).getNextStartedActivity().getComponent().getClassName());
    }
}
