package com.example.sevenoceanssdistances;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import sqlserver.SqlServerStandIn;
import support.app.sevenoceanssdistances.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Only the first start() in the JVM binds port 1433 and runs the scripts. Later calls, here or
	 * in PreferencesTest, return null and leave the data as earlier tests left it.
	 */
	@BeforeClass
	public static void server() throws Exception {
		SqlServerStandIn.start();
	}

	/** Reads so_distance through the stand-in, as the app does. */
	static ResultSet query(String sql, String... values) throws Exception {
		// Loading the class registers jTDS with DriverManager, which can then resolve the
		// jdbc:jtds URL.
		Class.forName("net.sourceforge.jtds.jdbc.Driver");
		// Each call opens a new connection. The server gives it its own H2 connection to the same
		// in-memory database, so it sees the rows that the app's connection wrote.
		Connection connection = DriverManager.getConnection("jdbc:jtds:sqlserver://127.0.0.1:1433/so_distance;user=sa;password=test");
		PreparedStatement statement = connection.prepareStatement(sql);
		for (int i = 0; i < values.length; i++) {
			// JDBC numbers parameters from 1, so values[i] fills the (i+1)-th ?. Every value is
			// bound as a string.
			statement.setString(i + 1, values[i]);
		}
		// The ResultSet starts before its first row, so callers must call next() before reading.
		return statement.executeQuery();
	}

	static MainActivity start() {
		// setup() runs create, start and resume and makes the window visible. Work done in
		// onCreate, such as filling the port adapters, is therefore finished before a test looks.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	static String text(MainActivity activity, int id) {
		// Works for any view that is a TextView; any other view throws ClassCastException.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Picks a suggestion as the drop-down does: the text goes into the field, then its item click. */
	static void pick(MainActivity activity, int field, String port) {
		AutoCompleteTextView view = (AutoCompleteTextView) activity.findViewById(field);
		ListAdapter adapter = view.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Matches on toString(), the "City,Country" text of a StringWithTag, not on its tag.
			if (adapter.getItem(i).toString().equals(port)) {
				// Passing false keeps the field from filtering, so no drop-down opens while the
				// text is set.
				view.setText(port, false);
				// A throwaway ListView over the same adapter serves as the drop-down list, so
				// position i in the parent the listener receives is the matched item.
				ListView list = new ListView(activity);
				list.setAdapter(adapter);
				view.getOnItemClickListener().onItemClick(list, null, i, i);
				return;
			}
		}
		// Reached when no suggestion's text equals port exactly, for example when the ports failed
		// to load.
		throw new AssertionError(port + " is not offered");
	}

	static void setSpeed(MainActivity activity, String knots) {
		activity.findViewById(R.id.btn_speed).performClick();
		// Takes whichever dialog was shown last, which must be the speed dialog holding speed_txt
		// and speedBtn.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.speed_txt)).setText(knots);
		dialog.findViewById(R.id.speedBtn).performClick();
	}

	@Test
	public void launchesWithNoDatabaseListening() {
		System.setProperty("so_distance.server", "127.0.0.2");
		try {
			MainActivity activity = start();
			assertNotNull(activity.findViewById(R.id.fromauto_text));
			assertNotNull(activity.findViewById(R.id.autoCompleteTextView1));
			assertEquals(View.INVISIBLE, activity.findViewById(R.id.btn_speed).getVisibility());
			assertEquals("VOYAGE DAYS AT 14 KTS", text(activity, R.id.textView003));
			assertNotNull(ShadowToast.getLatestToast()); // the ports could not be loaded
		} finally {
			// System properties are JVM-wide, so the address is restored even when an assertion
			// fails; otherwise later tests would find no database.
			System.setProperty("so_distance.server", "127.0.0.1");
		}
	}

	@Test
	public void startOffersPortsWithTheirCountries() {
		MainActivity activity = start();
		for (int field : new int[] { R.id.fromauto_text, R.id.autoCompleteTextView1 }) {
			ListAdapter ports = ((AutoCompleteTextView) activity.findViewById(field)).getAdapter();
			// The sample data gives both fields five ports. Position 3 is Houston, whose tag is
			// the String "4" because every column comes back from the server as NVARCHAR.
			assertEquals(5, ports.getCount());
			assertEquals("Houston,United States", ports.getItem(3).toString());
			assertEquals("4", ((StringWithTag) ports.getItem(3)).tag);
		}
	}

	@Test
	public void lookupShowsEveryRouteEitherWayRound() {
		MainActivity activity = start();
		// With the to-port picked first, the lookup must run on whichever pick completes the pair.
		pick(activity, R.id.autoCompleteTextView1, "Houston,United States"); // the to-port first
		pick(activity, R.id.fromauto_text, "Mumbai,India"); // stored from Houston to Mumbai
		// Each field holds one line per route, each line ended by a newline, and the lines of all
		// the fields line up by route; the first route has an empty name. Days are distance / (14
		// * 24), so 12040 / 336 = 35.833 is shown as 35.83.
		assertEquals("12040\n9985\n11920\n12680\n", text(activity, R.id.shortest_dis));
		assertEquals("12300\n10150\n12100\n12900\n", text(activity, R.id.longest_dis));
		assertEquals("\nVia Suez\nVia Cape\nVia Panama\n", text(activity, R.id.root));
		assertEquals("35.83\n29.72\n35.48\n37.74\n", text(activity, R.id.shortest_v));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_speed).getVisibility());

		// Changing only the to-port reruns the lookup with Mumbai kept as the from-port. Only a
		// route with a longest distance gets a line in longest_dis and longest_v: 6490 / 336 =
		// 19.315, shown as 19.32.
		pick(activity, R.id.autoCompleteTextView1, "Rotterdam,Netherlands"); // Via Cape has no longest distance
		assertEquals("6342\n10680\n", text(activity, R.id.shortest_dis));
		assertEquals("6490\n", text(activity, R.id.longest_dis));
		assertEquals("19.32\n", text(activity, R.id.longest_v));
		assertEquals("Via Suez\nVia Cape\n", text(activity, R.id.root_v));
	}

	@Test
	public void speedRecomputesTheDays() {
		MainActivity activity = start();
		setSpeed(activity, "10");
		// With no ports picked, submitting a speed is expected to bring the Select Port alert
		// instead of new days.
		assertEquals("Select Port", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		pick(activity, R.id.fromauto_text, "Mumbai,India");
		pick(activity, R.id.autoCompleteTextView1, "Rotterdam,Netherlands");
		setSpeed(activity, "10");
		// The heading shows the speed as a double, and the days use it: 6342 / (10 * 24) = 26.425
		// is shown as 26.43, and 10680 / 240 = 44.50.
		assertEquals("VOYAGE DAYS AT 10.0 KTS", text(activity, R.id.textView003));
		assertEquals("26.43\n44.50\n", text(activity, R.id.shortest_v));
		assertEquals("27.04\n", text(activity, R.id.longest_v));
		// An empty entry, and at the next step one that does not parse, leaves both the heading
		// and the days at 10 knots.
		setSpeed(activity, "");
		assertEquals("VOYAGE DAYS AT 10.0 KTS", text(activity, R.id.textView003));
		assertEquals("26.43\n44.50\n", text(activity, R.id.shortest_v));
		setSpeed(activity, "."); // not a number: like an empty field
		assertEquals("VOYAGE DAYS AT 10.0 KTS", text(activity, R.id.textView003));

		// Changing the from-port starts a new lookup, which goes back to 14 knots.
		pick(activity, R.id.fromauto_text, "Singapore,Singapore"); // a new lookup is at 14 knots again
		assertEquals("VOYAGE DAYS AT 14 KTS", text(activity, R.id.textView003));
		assertEquals("24.67\n", text(activity, R.id.shortest_v));
	}

	@Test
	public void missingPairIsReportedWithTheAccountsEmail() throws Exception {
		// The account gives the app an email address to put in the report.
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
				.addAccount(new Account("planner@example.com", "com.example"));
		MainActivity activity = start();
		// Chennai to Houston has no stored distances, so the fields show No Data and an alert
		// offers to report the pair.
		pick(activity, R.id.fromauto_text, "Chennai,India");
		pick(activity, R.id.autoCompleteTextView1, "Houston,United States");
		assertEquals("No Data", text(activity, R.id.shortest_dis));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Distance Set Not Found!", shadowOf(dialog).getTitle());
		// Confirms the report; idle() then runs whatever the click posted to the main looper
		// before the table is read.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ResultSet row = query("select email_id from missing_distance where from_port=? and to_port=?",
				"Chennai,India", "Houston,United States");
		assertTrue(row.next());
		assertEquals("planner@example.com", row.getString(1));

		// Singapore to Houston is another missing pair, so a fresh alert appears.
		pick(activity, R.id.fromauto_text, "Singapore,Singapore");
		activity.connect.close(); // the connection drops: the report and the next lookup say so
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// One toast for the report that failed; toast counts start at zero in each test, and the
		// next lookup adds the second one.
		assertEquals(1, ShadowToast.shownToastCount());
		pick(activity, R.id.fromauto_text, "Mumbai,India");
		assertEquals(2, ShadowToast.shownToastCount());
	}

	@Test
	public void clearIconEmptiesTheFieldAndTheResults() {
		MainActivity activity = start();
		pick(activity, R.id.fromauto_text, "Mumbai,India");
		pick(activity, R.id.autoCompleteTextView1, "Rotterdam,Netherlands");
		AutoCompleteTextView to = (AutoCompleteTextView) activity.findViewById(R.id.autoCompleteTextView1);
		// An ACTION_UP at x = getRight() - 1, y = 5 aims at the clear icon near the field's right
		// edge. Clearing must empty the field and every result, and hide the speed button.
		long now = SystemClock.uptimeMillis();
		to.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, to.getRight() - 1, 5, 0));
		assertEquals("", to.getText().toString());
		assertEquals("", text(activity, R.id.shortest_dis));
		assertEquals("", text(activity, R.id.shortest_v));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.btn_speed).getVisibility());
	}
}
