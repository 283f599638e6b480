/*
 * Looks up sea distances between two ports chosen in autocomplete fields and shows them with
 * voyage days at a chosen speed. onCreate builds the views, opens a JDBC connection to a SQL
 * Server database through the jTDS driver on the UI thread, and fills both fields from the port
 * table. Picking a port in one field while the other has text runs get_rates, which stores up to
 * four distance rows in strDistance, records their count in counter and writes distances, route
 * names and days at 14 knots into paired text views. The speed dialog reuses strDistance and
 * counter to rewrite the same views for another speed, and onDestroy closes the connection.
 */
package com.example.sevenoceanssdistances;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.regex.Pattern;

import support.app.sevenoceanssdistances.R;

/**
 * NewApi lint checks are suppressed for the whole class, so calls that need a newer API level are
 * not flagged at build time.
 */
@SuppressLint("NewApi")
public class MainActivity extends ActionBarActivity {
	ProgressDialog progressDialog;
	Spinner speeder;
	SimpleAdapter AD;
	TextView longest_v, shortest_v, root_v, via, via2, shortest_vH,
			longest_vH, shortest_H, longest_H, root, pa, disclaimer, web_link,
			long_text, short_text, piracy;
	/**
	 * Number of rows the last get_rates call read. It is reset to 0 at the start of that call, so
	 * a failed or empty lookup leaves the speed dialog with nothing to redraw, and the dialog
	 * shows the Select Port alert instead.
	 */
	public int counter = 0;
	/**
	 * Scratch holder for the latest rounded day value; it is overwritten at each computation and
	 * appended right after it is set.
	 */
	public BigDecimal rounfloat;
	Button speedBtn;
	private AutoCompleteTextView fromspinn;
	private AutoCompleteTextView tospinn;
	
	String selectedText;
	String extraText;
	/**
	 * PortId tags of the ports last picked from the suggestion lists; they stay null until a pick
	 * is made, and clearing a field's text does not reset them.
	 */
	String id_from, id_to;
	TextView fromprt, toport, fromprt_get, distance_head, voyage_head,
			txt_srt, txt_lng;

	Typeface JosefinSans_bold, JosefinSans, italic;

	
	Button Executar;
	
	/**
	 * Holds up to four distance rows from DISTANCE_MASTER, one per route. The columns are 0 short
	 * distance, 1 long distance, 2 nm250_dis, 3 nm600_dis and 4 the route code (1 Suez, 2 Cape, 3
	 * Panama). Rows at or past counter keep values from earlier lookups, so readers stop at
	 * counter.
	 */
	public Float[][] strDistance = new Float[4][5];

	/**
	 * Single JDBC connection opened in initializer and shared by bind_spinner, get_rates and the
	 * missing-distance report. It is null when opening failed and is closed in onDestroy.
	 */
	Connection connect;

