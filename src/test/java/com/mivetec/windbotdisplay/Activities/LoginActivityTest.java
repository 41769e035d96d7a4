/*
 * Exercises sign-in under Robolectric against a local SensorServer that serves recorded sensor
 * data. The test does the web view's work: it fetches the sign-in URL the login screen loaded,
 * stops at the redirect, and hands that URL to the web view client. One test signs in from the
 * device list and checks the account name and logout. The other feeds a wrong token and checks the
 * error message and cancel.
 */
package com.mivetec.windbotdisplay.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.mivetec.windbotdisplay.Activities.Devices.Devices;
import com.mivetec.windbotdisplay.R;
import com.mivetec.windbotdisplay.api.ApiConnectionManager;
import com.mivetec.windbotdisplay.api.ApiSession;
import com.mivetec.windbotdisplay.api.DataStore;
import com.mivetec.windbotdisplay.settings.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Paths;

import standin.SensorServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest
{
    private static SensorServer server;

    @Before
    public void setUp() throws Exception
    {
        // The server is started only once and kept in a static field across tests. Its address is
        // published as the mivetec.server property.
        if (server == null)
        {
            server = SensorServer.start(Paths.get("stubs/standin/sensor-data.txt"), 0, SensorServer.DEFAULT_TOKEN);
            System.setProperty("mivetec.server", server.address());
        }
        // Settings, the data store and the connection manager are set up before every test, since
        // Robolectric gives each test a fresh application.
        Context context = RuntimeEnvironment.getApplication();
        Settings.getInstance().initialize(context);
        DataStore.getInstance().startSource(context);
        ApiConnectionManager.getInstance().setAppContext(context);
    }

    /** Opens the sign-in page in the login screen's web view and hands the page's redirect to the web view client. */
    private static WebView openSignInPage(LoginActivity login)
    {
        login.findViewById(R.id.login_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The web view sits inside the dialog that the login button opens.
        return (WebView) dialog.findViewById(R.id.web_view);
    }

    private static void finishPage(WebView web, String url)
    {
        // Calls onPageFinished directly with the given URL, standing in for a web view that
        // reached that page.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
    }

    /** Runs the main looper until the account-details task has ended (its progress dialog is gone). */
    private static void waitForDetails(Activity login) throws InterruptedException
    {
        // Polls up to 200 times, 50 ms apart (about ten seconds). It stops early when the activity
        // finishes or when a dialog other than a progress dialog, such as the error dialog, is
        // showing.
        for (int i = 0; i < 200 && !login.isFinishing(); i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog latest = ShadowDialog.getLatestDialog();
            // A progress dialog means the details task is still running, so only other dialogs end
            // the wait.
            if (latest != null && !(latest instanceof android.app.ProgressDialog) && latest.isShowing())
            {
                return;
            }
            Thread.sleep(50);
        }
    }

    @Test
    public void signInFromDevicesShowsAccountNameAndLogoutClearsIt() throws Exception
    {
        ActivityController<Devices> devices = Robolectric.buildActivity(Devices.class).setup();
        devices.get().findViewById(R.id.devices_login_out_button).performClick();
        Intent next = shadowOf(devices.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        WebView web = openSignInPage(login);
        // The web view's part: load the sign-in page the app asked for and stop at its redirect.
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        // Redirects are not followed, so the Location header that carries the token can be read.
        page.setInstanceFollowRedirects(false);
        String redirect = page.getHeaderField("Location");
        // The redirect must use the app's scheme and carry the token in the fragment after
        // access_token=.
        assertTrue(redirect, redirect.startsWith("windbotdisplay://login#access_token="));
        finishPage(web, redirect);
        waitForDetails(login);

        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // Pause and resume make Devices show the session that was just started.
        devices.pause().resume();
        TextView name = devices.get().findViewById(R.id.devices_account_name);
        // Only the prefix is checked, so text after the account name is allowed.
        assertTrue(name.getText().toString(), name.getText().toString().startsWith("Test Sailor"));

        devices.get().findViewById(R.id.devices_login_out_button).performClick();
        assertFalse(ApiSession.getInstance().isLoggedIn());
        // Logging out clears the session and sets the same name view to the word login.
        assertEquals("login", name.getText().toString());
    }

    @Test
    public void badTokenIsRefusedAndCancelCloses() throws Exception
    {
        // The reset comes first so that a session left by the other test cannot hide the refusal.
        ApiSession.getInstance().reset();
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        // A redirect whose token is not the server's token.
        finishPage(openSignInPage(login), "windbotdisplay://login#access_token=notTheToken");
        waitForDetails(login);

        assertFalse(ApiSession.getInstance().isLoggedIn());
        // On failure the login screen stays open and shows an error dialog.
        assertFalse(login.isFinishing());
        TextView error = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.error_message);
        assertEquals("Failed to log in", error.getText().toString());

        login.findViewById(R.id.login_button_cancel).performClick();
        assertTrue(login.isFinishing());
        // Cancel must finish the screen with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
    }
}
