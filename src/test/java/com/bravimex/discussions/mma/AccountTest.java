/*
 * Robolectric tests of the account screens, driven through the Device rule and the server it
 * holds. start() launches the app, accepts the licence dialog and opens the login screen from the
 * current tab's menu. Each test then types into views and taps labelled buttons. It checks the
 * saved "prefs" values, the texts on screen and whether activities are finishing.
 */
package com.bravimex.discussions.mma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	@Rule
	public final Device device = new Device();
	private Activity login;

	@Before
	public void start() throws Exception {
		device.launch();
		// The licence dialog must be accepted first, since refusing or cancelling it would finish
		// the activity.
		device.tap("Accept");
		device.menu(device.tab(), R.id.menuLogin);
		login = device.next();
	}

	@Test
	public void loginNeedsTheAgreementThenSavesTheUser() throws Exception {
		// Both login buttons stay disabled until the agreement box is ticked.
		assertFalse(login.findViewById(R.id.login_login).isEnabled());
		assertFalse(login.findViewById(R.id.login_new_account).isEnabled());
		device.tap("I agree to the License Agreement");
		assertTrue(login.findViewById(R.id.login_new_account).isEnabled());
		Device.type(login, R.id.login_username, "Moddy");
		// The padded password is saved trimmed, as the assertion below expects.
		Device.type(login, R.id.login_password, " modpass ");
		device.tap("Login");
		SharedPreferences prefs = Device.prefs();
		// These values come from the test server's record for the user who logs in.
		assertEquals("5002", prefs.getString("logged_userid", ""));
		assertEquals("M", prefs.getString("logged_userlevel", ""));
		assertEquals("2001", prefs.getString("logged_modpower", ""));
		assertEquals("modpass", prefs.getString("logged_password", ""));
		assertTrue(login.isFinishing());
	}

	@Test
	public void refusedLoginShowsTheServerMessageAndSavesNothing() throws Exception {
		device.tap("I agree to the License Agreement");
		Device.type(login, R.id.login_username, "bob");
		Device.type(login, R.id.login_password, "wrong");
		device.tap("Login");
		assertTrue(Device.texts().contains("Wrong user name or password."));
		device.tap("Ok");
		assertTrue(login.findViewById(R.id.login_login).isEnabled());
		// Marking the fourth user as banned makes a later login with the right password report the
		// ban instead.
		device.server.users.get(3).banned = true;
		Device.type(login, R.id.login_password, "bobpass");
		device.tap("Login");
		assertTrue(Device.texts().contains("Your account has been banned."));
		// Neither refusal stores a user id, and the login screen stays open.
		assertEquals("0", Device.prefs().getString("logged_userid", "0"));
		assertFalse(login.isFinishing());
	}

	@Test
	public void newAccountIsRefusedForATakenNameThenMadeAndLogsInWithTheMailedPassword() throws Exception {
		device.tap("I agree to the License Agreement");
		device.tap("New Account");
		Activity account = device.next();
		Device.type(account, R.id.newact_username, "Alice");
		Device.type(account, R.id.newact_email, "carol@mail.example");
		Device.type(account, R.id.newact_age, "30");
		device.tap("Create Account");
		assertTrue(Device.texts().contains("That user name is already taken."));
		device.tap("Ok");
		// Ok closes the new-account screen even after a refusal, so the test opens it again.
		assertTrue(account.isFinishing());
		device.tap("New Account");
		account = device.next();
		Device.type(account, R.id.newact_username, "carol");
		Device.type(account, R.id.newact_email, "carol@mail.example");
		Device.type(account, R.id.newact_age, "30");
		device.tap("Create Account");
		assertTrue(Device.texts().contains("Account created! Your password has been sent to carol@mail.example."));
		device.tap("Ok");
		Device.type(login, R.id.login_username, "carol");
		// The password that the test server recorded as mailed logs the new user in.
		Device.type(login, R.id.login_password, device.server.outbox.get("carol"));
		device.tap("Login");
		assertEquals("5005", Device.prefs().getString("logged_userid", "0"));
	}

	@Test
	public void forgotPasswordHasTheServerMailIt() throws Exception {
		// The forgot-password screen opens without the agreement box being ticked.
		device.tap("Forgot Password");
		Activity send = device.next();
		Device.type(send, R.id.sendpass_username, "alice");
		Device.type(send, R.id.sendpass_email, "alice@mail.example");
		device.tap("Send Password");
		assertTrue(Device.texts().contains("Your password has been sent to alice@mail.example."));
		assertEquals("alicepass", device.server.outbox.get("alice"));
		device.tap("Ok");
		assertTrue(send.isFinishing());
	}

	@Test
	public void logoutFromTheMenuForgetsTheUser() throws Exception {
		device.tap("I agree to the License Agreement");
		Device.type(login, R.id.login_username, "Admin");
		Device.type(login, R.id.login_password, "adminpass");
		device.tap("Login");
		// An admin login shows the admin item in the tab's options menu; after logout it is hidden
		// and the login item shows again.
		assertTrue(Device.options(device.tab()).findItem(R.id.menuAdmin).isVisible());
		device.menu(device.tab(), R.id.menuLogout);
		// Logout resets all four saved values to "0".
		for (String key : new String[] {"logged_userid", "logged_password", "logged_userlevel", "logged_modpower"})
			assertEquals("0", Device.prefs().getString(key, ""));
		assertTrue(Device.options(device.tab()).findItem(R.id.menuLogin).isVisible());
		assertFalse(Device.options(device.tab()).findItem(R.id.menuAdmin).isVisible());
	}
}