	/**
	 * Loads the three bundled typefaces, binds the view fields, wires the clear-on-tap listeners
	 * and sizes text for the screen. findViewById searches the current content view, so the order
	 * of the two setContentView calls decides which layout each field comes from.
	 */
	private void declare() {
		
		italic = Typeface.createFromAsset(this.getAssets(),
				"fonts/JosefinSans-Italic.ttf");
		JosefinSans = Typeface.createFromAsset(this.getAssets(),
				"fonts/JosefinSans-Regular.ttf");

		JosefinSans_bold = Typeface.createFromAsset(this.getAssets(),
				"fonts/JosefinSans-Bold.ttf");

		// fromport is the content view just long enough to look up and style its fromprt view.
		// fragment_main then replaces it, and every lookup below resolves in fragment_main,
		// including the second lookup of R.id.fromprt.
		setContentView(R.layout.fromport);
		fromprt_get = (TextView) findViewById(R.id.fromprt);
		fromprt_get.setTypeface(JosefinSans);
		setContentView(R.layout.fragment_main);

		pa = (TextView) findViewById(R.id.TextView09);
		disclaimer = (TextView) findViewById(R.id.TextView10);
		piracy = (TextView) findViewById(R.id.TextView11);

		toport = (TextView) findViewById(R.id.textView2);
		fromprt = (TextView) findViewById(R.id.fromprt);
		distance_head = (TextView) findViewById(R.id.textView3);
		voyage_head = (TextView) findViewById(R.id.textView003);

		shortest_vH = (TextView) findViewById(R.id.tile_dial);
		longest_vH = (TextView) findViewById(R.id.TextView04);
		shortest_H = (TextView) findViewById(R.id.TextView05);
		longest_H = (TextView) findViewById(R.id.TextView08);

		via = (TextView) findViewById(R.id.TextView13);
		via2 = (TextView) findViewById(R.id.TextView12);

		fromspinn = (AutoCompleteTextView) findViewById(R.id.fromauto_text);
		tospinn = (AutoCompleteTextView) findViewById(R.id.autoCompleteTextView1);

		speedBtn = (Button) findViewById(R.id.btn_speed);

		root = (TextView) findViewById(R.id.root);
		txt_srt = (TextView) findViewById(R.id.shortest_dis);
		txt_lng = (TextView) findViewById(R.id.longest_dis);

		root.setTypeface(italic);

		shortest_v = (TextView) findViewById(R.id.shortest_v);
		longest_v = (TextView) findViewById(R.id.longest_v);
		root_v = (TextView) findViewById(R.id.root_v);

		root_v.setTypeface(italic);
		web_link = (TextView) findViewById(R.id.TextView19);
		web_link.setText(getResources().getString(R.string.website));

		// Tapping the right-hand drawable clears the field and the results
		fromspinn.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// On finger lift, an x at or beyond the field's right edge minus the width of its
				// end drawable counts as a tap on that drawable; index 2 of getCompoundDrawables
				// is the right-hand one.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (event.getX() >= (fromspinn.getRight() - fromspinn
							.getCompoundDrawables()[2].getBounds().width())) {
						fromspinn.getText().clear();
						// The header goes back to 14 knots, the default that get_rates uses.
						// Hiding the speed button stops the dialog from being opened for results
						// that are no longer shown.
						voyage_head.setText("VOYAGE DAYS AT 14 KTS");
						txt_srt.setText("");
						txt_lng.setText("");
						root.setText("");
						shortest_v.setText("");
						longest_v.setText("");
						root_v.setText("");
						speedBtn.setVisibility(View.INVISIBLE);
					}
				}
				// Returning false lets the field also handle the touch as usual, so focus and
				// cursor placement still happen.
				return false;
			}
		});

		// Gives the destination field the same clearing behaviour; only its text is cleared, so
		// id_to keeps its old value.
		tospinn.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (event.getX() >= (tospinn.getRight() - tospinn
							.getCompoundDrawables()[2].getBounds().width())) {
						tospinn.getText().clear();
						voyage_head.setText("VOYAGE DAYS AT 14 KTS");
						txt_srt.setText("");
						txt_lng.setText("");
						root.setText("");
						shortest_v.setText("");
						longest_v.setText("");
						root_v.setText("");
						speedBtn.setVisibility(View.INVISIBLE);
					}
				}
				return false;
			}
		});
		// Linkify makes web addresses and other recognised patterns in the website string
		// tappable.
		Linkify.addLinks(web_link,Linkify.ALL);
		// Screens in the LARGE size bucket get 22 times density for the result views and the four
		// headers. Other buckets are sized by their measured diagonal in get_set_matrices.
		// setTextSize(float) takes sp, so at a density of 2.0 this gives 44 sp.
		if (((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE)) {
			change_font_acc_resolution(22);
			toport.setTextSize(22 * getResources().getDisplayMetrics().density);
			fromprt.setTextSize(22 * getResources()
					.getDisplayMetrics().density);
			distance_head.setTextSize(22 * getResources()
					.getDisplayMetrics().density);
			voyage_head.setTextSize(22 * getResources()
					.getDisplayMetrics().density);
		} else {
			get_set_matrices();

		}

		toport.setTypeface(JosefinSans);
		fromprt.setTypeface(JosefinSans);
		distance_head.setTypeface(JosefinSans);
		voyage_head.setTypeface(JosefinSans);

		shortest_vH.setTypeface(JosefinSans_bold);
		longest_vH.setTypeface(JosefinSans_bold);
		shortest_H.setTypeface(JosefinSans_bold);
		longest_H.setTypeface(JosefinSans_bold);
		fromspinn.setTypeface(JosefinSans);
		tospinn.setTypeface(JosefinSans);
		speedBtn.setTypeface(JosefinSans);
		via.setTypeface(JosefinSans);
		via2.setTypeface(JosefinSans);

		shortest_v.setTypeface(JosefinSans);
		longest_v.setTypeface(JosefinSans);
		txt_srt.setTypeface(JosefinSans);
		txt_lng.setTypeface(JosefinSans);

		web_link.setTypeface(JosefinSans);
		pa.setTypeface(JosefinSans);
		disclaimer.setTypeface(JosefinSans);
		piracy.setTypeface(JosefinSans);
	}

	/**
	 * Builds a listener whose three callbacks have empty bodies, so text edits routed through it
	 * trigger no work.
	 */
	private EditTextWithDeleteButton.TextChangedListener editTextChanged() {
		return new EditTextWithDeleteButton.TextChangedListener() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		};
	}

	// Adjusts text sizes according to the physical screen diagonal
	void get_set_matrices() {

		// The diagonal is worked out from the pixel counts divided by the physical dots per inch
		// on each axis, then Pythagoras. For example, 800x1280 px at 213 dpi gives about 3.76 by
		// 6.01 inches and a 7.09 inch diagonal, which lands in the 7-inch branch.
		DisplayMetrics dm = new DisplayMetrics();

		getWindowManager().getDefaultDisplay().getMetrics(dm);

		int widthPixels = dm.widthPixels;
		int heightPixels = dm.heightPixels;
		float scaleFactor = dm.density;

		float widthDp = widthPixels / scaleFactor;
		float heightDp = heightPixels / scaleFactor;
		float smallestWidth = Math.min(widthDp, heightDp);

		float wi = widthPixels / dm.xdpi;
		float hi = heightPixels / dm.ydpi;

		float x = wi * wi;
		float y = hi * hi;
		double screenInches = Math.sqrt(x + y);
		// Diagonals of 6 inches and up get 13 for the result views and 14 for the headers, each
		// times density, in all three branches. Below 6 inches the sizes from the layout stay
		// unchanged.
		if (screenInches >= 10) {
			change_font_acc_resolution(13);
			toport.setTextSize(14 * getResources()
					.getDisplayMetrics().density);
			fromprt.setTextSize(14 * getResources()
					.getDisplayMetrics().density);
			distance_head.setTextSize(14 * getResources()
					.getDisplayMetrics().density);
			voyage_head.setTextSize(14 * getResources()
					.getDisplayMetrics().density);
			
		} else {
			if (screenInches >= 7) {

				change_font_acc_resolution(13);
				toport.setTextSize(14 * getResources()
						.getDisplayMetrics().density);
				fromprt.setTextSize(14 * getResources()
						.getDisplayMetrics().density);
				distance_head.setTextSize(14 * getResources()
						.getDisplayMetrics().density);
				voyage_head.setTextSize(14 * getResources()
						.getDisplayMetrics().density);
			
				
			} else {
				if (screenInches >= 6) {
					change_font_acc_resolution(13);
					toport.setTextSize(14 * getResources()
							.getDisplayMetrics().density);
					fromprt.setTextSize(14 * getResources()
							.getDisplayMetrics().density);
					distance_head.setTextSize(14 * getResources()
							.getDisplayMetrics().density);
					voyage_head.setTextSize(14 * getResources()
							.getDisplayMetrics().density);
				
				}
			}
		}
	}

	// -------------------------------Font Change of Textview and
	// Button------------------------------------------//
	void change_font_acc_resolution(float f) {

		// Sets the eight result views and the four column headers to f times density sp; with f 13
		// and density 1.5, each becomes 19.5 sp.
		via.setTextSize(f * getResources().getDisplayMetrics().density);
		via2.setTextSize(f * getResources().getDisplayMetrics().density);
		txt_srt.setTextSize(f * getResources().getDisplayMetrics().density);
		txt_lng.setTextSize(f * getResources().getDisplayMetrics().density);
		root.setTextSize(f * getResources().getDisplayMetrics().density);
		shortest_v.setTextSize(f * getResources().getDisplayMetrics().density);
		longest_v.setTextSize(f * getResources().getDisplayMetrics().density);
		root_v.setTextSize(f * getResources().getDisplayMetrics().density);
		shortest_vH.setTextSize(f * getResources().getDisplayMetrics().density);
		longest_vH.setTextSize(f * getResources().getDisplayMetrics().density);
		shortest_H.setTextSize(f * getResources().getDisplayMetrics().density);
		longest_H.setTextSize(f * getResources().getDisplayMetrics().density);


	}

	// -------------------------------------Initialise---------------------------------------------------//
	void initializer() {
		
		// Views are bound before the connection is opened, so bind_spinner, which runs next in
		// onCreate, has both the fields and the connection ready.
		declare();
		// The server host comes from the so_distance.server system property when it is set,
		// otherwise from a fixed default. A failed open leaves connect null, and bind_spinner then
		// reports this in a toast.
		connect = CONN("sa", "db_password","so_distance", System.getProperty("so_distance.server", "203.0.113.10"));
	}

	/**
	 * Attaches the speed dialog to speedBtn. The OK handler recomputes voyage days from the cached
	 * strDistance rows with the typed speed, so no database call is made.
	 */
	void change_speed() {
		speedBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Dialog dialog = new Dialog(MainActivity.this);
				dialog.setContentView(R.layout.speed_dialog);
				dialog.setTitle(
						
						"Enter speed in knots");
				final TextView text = (TextView) dialog
						.findViewById(R.id.speed_txt);
				text.setTypeface(JosefinSans);
				dialog.show();
				Button okButton = (Button) dialog
						.findViewById(R.id.speedBtn);
				okButton.setTypeface(JosefinSans);
				okButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Empty input, zero and negative speeds fall through to the dismiss at the
						// end without touching the results.
						if (text.getText().length() > 0) {
							float speed = 0; // not a number: the dialog just closes
							try {
								speed = Float.parseFloat(text.getText().toString());
							} catch (NumberFormatException e) {
							}
							if (speed > 0 && strDistance.length > 0
									&& strDistance != null) {
								// counter above 0 means get_rates stored rows for the current
								// pair. The views are cleared and rebuilt with the same route and
								// zero-distance rules get_rates uses, dividing by the typed speed
								// instead of 14.
								if (counter > 0) {
									// speed is a float, so typing 12 shows the header VOYAGE DAYS
									// AT 12.0 KTS.
									voyage_head.setText("VOYAGE DAYS AT "+ speed + " KTS");
									txt_srt.setText("");
									txt_lng.setText("");
									root.setText("");
									shortest_v.setText("");
									longest_v.setText("");
							
									root_v.setText("");
									
								
									// The route code in column 4 picks the label: 1 Suez, 2 Cape,
									// 3 Panama, and any other value a blank line. Days are
									// distance / speed / 24 rounded to two places; for example,
									// 3600 nm at 12 knots is 300 hours, so 12.5, shown as 12.50.
									for (int i = 0; i < counter; i++) {
										
										if (strDistance[i][4] == 1) {
											// A long distance of 0 appends nothing, so that row
											// adds no line to the two long-distance columns while
											// the short columns still get one.
											if (strDistance[i][1] == 0) {
												txt_lng.append("");
												longest_v.append("");
											
										
											} else {
												txt_lng.append(Math
														.round(strDistance[i][1])
														+ "\n");
												rounfloat = round(
														strDistance[i][1]
																/ speed / 24, 2);
												
												longest_v
														.append(rounfloat+"\n");
												
												
											}
											
											txt_srt.append(Math
													.round(strDistance[i][0])
													+ "\n");

											root.append("Via Suez"+"\n");
											rounfloat = round(
													strDistance[i][0] / speed
															/ 24, 2);
											
											shortest_v.append(rounfloat+"\n");
											root_v.append("Via Suez"+"\n");
											
											
										} else if (strDistance[i][4] == 2) {
											if (strDistance[i][1] == 0) {
												
												txt_lng.append("");
												longest_v.append("");
											} else {
												txt_lng.append(Math.round(strDistance[i][1])+"\n");
												rounfloat = round(
														strDistance[i][1]
																/ speed / 24, 2);
												
												longest_v
												.append(rounfloat+"\n");
											}
											txt_srt.append(Math.round(strDistance[i][0])+"\n");
											root.append("Via Cape"+"\n");
											rounfloat = round(
													strDistance[i][0] / speed
															/ 24, 2);
											
											shortest_v.append(rounfloat+"\n");
											rounfloat = round(
													strDistance[i][2] / speed
															/ 24, 2);
											
											rounfloat = round(
													strDistance[i][3] / speed
															/ 24, 2);
											
											root_v.append("Via Cape"+"\n");
											
											
										} else if (strDistance[i][4] == 3) {
											if (strDistance[i][1] == 0) {
												txt_lng.append("");
												longest_v.append("");
											} else {
												txt_lng.append(Math.round(strDistance[i][1])+"\n");
												rounfloat = round(
														strDistance[i][1]
																/ speed / 24, 2);
												
												longest_v
														.append(rounfloat+"\n");
												
											}
											txt_srt.append(Math.round(strDistance[i][0])+"\n");
											root.append("Via Panama"+"\n");
											rounfloat = round(
													strDistance[i][0] / speed
															/ 24, 2);
											
											shortest_v.append(rounfloat+"\n");
											rounfloat = round(
													strDistance[i][2] / speed
															/ 24, 2);
											
											rounfloat = round(
													strDistance[i][3] / speed
															/ 24, 2);
											root_v.append("Via Panama"+"\n");
											
											
										} else if (strDistance[i][4] == null) {
											if (strDistance[i][1] == 0) {
												txt_lng.append("");
												longest_v.append("");
											} else {
												txt_lng.append(Math.round(strDistance[i][1])+"\n");
												rounfloat = round(
														strDistance[i][1]
																/ speed / 24, 2);
												
												longest_v
														.append(rounfloat+"\n");
												
											}
											txt_srt.append(Math.round(strDistance[i][0])+"\n");
											root.append("\n");
											rounfloat = round(
													strDistance[i][0] / speed
															/ 24, 2);
										
											shortest_v.append(rounfloat+"\n");
											rounfloat = round(
													strDistance[i][2] / speed
															/ 24, 2);
											
											rounfloat = round(
													strDistance[i][3] / speed
															/ 24, 2);
											root_v.append("\n");
											
											
										} else {
											if (strDistance[i][1] == 0) {
												txt_lng.append("");
												longest_v.append("");
											} else {
												txt_lng.append(Math.round(strDistance[i][1])+"\n");
												rounfloat = round(
														strDistance[i][1]
																/ speed / 24, 2);
												
												longest_v
														.append(rounfloat+"\n");
												
											}
											txt_srt.append(Math.round(strDistance[i][0])+"\n");
											root.append("\n");
											rounfloat = round(
													strDistance[i][0] / speed
															/ 24, 2);
										
											shortest_v.append(rounfloat+"\n");
											rounfloat = round(
													strDistance[i][2] / speed
															/ 24, 2);
											
											rounfloat = round(
													strDistance[i][3] / speed
															/ 24, 2);
											root_v.append("\n");
											
										}

									}
								

								} else {
									// With no stored rows the speed dialog closes, and an alert
									// asks the user to pick both ports first.
									dialog.dismiss();
									AlertDialog ad = new AlertDialog.Builder(
											MainActivity.this)
											.setTitle("Select Port")
											.setMessage("Please select to port and from port !")
											.setPositiveButton(
													android.R.string.yes,
													new Dialog
															.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
														}
													})

											.setIcon(
													android.R.drawable.ic_dialog_alert)

											.show();
								}
							}
						}
						dialog.dismiss();
					}
				});

			}
		});
	}

	/**
	 * Relaxes StrictMode for the calling thread so the blocking network connect is not rejected
	 * there. It then loads the jTDS driver by class name and opens a SQL Server connection on port
	 * 1433. Any exception is logged and yields null, so callers get no exception and must cope
	 * with a null connection.
	 */
	private Connection CONN(String _user, String _pass, String _DB,
			String _server) {
		try {
			// permitAll lifts the StrictMode thread checks, including the network-on-main-thread
			// check, for the current thread only.
			android.os.StrictMode.ThreadPolicy policy = new android.os.StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			android.os.StrictMode.setThreadPolicy(policy);
		} catch (Exception e) {
			Log.e("Error", e.getMessage());
		}

		Connection conn = null;
		try {

			// Loading the class by name registers the driver with DriverManager, so the jdbc:jtds
			// URL below can be resolved.
			Class.forName("net.sourceforge.jtds.jdbc.Driver");
			// The database name follows the host and port, and the user and password travel as URL
			// properties separated by semicolons.
			conn = DriverManager.getConnection("jdbc:jtds:sqlserver://"
					+ _server + ":1433/" + _DB + ";user=" + _user
					+ ";password=" + _pass);

		} catch (SQLException se) {
			Log.e("Error",
					(se.getMessage() == null) ? "Connection failed" : se
							.getMessage());
		} catch (ClassNotFoundException e) {
			Log.e("Error", (e.getMessage() == null) ? "Connection failed"
					: e.getMessage());
		} catch (Exception e) {
			Log.e("Error", (e.getMessage() == null) ? "Connection failed"
					: e.getMessage());
		}
		return conn;
	}

	void get_port_details(String id_from2, String id_to2) {

	}

	/**
	 * Both fields sit in the same window, so the from field's token also serves the destination
	 * field's selection handler.
	 */
	void hide_keyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(fromspinn.getWindowToken(), 0);
	}

	/**
	 * Reads every port with its country name and loads them into one adapter shared by both
	 * fields. Each entry is labelled PortName,countryName and tagged with PortId, which the
	 * selection handlers read back.
	 */
	void bind_spinner() {
		try {
		

			Statement statement = connect.createStatement();

			ResultSet rs = statement
					.executeQuery("select PortName,countryName,PortId from port_master left join country_master on port_master.country_name=country_master.countryid");

			// Suggestion rows are inflated from the fromport layout, with the text placed in its
			// fromprt view.
			ArrayAdapter<StringWithTag> adapter = new ArrayAdapter<StringWithTag>(
					this, R.layout.fromport, R.id.fromprt);
			while (rs.next()) {
				String portname = rs.getString("PortName");
				String country = rs.getString("countryName");
				String id = rs.getString("PortId");

				StringWithTag stringWithTag = new StringWithTag(portname + ","
						+ country, id);
				adapter.add(stringWithTag);
		
			}
			fromspinn.setAdapter(adapter);
			tospinn.setAdapter(adapter);
			// A threshold of 1 shows suggestions after the first typed character.
			fromspinn.setThreshold(1);
			tospinn.setThreshold(1);
			
		} catch (Exception e) {
			// A null connection makes createStatement throw, so a failed open ends up as this
			// toast; an exception without a message shows Connection failed.
			Toast.makeText(this, (e.getMessage() == null) ? "Connection failed" : e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	// requestWindowFeature has to come before any setContentView, or the framework throws.
	requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fragment_main);
		// Order matters: initializer binds the views and opens the connection that bind_spinner
		// queries, and both listener setups use views bound there.
		initializer();
		bind_spinner();
		set_item_click_listener();
		change_speed();
		// The speed button stays hidden until get_rates finds rows for a pair.
		speedBtn.setVisibility(View.INVISIBLE);
		// When the abc flag in MyPreferences is missing or false, the Preferences activity is
		// opened on top of this one on each create.
		if (!getSharedPreferences("MyPreferences", MODE_PRIVATE).getBoolean("abc", false)) {
			startActivity(new Intent(this, Preferences.class));
		}
	}

	/**
	 * Each field stores its pick's PortId tag and runs get_rates as soon as the other field has
	 * any text; otherwise it clears the result views and resets the header. The check looks at the
	 * other field's text, not at whether its id has been set.
	 */
	void set_item_click_listener() {

		fromspinn.setOnItemClickListener(new SpinnerClick() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int pos, long id) {
				StringWithTag stag = (StringWithTag) parent
						.getItemAtPosition(pos);

				// The tag is the PortId attached to the entry in bind_spinner.
				id_from = stag.tag.toString();
				if (tospinn.getText() != null
						&& tospinn.getText().length() > 0) {
					get_rates(id_from, id_to);
					get_port_details(id_from, id_to);
				} else {

					txt_srt.setText("");
					txt_lng.setText("");
					root.setText("");
					shortest_v.setText("");
					longest_v.setText("");
					
					root_v.setText("");
					speedBtn.setVisibility(View.INVISIBLE);
					voyage_head.setText("VOYAGE DAYS AT 14 KTS");
				}
				hide_keyboard();
			}

		});

		tospinn.setOnItemClickListener(new SpinnerClick() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int pos, long id) {
				StringWithTag stag = (StringWithTag) parent
						.getItemAtPosition(pos);
				id_to = stag.tag.toString();
				if (fromspinn.getText() != null
						&& fromspinn.getText().length() > 0) {
					get_rates(id_from, id_to);
				} else {	
					txt_srt.setText("");
					txt_lng.setText("");
					root.setText("");
					shortest_v.setText("");
					longest_v.setText("");
				
					root_v.setText("");
					speedBtn.setVisibility(View.INVISIBLE);
					voyage_head.setText("VOYAGE DAYS AT 14 KTS");
				}
				hide_keyboard();
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	protected void onDestroy() {

		// The shared connection is closed after the superclass teardown; a close failure is only
		// printed.
		super.onDestroy();
		try {
			if (connect != null) {
				connect.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Looks up the pair in both directions and caches up to four rows in strDistance. It then
	 * writes distances, routes and days at 14 knots, or, with no rows, shows No Data and offers to
	 * report the pair.
	 */
	public void get_rates(String id_from_for_short, String id_to_for_short) {
		
			// Resetting first means that if the query throws, counter stays 0 and the speed dialog
			// will not redraw old rows.
			counter = 0;
			try {

				// SQL AND binds tighter than OR, so the filter is (from=a and to=b) or (from=b and
				// to=a), matching a pair stored in either direction. Parameters 3 and 4 swap the
				// ids for the second half.
				PreparedStatement statement = connect.prepareStatement("Select Short_dis,Long_dis,nm250_dis,nm600_dis,ROUTE from DISTANCE_MASTER where FromPortId=? and ToPortId=? or FromPortId=? and ToPortId=? order by ROUTE asc");
				statement.setString(1, id_from_for_short);
				statement.setString(2, id_to_for_short);
				statement.setString(3, id_to_for_short);
				statement.setString(4, id_from_for_short);

				ResultSet rs2 = statement.executeQuery();

			// isBeforeFirst is true when the result set has at least one row, which splits the
			// found path from the not-found path below.
			if (rs2.isBeforeFirst()) {
					txt_srt.setText("");
					txt_lng.setText("");
					root.setText("");
					shortest_v.setText("");
					longest_v.setText("");
				
					root_v.setText("");
					voyage_head.setText("VOYAGE DAYS AT 14 KTS");
					speedBtn.setVisibility(View.VISIBLE);
					// The n-th row, for n from 1 to 4, fills strDistance row n-1; counter ends as
					// the number of rows read.
					while (rs2.next()) {
						counter = counter + 1;
					
						if (counter == 1) {
							String t = "0";
							// An empty ROUTE becomes code 0, which the display loop treats as no
							// named route and labels with a blank line.
							if (rs2.getString("ROUTE").length() == 0) {
								t = "0";
								
							} else {
								t = rs2.getString("ROUTE");
							}

							// Distances arrive as strings and are parsed with Float.valueOf, so a
							// non-numeric value throws into the outer catch.
							strDistance[0][0] = Float.valueOf(rs2
									.getString("Short_dis"));
							
							strDistance[0][1] = Float.valueOf(rs2
									.getString("Long_dis"));
							
							strDistance[0][2] = Float.valueOf(rs2
									.getString("nm250_dis"));
							
							strDistance[0][3] = Float.valueOf(rs2
									.getString("nm600_dis"));
							
							strDistance[0][4] = Float.valueOf(t);
							

						}
						if (counter == 2) {
							String t = "0";
							if (rs2.getString("ROUTE").length() == 0) {
								t = "0";
								
							} else {
								t = rs2.getString("ROUTE");
							}

							strDistance[1][0] = Float.valueOf(rs2
									.getString("Short_dis"));
							
							strDistance[1][1] = Float.valueOf(rs2
									.getString("Long_dis"));
							
							strDistance[1][2] = Float.valueOf(rs2
									.getString("nm250_dis"));
							
							strDistance[1][3] = Float.valueOf(rs2
									.getString("nm600_dis"));
							
							strDistance[1][4] = Float.valueOf(t);
							
						}
						if (counter == 3) {
							String t = "0";
							if (rs2.getString("ROUTE").length() == 0) {
								t = "0";
								
							} else {
								t = rs2.getString("ROUTE");
							}
							
							strDistance[2][0] = Float.valueOf(rs2
									.getString("Short_dis"));
							
							strDistance[2][1] = Float.valueOf(rs2
									.getString("Long_dis"));
							
							strDistance[2][2] = Float.valueOf(rs2
									.getString("nm250_dis"));
							
							strDistance[2][3] = Float.valueOf(rs2
									.getString("nm600_dis"));
							
							strDistance[2][4] = Float.valueOf(t);
							
						

						}
						
						if (counter == 4) {
							String t = "0";
							if (rs2.getString("ROUTE").length() == 0) {
								t = "0";
								
							} else {
								t = rs2.getString("ROUTE");
							}
							
							strDistance[3][0] = Float.valueOf(rs2
									.getString("Short_dis"));
							
							strDistance[3][1] = Float.valueOf(rs2
									.getString("Long_dis"));
							
							strDistance[3][2] = Float.valueOf(rs2
									.getString("nm250_dis"));
							
							strDistance[3][3] = Float.valueOf(rs2
									.getString("nm600_dis"));
							
							strDistance[3][4] = Float.valueOf(t);
							
						

						}
					}
				
					// Writes the results at the default 14 knots: the short distance is rounded to
					// whole miles, and days are distance / 14 / 24 to two places. For example,
					// Short_dis 3360.6 shows 3361, and 3360.6 / 336 = 10.0018 days shows 10.00.
					for (int i = 0; i < counter; i++) {
						if (strDistance[i][4] == 1) {
							if (strDistance[i][1] == 0) {
								
								txt_lng.append("");
								longest_v.append("");
							
						
							} else {
								txt_lng.append(Math
										.round(strDistance[i][1])
										+ "\n");
								rounfloat = round(
										strDistance[i][1]
												/ 14 / 24, 2);
								
								longest_v
										.append(rounfloat+"\n");
								
								
							}
							
							txt_srt.append(Math
									.round(strDistance[i][0])
									+ "\n");

							// The route label is written to both the distance and the days
							// sections so that the lines in each section stay paired.
							root.append("Via Suez"+"\n");
							rounfloat = round(
									strDistance[i][0] / 14
											/ 24, 2);
							
							shortest_v.append(rounfloat+"\n");
							root_v.append("Via Suez"+"\n");
							
						} else if (strDistance[i][4] == 2) {

							if (strDistance[i][1] == 0) {
									
								txt_lng.append("");
								longest_v.append("");
							} else {
									txt_lng.append(Math.round(strDistance[i][1])+"\n");
									rounfloat = round(
											strDistance[i][1]
													/ 14 / 24, 2);
														
									longest_v
									.append(rounfloat+"\n");
						    }
						
							txt_srt.append(Math.round(strDistance[i][0])+"\n");
								root.append("Via Cape"+"\n");
							rounfloat = round(
									strDistance[i][0] / 14
											/ 24, 2);
				
							shortest_v.append(rounfloat+"\n");
							rounfloat = round(
									strDistance[i][2] / 14
											/ 24, 2);
						
				
							rounfloat = round(
									strDistance[i][3] / 14
											/ 24, 2);
							
					
							root_v.append("Via Cape"+"\n");
							
	
						} else if (strDistance[i][4] == 3) {
						
							if (strDistance[i][1] == 0) {
								
								txt_lng.append("");
								longest_v.append("");
							} else {
							
								txt_lng.append(Math.round(strDistance[i][1])+"\n");
								rounfloat = round(
										strDistance[i][1]
												/ 14 / 24, 2);
									
								longest_v
										.append(rounfloat+"\n");
												
							}
							
							txt_srt.append(Math.round(strDistance[i][0])+"\n");
							root.append("Via Panama"+"\n");
							rounfloat = round(
									strDistance[i][0] / 14
											/ 24, 2);
						
							shortest_v.append(rounfloat+"\n");
							rounfloat = round(
									strDistance[i][2] / 14
											/ 24, 2);
							
							rounfloat = round(
									strDistance[i][3] / 14
											/ 24, 2);
						
							root_v.append("Via Panama"+"\n");
							
						} else if (strDistance[i][4] == null) {
							if (strDistance[i][1] == 0) {
								txt_lng.append("");
								longest_v.append("");
							} else {
								txt_lng.append(Math.round(strDistance[i][1])+"\n");
								rounfloat = round(
										strDistance[i][1]
												/ 14 / 24, 2);
								longest_v
									.append(rounfloat+"\n");
									
							}
							
							txt_srt.append(Math.round(strDistance[i][0])+"\n");
							root.append("\n");
							rounfloat = round(
									strDistance[i][0] / 14
											/ 24, 2);
							shortest_v.append(rounfloat+"\n");
							rounfloat = round(
									strDistance[i][2] / 14
											/ 24, 2);
							rounfloat = round(
									strDistance[i][3] / 14
											/ 24, 2);
							root_v.append("\n");
							
						} else {
							if (strDistance[i][1] == 0) {
								txt_lng.append("");
								longest_v.append("");
							} else {
								txt_lng.append(Math.round(strDistance[i][1])+"\n");
								rounfloat = round(
										strDistance[i][1]
												/ 14 / 24, 2);
							
								longest_v
										.append(rounfloat+"\n");
								
							}
						
							txt_srt.append(Math.round(strDistance[i][0])+"\n");
							root.append("\n");
							rounfloat = round(
									strDistance[i][0] / 14
											/ 24, 2);
					
							shortest_v.append(rounfloat+"\n");
							rounfloat = round(
									strDistance[i][2] / 14
											/ 24, 2);
							rounfloat = round(
									strDistance[i][3] / 14
											/ 24, 2);
							root_v.append("\n");
							
						}

					}
					// Reached only if the result set reported rows but next returned none; it
					// repeats the not-found display and the report dialog.
					if (counter == 0 ) {
						txt_srt.setText("No Data");
						txt_lng.setText("No Data");
						root.setText("");
						shortest_v.setText("No Data");
						longest_v.setText("No Data");
						root_v.setText("");
					
						AlertDialog ad = new AlertDialog.Builder(this)
								.setTitle("Distance Set Not Found!")
								.setMessage(
										"Please try an alternate set. We will review your request and add accordingly.")
								.setPositiveButton(android.R.string.yes, new Dialog.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												try {
													String email = "";

													// Takes the device account whose name matches the
													// email pattern, the last match if several and empty
													// if none. It inserts that email with the raw text
													// of both fields into missing_distance. Failures
													// show in a toast and in the log.
													Pattern emailPattern = Patterns.EMAIL_ADDRESS;
													Account[] accounts = AccountManager.get(getApplicationContext()).getAccounts();

													for (Account account : accounts) {
														if (emailPattern.matcher(account.name).matches()) {
														email = account.name;
														}
														}
													
													// Reports the missing port pair to the server
													PreparedStatement statement = connect
															.prepareStatement("insert into missing_distance(from_port,to_port,email_id)values(?,?,?)");
													statement.setString(1, String.valueOf(fromspinn.getText()));
													statement.setString(2, String.valueOf(tospinn.getText()));
													statement.setString(3, email);
													statement.executeUpdate();
													
												} catch (Exception e) {
													Log.e("Error of missing port",(e.getMessage() == null) ? "Connection failed" : e.getMessage());
													Toast.makeText(MainActivity.this, (e.getMessage() == null) ? "Connection failed" : e.getMessage(), Toast.LENGTH_SHORT).show();
													e.printStackTrace();
												}
											}
										})
										.setIcon(android.R.drawable.ic_dialog_alert)
										.show();

					}
					// Returning here keeps the found path from falling into the not-found handling
					// below.
					return;
				}

				// With an empty result, the four value columns show No Data, the header returns to
				// 14 knots and the speed button hides, since counter is 0 and there is nothing to
				// rescale.
				txt_srt.setText("No Data");
				txt_lng.setText("No Data");
				root.setText("");
				shortest_v.setText("No Data");
				longest_v.setText("No Data");
				root_v.setText("");
				voyage_head.setText("VOYAGE DAYS AT 14 KTS");
				speedBtn.setVisibility(View.INVISIBLE);

				AlertDialog ad = new AlertDialog.Builder(this)
						.setTitle("Distance Set Not Found!")
						.setMessage(
								"Please try an alternate set. We will review your request and add accordingly.")
						.setPositiveButton(android.R.string.yes, new Dialog.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										try {
											String email = "";

											// Same report as in the dialog above: the last account
											// name that looks like an email, or an empty string,
											// is sent with the text of both fields.
											Pattern emailPattern = Patterns.EMAIL_ADDRESS;
											Account[] accounts = AccountManager.get(getApplicationContext()).getAccounts();

											for (Account account : accounts) {
												if (emailPattern.matcher(account.name).matches()) {
												email = account.name;
												}
												}
											
											// Reports the missing port pair to the server
											PreparedStatement statement = connect
													.prepareStatement("insert into missing_distance(from_port,to_port,email_id)values(?,?,?)");
											statement.setString(1, String.valueOf(fromspinn.getText()));
											statement.setString(2, String.valueOf(tospinn.getText()));
											statement.setString(3, email);
											statement.executeUpdate();
											
										} catch (Exception e) {
											Log.e("Error of missing port",(e.getMessage() == null) ? "Connection failed" : e.getMessage());
											Toast.makeText(MainActivity.this, (e.getMessage() == null) ? "Connection failed" : e.getMessage(), Toast.LENGTH_SHORT).show();
											e.printStackTrace();
										}
									}
								})
								.setIcon(android.R.drawable.ic_dialog_alert)
								.show();

			} catch (Exception e) {
				// Any failure in the query or parsing, including a null connect, ends here with a
				// log entry and a toast; the result views keep whatever was written before the
				// failure.
				Log.e("Error",(e.getMessage() == null) ? "Connection failed" : e.getMessage());
				e.printStackTrace();
				Toast.makeText(this, (e.getMessage() == null) ? "Connection failed" : e.getMessage(), Toast.LENGTH_SHORT).show();
			}
	
	}
		
	/**
	 * Goes through Float.toString so the BigDecimal starts from the float's shortest decimal form.
	 * 2.675f gives 2.675 and rounds half-up to 2.68, whereas its exact binary value 2.67499995...
	 * would give 2.67. setScale also pads, so 10.0f becomes 10.00.
	 */
	public static BigDecimal round(float d, int decimalPlace) {
		BigDecimal bd = new BigDecimal(Float.toString(d));
		bd = bd.setScale(decimalPlace, BigDecimal.ROUND_HALF_UP);
		return bd;
	}



}
