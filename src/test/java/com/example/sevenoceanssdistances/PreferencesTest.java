/*
 * Drives the Preferences registration screen, and MainActivity's check that opens it, under
 * Robolectric against the SqlServerStandIn database. register() fills the form, submit() clicks
 * Submit with System.exit turned into an exception, and customer() reads app_customer back through
 * MainActivityTest.query. The boolean "abc" in the MyPreferences file marks a finished
 * registration: Submit is expected to set it, and MainActivity opens Preferences while it is
 * unset.
 */
package com.example.sevenoceanssdistances;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.sql.ResultSet;

import sqlserver.SqlServerStandIn;
import support.app.sevenoceanssdistances.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	@BeforeClass
	public static void server() throws Exception {
		SqlServerStandIn.start();
	}

	static SharedPreferences settings() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
	}

	/**
	 * A null email leaves whatever the screen put in the field, such as the device account's
	 * address. profile is a Spinner position, where 0 is --Select Profile--.
	 */
	static Preferences register(String email, int profile) {
		Preferences screen = Robolectric.buildActivity(Preferences.class).setup().get();
		if (email != null) {
			((EditText) screen.findViewById(R.id.username)).setText(email);
		}
		((Spinner) screen.findViewById(R.id.business_profile)).setSelection(profile);
		return screen;
	}

	/** Clicks Submit with System.exit, the device's part, kept from ending the test JVM; true if it exited. */
	static boolean submit(Preferences screen) {
		SecurityManager device = System.getSecurityManager();
		// This manager lets every permission through but throws on exit, which the catch turns
		// into true. The JVM must allow setSecurityManager, which from Java 18 takes
		// -Djava.security.manager=allow.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("System.exit(" + status + ")");
			}
		});
		try {
			// On this screen btn_speed is the Submit button.
			screen.findViewById(R.id.btn_speed).performClick();
			return false;
		} catch (SecurityException exited) {
			return true;
		} finally {
			// Restoring the earlier manager, even after an exit, keeps the exit trap from
			// outliving this click.
			System.setSecurityManager(device);
		}
	}

	static ResultSet customer(String email) throws Exception {
		// count(*) over () repeats the number of matching rows on each row, so column 2 shows
		// whether the email is stored once.
		return MainActivityTest.query("select bid, count(*) over () from app_customer where email_id=?", email);
	}

	@Test
	public void firstRunShowsRegistrationUntilRegistered() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(Preferences.class.getName(), started.getComponent().getClassName());

		// commit() writes at once, so the next MainActivity sees the flag and starts no activity.
		settings().edit().putBoolean("abc", true).commit();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void submitStoresTheUserThenUpdatesTheRow() throws Exception {
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
				.addAccount(new Account("owner@example.com", "com.example"));
		Preferences screen = register(null, 1);
		assertEquals("owner@example.com", ((EditText) screen.findViewById(R.id.username)).getText().toString());
		Spinner profiles = (Spinner) screen.findViewById(R.id.business_profile);
		assertEquals(5, profiles.getCount());
		assertEquals("--Select Profile--", profiles.getItemAtPosition(0).toString());
		assertEquals("Charterer", profiles.getItemAtPosition(1).toString());

		assertTrue(submit(screen));
		assertTrue(settings().getBoolean("abc", false));
		ResultSet row = customer("owner@example.com");
		assertTrue(row.next());
		// Profile 1, Charterer, is expected to be stored as bid "4"; a second submit with Port
		// Agent must change it to "3" and leave one row.
		assertEquals("4", row.getString(1));

		assertTrue(submit(register("owner@example.com", 2))); // Port Agent
		row = customer("owner@example.com");
		assertTrue(row.next());
		assertEquals("3", row.getString(1));
		assertEquals("1", row.getString(2));
	}

	@Test
	public void submitChecksTheEmailAndTheProfile() throws Exception {
		Preferences screen = register("not an e-mail", 1);
		// A bad email keeps the screen open with an error on the field and writes nothing; profile
		// 0 is checked the same way below.
		assertFalse(submit(screen));
		assertEquals("Invalid email ID", ((EditText) screen.findViewById(R.id.username)).getError());
		assertFalse(customer("not an e-mail").next());

		assertFalse(submit(register("nobody@example.com", 0)));
		assertFalse(customer("nobody@example.com").next());

		Preferences dropped = register("nobody@example.com", 1);
		dropped.connect.close(); // the connection drops: the screen stays and says so
		assertFalse(submit(dropped));
		// The toast carries the closed connection's exception message, and neither the row nor the
		// flag is written.
		assertEquals("Invalid state, the Connection object is closed.", ShadowToast.getTextOfLatestToast());
		assertFalse(customer("nobody@example.com").next());
		assertFalse(settings().getBoolean("abc", false));

		// Capital letters, dots and a hyphen in the domain must all pass the email check.
		assertTrue(submit(register("Ops.Desk@mail.Port-1.example.com", 1)));
	}

	@Test
	public void cancelGoesToTheHomeScreen() {
		Preferences screen = register(null, 0);
		// button2 is Cancel, which starts the home screen instead of simply finishing.
		screen.findViewById(R.id.button2).performClick();
		Intent home = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
	}
}
