/*
 * Collects a user's email and business profile, stores them in a remote SQL Server table, and then
 * ends the app. onCreate styles the views and prefills the email from the device accounts. It also
 * opens the shared JDBC connection through initializer and CONN, and fills the spinner from
 * populateList, which reads that connection. The save button checks both inputs and calls
 * insert_details to add or update the app_customer row, and it sets a shared-preferences flag only
 * after that succeeds. The cancel button sends the user to the home screen without saving.
 */
package com.example.sevenoceanssdistances;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.regex.Pattern;

import support.app.sevenoceanssdistances.R;

public class Preferences extends Activity {

	/**
	 * JDBC connection opened by initializer and used by populateList and insert_details; it stays
	 * null if CONN fails.
	 */
	Connection connect;

	TextView spin_head, title_labelem, title_label1;
	Typeface JosefinSans;
	/**
	 * Spinner rows, where index 0 is the placeholder entry that populateList always adds first.
	 */
	ArrayList<CountryInfo> myProfiles;
	Spinner b_type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		this.getActionBar().hide();
		setContentView(R.layout.user_details);
		JosefinSans = Typeface.createFromAsset(getAssets(),
				"fonts/JosefinSans-Regular.ttf");
		title_labelem = (TextView) findViewById(R.id.title_labelem);
		title_labelem.setTypeface(JosefinSans);
		spin_head = (TextView) findViewById(R.id.textView1);
		spin_head.setTypeface(JosefinSans);
		title_label1 = (TextView) findViewById(R.id.title_label1);
		title_label1.setTypeface(JosefinSans);

		final EditText user = (EditText) findViewById(R.id.username);
		user.setTypeface(JosefinSans);

		// Each account whose name matches the pattern overwrites the field, so the last matching
		// account in the returned array is the one shown.
		Pattern emailPattern = Patterns.EMAIL_ADDRESS;
		Account[] accounts = AccountManager.get(getApplicationContext())
				.getAccounts();
		for (Account account : accounts) {
			if (emailPattern.matcher(account.name).matches()) {
				user.setText(account.name);
			}
		}

		Button button = (Button) findViewById(R.id.btn_speed);
		button.setTypeface(JosefinSans);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				boolean b_valid = true;
				String email = user.getText().toString();

				boolean validEmail = email.length() > 0
						&& email.matches("[a-zA-Z0-9._-]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)+");
				if (!validEmail) {
					user.setError("Invalid email ID");
					b_valid = false;
				}

				// Position 0 is the placeholder row, so a real profile must be chosen; this case
				// sets no error message.
				if (b_type.getSelectedItemPosition() == 0) {
					b_valid = false;
				}

