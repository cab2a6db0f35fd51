/*
 * Runs the start screen's register, log-in and Facebook flows under Robolectric against the
 * backend from TestHost.backend(), typing into form fields and clicking submit buttons. Server
 * answers arrive asynchronously, so awaitToast() and awaitWizard() idle until a toast or a started
 * activity appears. A successful flow opens WizardActivity, sets the user store's activity index
 * to 2 and finishes the start screen. launch() rebuilds the screen whenever a test needs a fresh
 * form.
 */
package com.drarator.smartdrivingapp.fragments;

import android.content.Intent;
import android.widget.EditText;

import com.drarator.smartdrivingapp.R;
import com.drarator.smartdrivingapp.SmartDrivingApp;
import com.drarator.smartdrivingapp.TestHost;
import com.drarator.smartdrivingapp.activities.MainActivity;
import com.drarator.smartdrivingapp.activities.WizardActivity;
import com.drarator.smartdrivingapp.datamanagers.UserStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Register, log in and Facebook sign-in from the start screen. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Static counter that gives each registration in the run a new nickname and email, since a
     * repeated one is rejected as already taken.
     */
    private static int sSeq;
    private MainActivity mMain;

    @Before
    public void setUp() {
        TestHost.backend();
        launch();
    }

    /** Opens the start screen (index 1, as a new user or after log out). */
    private void launch() {
        // Setting index 1 before the build makes MainActivity show the start screen.
        SmartDrivingApp.setAvtivityIndex(1);
        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestHost.idle();
    }

    private void click(int id) {
        mMain.findViewById(id).performClick();
        TestHost.idle();
    }

    private void type(int id, String text) {
        ((EditText) mMain.findViewById(id)).setText(text);
    }

    /**
     * Opens the registration form, fills all four fields and submits; the password and its repeat
     * are passed separately so a mismatch can be tested.
     */
    private void register(String nickname, String email, String password, String repeat) {
        click(R.id.startEnterRegisterButton);
        type(R.id.startRegistrationUserName, nickname);
        type(R.id.startRegistrationEmail, email);
        type(R.id.startRegistrationPassword, password);
        type(R.id.startRegistrationPassword2, repeat);
        click(R.id.startRegistrationSubmit);
    }

    /** The first toast since ShadowToast.reset(). */
    private String awaitToast() {
        // Idles with a limit of 10000 until at least one toast has been shown.
        TestHost.idleUntil(() -> ShadowToast.shownToastCount() > 0, 10000);
        return ShadowToast.getTextOfLatestToast();
    }

    private void awaitWizard() {
        // Peeking waits without consuming the intent; getNextStartedActivity then removes it.
        TestHost.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 10000);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WizardActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, UserStore.getInstance().getActivity());
        assertTrue(mMain.isFinishing());   // Back from the wizard does not return to the start screen
    }

    @Test
    public void registerStoresTheUserMirrorsItOnTheTripServerAndOpensTheWizard() throws Exception {
        String nick = "driver" + (++sSeq), email = nick + "@mail.example";
        register(nick, email, "secret", "secret");
        awaitWizard();
        assertEquals(email, UserStore.getInstance().getUserEmail());
        assertEquals(nick, UserStore.getInstance().getUserNickname());
        // The registration stored a non-empty API key along with the email and nickname.
        assertFalse(UserStore.getInstance().getApiKey().isEmpty());
        // the trip server already holds the account under the same id
        assertEquals(409, postJson(TestHost.backend().tripUrl() + "fl_user",
                "{\"id\":\"" + UserStore.getInstance().getUserID() + "\",\"email\":\"" + email + "\"}"));

        // the server's own errors come back as one toast, a line each
        launch();
        // Clears earlier toasts so awaitToast() returns the one caused by the repeated
        // registration.
        ShadowToast.reset();
        register(nick, email, "secret", "secret");
        // Both the nickname and the email clash, and the two server messages are joined by a
        // newline.
        assertEquals("Nickname " + nick + " is already taken\nEmail " + email + " is already registered", awaitToast());
    }

    @Test
    public void registerFormChecksComeBeforeTheServer() {
        // A blank email counts as empty and is rejected with fields_empty before any request.
        register("driver", "  ", "secret", "secret");
        assertEquals(mMain.getString(R.string.fields_empty), ShadowToast.getTextOfLatestToast());
        type(R.id.startRegistrationEmail, "x@mail.example");
        // With the email filled, a repeat that differs from the password gives
        // password_not_equals.
        type(R.id.startRegistrationPassword2, "secret2");
        click(R.id.startRegistrationSubmit);
        assertEquals(mMain.getString(R.string.password_not_equals), ShadowToast.getTextOfLatestToast());
        // Neither check reached the server, so no activity was started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void logInShowsTheServersMessageThenOpensTheWizard() {
        String nick = "driver" + (++sSeq), email = nick + "@mail.example";
        register(nick, email, "secret", "secret");
        awaitWizard();
        // Logging out clears the stored user, so the nickname checked at the end comes from the
        // log-in.
        UserStore.getInstance().logOut();

        launch();
        click(R.id.startEnterLoginButton);
        type(R.id.startLoginYourEmail, email);
        type(R.id.startLoginPassword, "wrong");
        ShadowToast.reset();
        click(R.id.startLoginSubmit);
        // The wrong password shows the server's message as a toast, and no wizard opens.
        assertEquals("Wrong email or password", awaitToast());
        type(R.id.startLoginPassword, "secret");
        click(R.id.startLoginSubmit);
        awaitWizard();
        assertEquals(nick, UserStore.getInstance().getUserNickname());
    }

    @Test
    public void facebookSignInAuthenticatesTheDetailedPerson() throws Exception {
        // The Facebook flow reads its person from the JSON resource named by the
        // smartdriving.facebook.file property.
        System.setProperty("smartdriving.facebook.file",
                new File(AccountTest.class.getResource("/facebook-sample.json").toURI()).getPath());
        click(R.id.startEnterFBButton);
        awaitWizard();
        assertEquals("anna.driver@example.com", UserStore.getInstance().getUserEmail());
        // The email and the nickname come from that file.
        assertEquals("Anna Driver", UserStore.getInstance().getUserNickname());
    }

    /**
     * Sends one JSON POST and returns only the HTTP status code; the body is UTF-8 encoded and the
     * stream is closed before the response is read.
     */
    private static int postJson(String url, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes("UTF-8"));
        }
        // getResponseCode() returns error statuses such as 409 without throwing, so a conflict can
        // be compared directly.
        return connection.getResponseCode();
    }
}