				if (b_valid) {
					if (b_type.getSelectedItem() != null
							&& b_type.getSelectedItemPosition() != 0) {
						CountryInfo myProfile = (CountryInfo) b_type.getSelectedItem();
						// A failed write returns early, so the flag below is not set and the
						// screen stays open for another try.
						if (!insert_details(email, myProfile.getBid())) {
							return;
						}
					}

					// The flag is written with commit, which blocks until it is stored, before
					// System.exit ends the process.
					SharedPreferences sharedpreferences = getSharedPreferences(
							"MyPreferences", Context.MODE_PRIVATE);
					SharedPreferences.Editor ed = sharedpreferences.edit();
					ed.putBoolean("abc", true);
					ed.commit();
					Preferences.this.finish();
					System.exit(0);
				}
			}
		});

		Button button_cancel = (Button) findViewById(R.id.button2);
		button_cancel.setTypeface(JosefinSans);
		button_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_HOME);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				Preferences.this.startActivity(intent);

			}
		});

		// Must run before populateList, which queries the connection opened here.
		initializer();

		myProfiles = populateList();
		// Assigned after the click listener is built; the listener reads b_type only when clicked,
		// and by then this line has run.
		b_type = (Spinner) findViewById(R.id.business_profile);
		ArrayAdapter<CountryInfo> myAdapter = new ArrayAdapter<CountryInfo>(
				this,
				android.R.layout.simple_dropdown_item_1line,
				myProfiles);
		b_type.setAdapter(myAdapter);

		b_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    @Override
		    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
		        // Child 0 is the view showing the current selection, so restyling it on each
		        // selection keeps the custom font and white text.
		        TextView spinnerText = (TextView)b_type.getChildAt(0);
		        spinnerText.setTypeface(JosefinSans);
		        spinnerText.setTextColor(Color.WHITE);
		    }

		    @Override
		    public void onNothingSelected(AdapterView<?> arg0) {
		    }
		});

		
	}

	void initializer() {
		connect = CONN("sa", "DB_PASSWORD_PLACEHOLDER", "so_distance",
				System.getProperty("so_distance.server", "203.0.113.10"));
	}

	/**
	 * Returns null on any failure, and the failure is only logged, so callers get no exception.
	 */
	private Connection CONN(String _user, String _pass, String _DB,
			String _server) {
		// Allows all operations on the calling thread, which is the main thread when called from
		// onCreate, so the network connection can open there.
		StrictMode.ThreadPolicy policy;
		try {
			policy = new StrictMode.ThreadPolicy.Builder().permitAll()
					.build();
			StrictMode.setThreadPolicy(policy);
		} catch (Exception e) {
			Log.e("Error", e.getMessage());
		}
		Connection conn = null;
		String ConnURL = null;
		try {
			Class.forName("net.sourceforge.jtds.jdbc.Driver");

			// jTDS URL with the host, fixed port 1433 and database, then the credentials as
			// semicolon-separated properties.
			ConnURL = "jdbc:jtds:sqlserver://" + _server + ":1433/" + _DB
					+ ";user=" + _user + ";password=" + _pass;
			conn = DriverManager.getConnection(ConnURL);
		} catch (SQLException se) {
			String err = se.getMessage() == null ? "Connection failed" : se
					.getMessage();
			Log.e("Error", err);
		} catch (ClassNotFoundException e) {
			String err = e.getMessage() == null ? "Connection failed" : e
					.getMessage();
			Log.e("Error", err);
		} catch (Exception e) {
			String err = e.getMessage() == null ? "Connection failed" : e
					.getMessage();
			Log.e("Error", err);
		}
		return conn;
	}

	/**
	 * Spinner item that pairs a display name with its id; toString gives the text the ArrayAdapter
	 * shows.
	 */
	public class CountryInfo {

		private String BusinessProfile;
		private String bID;

		public CountryInfo(String profile, String ID) {
			this.BusinessProfile = profile;
			this.bID = ID;
		}

		public String getBusinessProfile() {
			return BusinessProfile;
		}

		public String getBid() {
			return bID;
		}

		@Override
		public String toString() {
			return BusinessProfile;
		}

	}

	// insert the details of the user; false, with the error shown, if they could not be stored
	boolean insert_details(String email, String bid) {
		try {
			PreparedStatement stmt = connect.prepareStatement("select email_id from app_customer where email_id=?");
			stmt.setString(1, email);

			ResultSet rs_check=stmt.executeQuery();
			// isBeforeFirst is false when the query returned no rows, so an unknown email is
			// inserted and a known one has its bid updated; email_id is set to its own value.
			if(!rs_check.isBeforeFirst()){
				PreparedStatement insert = connect
						.prepareStatement("insert into app_customer(email_id,bid)"
								+ "values(?,?)");
				insert.setString(1, email);
				insert.setString(2, bid);
				insert.executeUpdate();
			}else{
				PreparedStatement update = connect
						.prepareStatement("update app_customer set email_id=?,"+"bid=?" 
                      + " where email_id=?");
				update.setString(1, email);
				update.setString(2, bid);
				update.setString(3, email);
				update.executeUpdate();
				
			}
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), e.getMessage(),
					Toast.LENGTH_SHORT).show();
			return false;
		}
	}
	
	public ArrayList<CountryInfo> populateList() {
		ArrayList<CountryInfo> myProfiles = new ArrayList<CountryInfo>();
		// The placeholder id "0" is never stored, because the save handler rejects position 0.
		myProfiles.add(new CountryInfo("--Select Profile--", "0"));
		try {
			Statement stmt = connect.createStatement();
			ResultSet rs = stmt
					.executeQuery("select bid,bname from business_profile order by bname");
			// Rows follow the placeholder, ordered by name. If the query fails, a toast shows the
			// message and the list keeps the rows already added, at least the placeholder.
			while (rs.next()) {
				myProfiles.add(new CountryInfo(rs.getString("bname"), rs
						.getString("bid")));
			}
		} catch (Exception e) {
			Toast toast = Toast.makeText(getApplicationContext(),
					e.getMessage(), Toast.LENGTH_SHORT);
			toast.show();
		}
		return myProfiles;
	}
}
