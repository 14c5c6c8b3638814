/*
 * Keeps two lists of GPX waypoint records, an imported list cached in one file and a user-built
 * internal list kept in another, and shows each in a full-width dialog sorted by distance from the
 * last GPS fix. An import starts in onResume, either after the file picker returns or when the
 * activity is opened with a view intent. A worker thread parses wpt and trkpt elements with DOM,
 * writes the records to the cache file, then broadcasts IMPORT_DONE to a receiver registered in
 * onResume, which swaps in the new list and reopens the imported-list dialog. Single GPS requests
 * update Global.loc, and each fix recomputes distance and heading for every record and resorts
 * both lists. Waypoints are added at the current position, edited or deleted in the internal list,
 * and that list can be exported as a GPX file shared through a FileProvider.
 */
package net.galrinia.gpx;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ActivityMain extends Activity implements ActivityMainListener {

	/**
	 * Set by onActivityResult when the picker returns OK, consumed by the onResume that follows,
	 * and reset to null inside importFile so a later resume does not import the same file again.
	 */
	private Intent fileImport = null;
	/**
	 * Shown while an import worker runs; dismissed by the IMPORT_DONE receiver or by onPause.
	 */
	private Dialog dialogProgress = null;
	/**
	 * Non-null while the imported-list dialog is open; its show listener clears
	 * gInternalGPXDialog, so at most one list dialog stays on screen.
	 */
	private Dialog gExternalGPXDialog = null;
	/**
	 * Non-null while the internal-list dialog is open; its show listener clears gExternalGPXDialog
	 * in the same way.
	 */
	private Dialog gInternalGPXDialog = null;

	/**
	 * An empty string means the last import succeeded; importFile fills it on the worker thread
	 * and the receiver reads it on the main thread after the broadcast.
	 */
	private String gError = "";

	/**
	 * Rebuilt each time externalGPX opens the dialog and null until then, which is why
	 * updateDisplay checks it first.
	 */
	private GPXRecordAdapter gExternalGPXAdapter;
	/**
	 * Rebuilt each time internalGPX runs; edit and delete callbacks dereference it, so they rely
	 * on the internal dialog having been opened.
	 */
	private GPXRecordAdapter gInternalGPXAdapter;

	/**
	 * Raw list of GPXRecord, loaded from Global.GPX_INTERNAL in onCreate and rewritten to that
	 * file after each add, edit or delete.
	 */
	private ArrayList gInternalGPX = new ArrayList();
	/**
	 * Raw list of GPXRecord, loaded from the cache file in onCreate and replaced by a copy of
	 * NEWGPXRecords after a successful import.
	 */
	private ArrayList gExternalGPX = new ArrayList();
	/**
	 * Display name of the last imported file, restored from the LastFileName preference and saved
	 * there again after each import.
	 */
	private String gFileName;
	private String title = "GPX Nav";
	private Uri selectedFileURI = null;
	private ListView listView;
	private Context myContext;
	private BroadcastListener mReceiver;
	private LocationManager mLocationManager;

	private ListView gInternalLV;
	private ListView gExternalLV;
	/**
	 * Filled by importFile on the worker thread and read by the receiver once IMPORT_DONE arrives;
	 * it is replaced only after the input stream opens, so a failed open leaves the previous list
	 * here.
	 */
	private ArrayList NEWGPXRecords;

	/**
	 * Registered only through requestSingleUpdate, so each request produces at most one callback
	 * here.
	 */
	private final LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(final Location location) {
			try {
				// Stores the GPS provider's last known location in Global.loc instead of the
				// location argument, then recomputes and resorts both lists.
				Global.loc = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				updateDisplay();
				Global.Log("GPS Location: " + Global.loc.toString(),1);
			} catch (SecurityException e) {
				Toast.makeText(Global.getContext(), "Cannot get location!", Toast.LENGTH_SHORT).show();
			}
		}
		@Override
		public void onStatusChanged(final String provider, final int status, final Bundle extras) {}
		@Override
		public void onProviderEnabled(final String provider) {}
		@Override
		public void onProviderDisabled(final String provider) {}
	};

	/*******************************************************************************************************************************
	 * 	Data
	 *******************************************************************************************************************************/

	final static int ACCESS_FINE_LOCATION = 1;

	/*******************************************************************************************************************************
	 *  UI
	 *******************************************************************************************************************************/

	private void updateDisplay() {

		// The adapter is invalidated before its list is changed and notified afterwards, because
		// sorting reorders the very list the adapter is showing.
		if ( gExternalGPXAdapter != null ) {
			gExternalGPXAdapter.notifyDataSetInvalidated();
			for (int i = 0; i < gExternalGPX.size(); i++) {
				GPXRecord rec = (GPXRecord) gExternalGPX.get(i);
				rec.dist = Global.getDistanceTo(rec);
				rec.heading = Global.getHeading(rec);
			}
			// Ascending distance, so the nearest record sits at the top of the list.
			sortKM(gExternalGPX);
			gExternalGPXAdapter.notifyDataSetChanged(); //doesnt update MTM1
		}

		if ( gInternalGPXAdapter != null) {
			gInternalGPXAdapter.notifyDataSetInvalidated();
			for (int i = 0; i < gInternalGPX.size(); i++) {
				GPXRecord rec = (GPXRecord) gInternalGPX.get(i);
				rec.dist = Global.getDistanceTo(rec);
				rec.heading = Global.getHeading(rec);
			}
			sortKM(gInternalGPX);
			gInternalGPXAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Wires the dialog's filter icon as a toggle: the first tap shows the text field and filters
	 * the adapter on every keystroke, and the next tap hides it and restores the full list.
	 */
	void addSearch(final Dialog d,final GPXRecordAdapter adapter) {

		ImageView icon = d.findViewById(R.id.activity_main_filter_icon);
		icon.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
			EditText edit = d.findViewById(R.id.activity_main_filter_text);
				if (edit.getVisibility() == View.GONE) {
					edit.setVisibility(View.VISIBLE);
					edit.setFocusableInTouchMode(true);
					edit.requestFocus();
					InputMethodManager inpMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					// Forces the keyboard open, since the field has only just become visible and
					// has no focus history.
					inpMgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
					// A new watcher is attached on each tap that reveals the field, and every
					// attached watcher passes the current text to the adapter's filter.
					edit.addTextChangedListener(new TextWatcher() {
						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {
							adapter.getFilter().filter(s.toString());
						}
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
						@Override
						public void afterTextChanged(Editable s) {}
					});
				} else {
					InputMethodManager inpMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					inpMgr.hideSoftInputFromWindow(edit.getWindowToken(), 0);
					Global.Log("ROBIN - reset adapter?", 3);
					edit.setVisibility(View.GONE);
					// Clearing the text also fires the attached watchers with empty text; the
					// explicit filter("") that follows restores the full list either way.
					edit.setText("");
					adapter.getFilter().filter("");
				}
			}
		});
	}

	/**
	 * On API 23 and later the fine-location permission must be granted at run time; when it is
	 * missing, the GPS request is deferred to onRequestPermissionsResult, and below API 23 the
	 * request is made at once.
	 */
	private void checkGPSPermsStartUp() {

		Global.Log("Check GPS called",1);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(myContext, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(ActivityMain.this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, ACCESS_FINE_LOCATION);
				Global.Log("Asking for permissions...",1);
			} else {
				Global.Log("Get one time GPS pos",1);
				// A null looper delivers the single fix on the calling thread's looper, here the
				// main thread, so the listener can touch views.
				mLocationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, mLocationListener, null);
			}
		} else {
			Global.Log("Get one time GPS pos",1);
			mLocationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, mLocationListener, null);
		}
	}

	/**
	 * Wraps the exception's toString in brackets, e.g. an IOException with message x becomes "[
	 * java.io.IOException: x ]".
	 */
	private String quoteError(Exception e) {
		return "[ "+e+" ]";
	}

	/**
	 * Builds a modal message dialog pinned near the top of the window; it closes only through its
	 * button because taps outside are ignored, and FLAG_SECURE keeps its content out of
	 * screenshots.
	 */
	private Dialog showInfo(String txt) {
		final Dialog dialog = new Dialog(myContext);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_info);
		Window window = dialog.getWindow();
		window.setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		WindowManager.LayoutParams wlp = window.getAttributes();
		wlp.y = 150;

		TextView title = dialog.findViewById(R.id.info);
		title.setText(txt);
		Button cancel = dialog.findViewById(R.id.yesButton);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				dialog.cancel();
			}
		});

		dialog.getWindow().setGravity(Gravity.TOP);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		return dialog;
	}

	/*******************************************************************************************************************************
	 * 	Create App
	 *******************************************************************************************************************************/

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Global.Log("onCreate App", 2);
		myContext = this;

		this.setContentView(R.layout.activity_main);

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(Global.getContext());
		// Distance units default to kilometres when no preference has been saved.
		Global.km = settings.getBoolean("km", true);
		// On first run the name is empty, so the label reads just "View ".
		gFileName = settings.getString("LastFileName", "");

		TextView title = findViewById(R.id.ExternalGPXViewName);
		title.setText("View "+gFileName);
		title.setSelected(true);

		// The location manager must exist before checkGPSPermsStartUp, which calls
		// requestSingleUpdate on it.
		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		checkGPSPermsStartUp();

		ImageView icon = findViewById(R.id.activity_main_menu);
		icon.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				showOptionsMenu(view);
			}
		});

		// Restores the last imported list from the cache file, so the previous import can be
		// viewed without parsing the source file again.
		gExternalGPX = Global.readGPXFile(Global.GPX_CACHE);

		LinearLayout ll1 = findViewById(R.id.ExternalGPXView);
		ll1.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				externalGPX();
			}
		});

		LinearLayout ll2 = findViewById(R.id.ExternalGPXLoad);
		ll2.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				importGPX();
			}
		});

		LinearLayout ll3 = findViewById(R.id.InternalGPXView);
		ll3.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				internalGPX();
			}
		});

		LinearLayout ll4 = findViewById(R.id.InternalGPXExport);
		ll4.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				exportGPX();
			}
		});

		// Restores the user's own waypoints saved by earlier add, edit and delete actions.
		gInternalGPX = Global.readGPXFile(Global.GPX_INTERNAL);

		LinearLayout ll5 = findViewById(R.id.InternalGPXAddPOI);
		ll5.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				dialogWaypoint();
			}
		});
	}

	/*******************************************************************************************************************************
	 * 	View Screens
	 *******************************************************************************************************************************/

	private void externalGPX() {

		// Dismissing the old dialog does not fire its cancel listener, so the field is simply
		// overwritten with the new dialog below.
		if ( gExternalGPXDialog != null ) {
			gExternalGPXDialog.dismiss();
		}

		gExternalGPXDialog = new Dialog(myContext, R.style.SWFull3);
		gExternalGPXDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		gExternalGPXDialog.setContentView(R.layout.dialog_main);
		gExternalGPXDialog.getWindow().setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		gExternalGPXDialog.getWindow().setGravity(Gravity.TOP);

		final TextView title = gExternalGPXDialog.findViewById(R.id.title);
		title.setText(gFileName);
		title.setSelected(true);
		// Tapping the title switches to the internal list, whose show listener then closes this
		// dialog.
		title.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				internalGPX();
			}
		});

		FloatingActionButton fab = gExternalGPXDialog.findViewById(R.id.activity_main_fab);
		// The add-waypoint button is wired only in the internal list, so it is hidden here.
		fab.setVisibility(View.GONE);

		ImageView icon = gExternalGPXDialog.findViewById(R.id.activity_main_menu_refresh);
		icon.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				try {
					mLocationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, mLocationListener, null);
					Toast.makeText(Global.getContext(), "Refreshing position",Toast.LENGTH_LONG).show();
					updateDisplay();
				} catch (SecurityException e) {
					Toast.makeText(Global.getContext(), "Location permissions are required for this app!",Toast.LENGTH_LONG).show();
				}
			}
		});

		// Back or cancel clears the field so later code sees no open dialog; the empty filter
		// makes the adapter publish its full list again.
		gExternalGPXDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {@Override public void onCancel(DialogInterface dialog) {
				gExternalGPXDialog = null;
				if ( gExternalGPXAdapter != null ) {
					gExternalGPXAdapter.getFilter().filter(""); //this does the refresh, even with ""
				}
			}
		});

		// Distances and headings are recomputed against the current Global.loc before sorting,
		// because they may date from an older fix.
		for (int i = 0; i < gExternalGPX.size(); i++) {
			GPXRecord rec = (GPXRecord) gExternalGPX.get(i);
			rec.dist = Global.getDistanceTo(rec);
			rec.heading = Global.getHeading(rec);
		}
		sortKM(gExternalGPX);
		gExternalGPXAdapter = new GPXRecordAdapter(myContext, gExternalGPX,R.layout.row_external);
		final ListView listView = gExternalGPXDialog.findViewById(R.id.listGPX);
		listView.setAdapter(gExternalGPXAdapter);
		listView.setClickable(true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				final GPXRecord item = (GPXRecord) listView.getItemAtPosition(position);
				Global.Log("Picked " + item.name, 1);
				// Builds a geo URI that centres on the point and labels it, e.g. lat 51.5, lon
				// -0.1, name Cafe gives geo:51.5,-0.1?q=51.5,-0.1(Cafe), which a map app can open.
				final String strUri = "geo:" + item.lat + "," + item.lon + "?q=" + item.lat + "," + item.lon+"("+item.name+")";
				Global.Log("URI " + strUri, 1);
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(strUri)));
			}
		});

		addSearch(gExternalGPXDialog,gExternalGPXAdapter);

		// dismiss does not fire the other dialog's cancel listener, so its field is cleared here
		// by hand to keep the one-dialog rule.
		gExternalGPXDialog.setOnShowListener(new DialogInterface.OnShowListener() { @Override public void onShow(DialogInterface dialog) {
				if ( gInternalGPXDialog != null ) {
					gInternalGPXDialog.dismiss();
					gInternalGPXDialog = null;
				}
			}
		});

		gExternalGPXDialog.show();
	}

	private void internalGPX() {

		if ( gInternalGPXDialog != null ) {
			gInternalGPXDialog.dismiss();
		}

		gInternalGPXDialog = new Dialog(myContext, R.style.SWFull3);
		gInternalGPXDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		gInternalGPXDialog.setContentView(R.layout.dialog_main);
		Window window = gInternalGPXDialog.getWindow();
		window.setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		WindowManager.LayoutParams wlp = window.getAttributes();
		// Zero vertical offset; combined with top gravity below, the dialog sits flush at the top
		// of the window.
		wlp.y = 0;

		final TextView title = gInternalGPXDialog.findViewById(R.id.title);
		title.setText("Internal GPX");
		// Tapping the title switches back to the imported list.
		title.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				externalGPX();
			}
		});

		ImageView icon = gInternalGPXDialog.findViewById(R.id.activity_main_menu_refresh);
		icon.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				try {
					mLocationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, mLocationListener, null);
					Toast.makeText(Global.getContext(), "Refreshing position",Toast.LENGTH_LONG).show();
					updateDisplay();
				} catch (SecurityException e) {
					Toast.makeText(Global.getContext(), "Location permissions are required for this app!",Toast.LENGTH_LONG).show();
				}
			}
		});

		final FloatingActionButton fab = gInternalGPXDialog.findViewById(R.id.activity_main_fab);
		// New waypoints are added only from this list; the button opens the add dialog at the
		// current position.
		fab.setOnClickListener(new View.OnClickListener() {@Override public void onClick(final View v) {
				dialogWaypoint();
			}
		});

		gInternalGPXDialog.getWindow().setGravity(Gravity.TOP);

		gInternalGPXDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {@Override public void onCancel(DialogInterface dialog) {
				gInternalGPXDialog = null;
				if ( gInternalGPXAdapter != null ) {
					gInternalGPXAdapter.getFilter().filter("");
				}
			}
		});

		for (int i = 0; i < gInternalGPX.size(); i++) {
			GPXRecord rec = (GPXRecord) gInternalGPX.get(i);
			rec.dist = Global.getDistanceTo(rec);
			rec.heading = Global.getHeading(rec);
		}
		sortKM(gInternalGPX);
		// A fresh adapter is built on every call, so code that changes gInternalGPX can call
		// internalGPX again to show the change.
		gInternalGPXAdapter = new GPXRecordAdapter(myContext, gInternalGPX,R.layout.row_internal);
		final ListView listView = gInternalGPXDialog.findViewById(R.id.listGPX);
		listView.setAdapter(gInternalGPXAdapter);
		listView.setClickable(true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {

				final GPXRecord item = (GPXRecord) listView.getItemAtPosition(position);
				Global.Log("Picked "+item.name,1);
				final String strUri = "geo:" + item.lat + "," + item.lon + "?q=" + item.lat + "," + item.lon +"("+item.name+")";
				Global.Log("URI "+strUri,1);
				startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(strUri)));
			}
		});

		addSearch(gInternalGPXDialog,gInternalGPXAdapter);

		gInternalGPXDialog.setOnShowListener(new DialogInterface.OnShowListener() { @Override public void onShow(DialogInterface dialog) {
				if ( gExternalGPXDialog != null ) {
					gExternalGPXDialog.dismiss();
					gExternalGPXDialog = null;
				}
			}
		});

		gInternalGPXDialog.show();
	}

	/*******************************************************************************************************************************
	 * Resume App - Start of app should be here
	 *******************************************************************************************************************************/

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// onResume reads getIntent(), so without this it would still see the intent that first
		// created the activity.
		setIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Global.Log("App Resumed",2);

		// Registered on every resume and unregistered in onPause, so IMPORT_DONE is handled only
		// while the activity is in the foreground.
		mReceiver = new BroadcastListener();
		IntentFilter filters = new IntentFilter();
		filters.addAction(Global.IMPORT_DONE);
		registerReceiver(mReceiver, filters); // Register the Broadcast listener

		final Intent intent = getIntent();
		if ( intent != null ) {
			Global.Log("App Resume Action: "+intent.getAction(),2);
		}

		// A pending picker result takes priority over whatever intent started the activity.
		if ( fileImport != null ) { // If our import process is waiting when we resume.
			dialogProgress = new Dialog(myContext);
			dialogProgress.setContentView(R.layout.dialog_load);
			dialogProgress.setTitle("Loading GPX File");
			TextView t1 = dialogProgress.findViewById(R.id.infoMessage);
			t1.setText("Importing GPX");
			TextView t2 = dialogProgress.findViewById(R.id.infoMessage2);
			t2.setText("This may take a little while...");
			Thread worker = new Thread() {
				@Override
				public void run() {
					// Cleared before the import so an error left from an earlier import is not
					// reported again.
					gError = "";
					// Parsing and file writing run off the main thread; the broadcast below hands
					// control back to the main thread through the receiver.
					importFile(fileImport);
					// Send a Broadcast Intent to our Receiver that we are done
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Global.IMPORT_DONE);
					myContext.sendBroadcast(broadcastIntent);
				}
			};
			// The dialog is shown before the worker starts so the receiver always has it to
			// dismiss when the broadcast arrives.
			dialogProgress.show();
			worker.start();
		} else if ( intent != null ) {

			String action = intent.getAction();

			if ( action == Intent.ACTION_VIEW ) { // App opened externally with a GPX file

				// The data URI of a view intent is the file to import; the same load dialog and
				// worker pattern as above is used.
				Global.Log("App Resume Uri: "+intent.getData().toString(),2);
				dialogProgress = new Dialog(myContext);
				dialogProgress.setContentView(R.layout.dialog_load);
				dialogProgress.setTitle("Loading GPX File");
				TextView t1 = dialogProgress.findViewById(R.id.infoMessage);
				t1.setText("Importing GPX");
				TextView t2 = dialogProgress.findViewById(R.id.infoMessage2);
				t2.setText("This may take a little while...");
				Thread worker = new Thread() {
					@Override
					public void run() {
						importFile(intent);
						// Send a Broadcast Intent to our Receiver that we are done
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Global.IMPORT_DONE);
						myContext.sendBroadcast(broadcastIntent);

						// Reset our intent, to avoid duplicating imports.
						intent.replaceExtras(new Bundle());
						intent.setAction("");
						intent.setData(null);
						intent.setFlags(0);
					}
				};
				dialogProgress.show();
				worker.start();
			}

			// Clears the intent first so a later resume does not open the add dialog a second
			// time, then reloads the internal list from its file before asking for the new
			// waypoint.
			if ( action == "net.galrinia.gpx.addpoi" ) {
				intent.replaceExtras(new Bundle());
				intent.setAction("");
				intent.setData(null);
				intent.setFlags(0);
				Global.show_internal = true;
				gInternalGPX = Global.readGPXFile(Global.GPX_INTERNAL);
				dialogWaypoint();
			}

			if ( action == Intent.ACTION_MAIN ) {
				Global.Log("Filename = "+gFileName,3);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Global.Log("App Paused",2);

		// Only the dialog is dismissed here; an import worker already running keeps going.
		if ( dialogProgress != null ) {
			dialogProgress.dismiss();
		}
		if ( mReceiver != null ) {
			unregisterReceiver(mReceiver); // Unregister Broadcast listener
			mReceiver = null;
		}
	}

	/*******************************************************************************************************************************
	 * 	Import Process
	 *******************************************************************************************************************************/

	public void importGPX() {
		// Installing a policy from an empty builder replaces the current StrictMode VM policy with
		// one that detects nothing.
		StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
		StrictMode.setVmPolicy(builder.build());
		//Open a file manager by using an Intent
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		// Any MIME type is accepted; whether the file is usable GPX is decided only when it is
		// parsed.
		intent.setType("*/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		Intent chooser = Intent.createChooser(intent, "Import GPX");
		try {
			// Request code 1 is the one handled in onActivityResult.
			startActivityForResult(chooser, 1);
		} catch (android.content.ActivityNotFoundException ex) {
			Toast.makeText(getApplicationContext(), "No suitable File Manager was found.", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Global.Log("onActivityResult",2);

		switch (requestCode) {
			case 1:
				Global.Log("Result Code = " + resultCode,1);
				// Only the returned intent is stored; the import itself starts in the onResume
				// that follows this callback.
				if (resultCode == RESULT_OK) { //Ignore if the user just pressed back
					String srcUri = data.getData().toString();
					Global.Log("Got = " + srcUri,1);
					// The extension is only logged and does not gate the import.
					String ext = MimeTypeMap.getFileExtensionFromUrl(srcUri);
					Global.Log("Got = " + ext,1);
					fileImport = data;
				}
				break;
		}
	}

	/**
	 * Runs on a worker thread: opens the chosen URI, builds NEWGPXRecords from its points, then
	 * either writes them to the cache file or deletes that file when none were found; every
	 * failure is reported only through gError.
	 */
	void importFile(Intent data) {

		Global.Log("Started to import file", 2);

		selectedFileURI = data.getData();
		Global.Log("Importing URI: "+selectedFileURI,2);
		fileImport = null; //reset flag after file is chosen

		InputStream is;
		try {
			is = getContentResolver().openInputStream(selectedFileURI);
		} catch (Exception e) {
			Log.w("GPX", "Error " + e);
			gError = "Error loading GPX file"+quoteError(e);
			return;
		}

		NEWGPXRecords = new ArrayList();

		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		// Do not load external entities or DTDs referenced by imported files
		String[] features = {
				"http://xml.org/sax/features/external-general-entities",
				"http://xml.org/sax/features/external-parameter-entities",
				"http://apache.org/xml/features/nonvalidating/load-external-dtd" };
		// A parser that rejects one of these features throws, and the exception is ignored so
		// parsing still goes ahead.
		for (String feature : features) {
			try {
				docBuilderFactory.setFeature(feature, false);
			} catch (ParserConfigurationException e) {
				// Feature not supported by this parser
			}
		}
		// try-with-resources on the existing stream closes it whether parsing succeeds or throws.
		try (is) {

			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(is);

			// Waypoints are collected first and track points after them, into one list that is
			// then sorted by distance.
			String[] types = { "wpt", "trkpt" };
			for (int i = 0; i < 2; i++) {
				String type = types[i];
				NodeList marks = doc.getElementsByTagName(type);
				for (int j = 0; j < marks.getLength(); j++) {

					if (marks.item(0).getNodeType() != Node.ELEMENT_NODE) {
						continue;
					} else {

						Element el = (Element) marks.item(j);
						GPXRecord rec = new GPXRecord();

						String slat = el.getAttribute("lat");
						try {
							rec.lat = Double.parseDouble(slat);
						} catch (NumberFormatException e) {
							Global.Log("Cannot convert: " + slat + "into Double", 2);
							// An unparsable or missing coordinate becomes 0, e.g. lat="abc" yields
							// 0.0 and the point is still kept.
							rec.lat = 0;
						}

						String slon = el.getAttribute("lon");
						try {
							rec.lon = Double.parseDouble(slon);
						} catch (NumberFormatException e) {
							Global.Log("Cannot convert: " + slon + "into Double", 2);
							rec.lon = 0;
						}

						// Name, description and time are taken from the text of the first matching
						// descendant element; when it is absent they default to "none", "" and ""
						// respectively.
						rec.name = "none";
						final NodeList nameNodeList = el.getElementsByTagName("name");
						if (nameNodeList != null) {
							final Node n1 = nameNodeList.item(0);
							if (n1 != null) {
								final Node n2 = n1.getFirstChild();
								if (n2 != null) {
									rec.name = n2.getNodeValue();
								}
							}
						}
						rec.desc = "";
						final NodeList descNodeList = el.getElementsByTagName("desc");
						if (descNodeList != null) {
							final Node n1 = descNodeList.item(0);
							if (n1 != null) {
								final Node n2 = n1.getFirstChild();
								if (n2 != null) {
									rec.desc = n2.getNodeValue();
								}
							}
						}
						rec.dist = Global.getDistanceTo(rec);
						rec.heading = Global.getHeading(rec);
						rec.time = "";
						final NodeList timeNodeList = el.getElementsByTagName("time");
						if (timeNodeList != null) {
							final Node n1 = timeNodeList.item(0);
							if (n1 != null) {
								final Node n2 = n1.getFirstChild();
								if (n2 != null) {
									rec.time = n2.getNodeValue();
								}
							}
						}

						Global.Log("POI: " + rec.lat + "," + rec.lon, 1);

						NEWGPXRecords.add(rec);
					}
				}
			}

			// A non-empty result is sorted, named after the source file and cached; an empty
			// result removes the cache file, and the receiver then shows the empty-file message.
			if ( ( NEWGPXRecords != null ) && ( NEWGPXRecords.size() != 0 ) ) {
				sortKM(NEWGPXRecords);
				gFileName = getFileName(selectedFileURI);
				Global.Log("URI = " + title,1);
				Global.writeGPXFile(NEWGPXRecords, Global.GPX_CACHE);
			} else {
				Global.deleteGPXFile(Global.GPX_CACHE);
			}

		} catch (Exception e) {
			e.printStackTrace();
			Global.Log("Error importing file!", 2);
			gError = "Error loading GPX file"+quoteError(e);
		}
	}

	public String getFileName(Uri uri) {
		String result = null;
		if (uri.getScheme().equals("content")) {
			Cursor cursor = getContentResolver().query(uri, null, null, null, null);
			try {
				if (cursor != null && cursor.moveToFirst()) {
					result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		if (result == null) {
			result = uri.getPath();
			int cut = result.lastIndexOf('/');
			if (cut != -1) {
				result = result.substring(cut + 1);
			}
		}
		return result;
	}

	/*
	 * Sort each list of GPX elements by distance
	 */
	void sortKM(ArrayList<GPXRecord> list) {
		// Sorts in place while holding the list's monitor; Collections.sort is stable, so records
		// at equal distance keep their relative order, e.g. distances 3, 1, 2 become 1, 2, 3.
		synchronized (list) {
			Collections.sort(list, new Comparator<GPXRecord>() { @Override public int compare(GPXRecord r1, GPXRecord r2) {
				return r1.dist > r2.dist ? 1 : (r1.dist < r2.dist ) ? -1 : 0;
				}
			});
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case ACCESS_FINE_LOCATION: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Global.Log("Get one time GPS pos",1);
					try {
						mLocationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, mLocationListener, null);
						updateDisplay();
					} catch (SecurityException e) {
						Toast.makeText(Global.getContext(), "Location permissions are required for this app!", Toast.LENGTH_LONG).show();
						finish();
					}
				} else {
					Toast.makeText(Global.getContext(), "Location permissions are required for this app!",Toast.LENGTH_LONG).show();
					finish();
				}
				break;
			}
		}
	}

	/*******************************************************************************************************************************
	 * 	Options Menu
	 *******************************************************************************************************************************/

	public void showOptionsMenu(View v) {

		PopupMenu menu = new PopupMenu(this, v);
		menu.inflate(R.menu.menu_main);
		final Menu options = menu.getMenu();

		// The menu title shows the unit currently in use, km or miles.
		MenuItem item = options.findItem(R.id.action_units);
		item.setTitle(R.string.activity_main_menu_units_miles);
		if ( Global.km ) {
			item.setTitle(R.string.activity_main_menu_units_km);
		} else {
			item.setTitle(R.string.activity_main_menu_units_miles);
		}
		invalidateOptionsMenu();

		menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem menuitem) {
				switch (menuitem.getItemId()) {

					case R.id.action_units: {
						MenuItem item = options.findItem(R.id.action_units);
						item.setTitle(R.string.activity_main_menu_units_miles);
						// Flips the unit flag, saves it under the km preference, and recomputes
						// every distance so the lists reflect the new unit.
						if (Global.km) {
							item.setTitle(R.string.activity_main_menu_units_miles);
							Global.km = false;
						} else {
							item.setTitle(R.string.activity_main_menu_units_km);
							Global.km = true;
						}
						SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(Global.getContext());
						settings.edit().putBoolean("km", Global.km).apply();
						updateDisplay();
						break;
					}

					case R.id.action_help: {
						showHelp();
						break;
					}
					// Returning false leaves items not handled here unconsumed.
					default: return false;
				}
				return true;
			}
		});
		menu.show();
	}

	private void showHelp() {
		String ver;
		try {
			// The installed version name is sent as a query parameter to the help page; "latest"
			// is sent when it cannot be read.
			ver = myContext.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Global.Log("Could not get version number",3);
			ver = "latest";
		}
		String url = "https://www.gpxnav.example/apps/gpx/help.html?ver="+ver;
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);
	}

	/*******************************************************************************************************************************
	 * 	Class to listen for task complete.
	 *******************************************************************************************************************************/

	private class BroadcastListener extends BroadcastReceiver {
		/**
		 * Runs on the main thread after the import worker's broadcast, so it may safely update
		 * views and dialogs.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			Global.Log("App Received intent",2);
			if (Global.IMPORT_DONE.equals(intent.getAction())) {
				Global.Log("App Received intent end of import",2);
				if (dialogProgress != null) {
					dialogProgress.dismiss();
					dialogProgress = null;
				}
				// On error the message is shown and the current lists are left as they were.
				if (!gError.equals("")) {
					showInfo(gError+"\n\nAny problems importing GPX files, send a sample copy to support@gpxnav.example");
					return;
				}
				if ( (NEWGPXRecords != null) && (NEWGPXRecords.size() != 0) ) {
					if ( gExternalGPXAdapter != null ) {
						gExternalGPXAdapter.notifyDataSetInvalidated();
					}
					// A copy is taken, so the list shown no longer shares storage with
					// NEWGPXRecords, which the next import replaces.
					gExternalGPX = new ArrayList(NEWGPXRecords);
					gExternalGPXDialog = null;
					externalGPX();
					TextView title = findViewById(R.id.ExternalGPXViewName);
					title.setText("View "+gFileName);
					title.setSelected(true);

					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(Global.getContext());
					// Saving the name lets onCreate label the cached list correctly on the next
					// start.
					settings.edit().putString("LastFileName", gFileName).apply();
				} else {
					showInfo("Empty GPX file!\n\nAny problems importing GPX files, send a sample copy to support@gpxnav.example");
				}
			}
			if (Global.REFRESH_DONE.equals(intent.getAction())) {
				Global.Log("App Received refresh",2);
				updateDisplay();
			}
			if (Global.ADD_POI.equals(intent.getAction())) {
				Global.Log("App Received Add POI", 2);
				dialogWaypoint();
			}
		}
	}

	/**
	 * Requests a fresh fix so Global.loc may improve while the user types; without permission the
	 * dialog still opens, and addWaypoint then uses whatever fix is already held.
	 */
	private void dialogWaypoint() {

		try {
			mLocationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, mLocationListener, null);
		} catch (SecurityException e) {
			Global.Log("Cannot get updated GPS position",3);
		}

		final Dialog myDialog = new Dialog(myContext);
		myDialog.setContentView(R.layout.dialog_waypoint);
		myDialog.setTitle("Add A Waypoint");

		Button button = myDialog.findViewById(R.id.dialogWaypointCancel);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myDialog.cancel();
			}
		});

		final Button buttonOK = myDialog.findViewById(R.id.dialogWaypointOK);
		buttonOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog stays open when addWaypoint refuses, i.e. when the name is empty or
				// there is no fix.
				if ( addWaypoint(myDialog)) {
					myDialog.cancel();
				}
			}
		});

		myDialog.show();
	}

	@Override
	public void dialogWaypointEdit(final int pos) {

		final Dialog myDialog = new Dialog(myContext);
		myDialog.setContentView(R.layout.dialog_waypoint);
		myDialog.setTitle("Edit Waypoint");

		EditText e;
		e = myDialog.findViewById(R.id.waypointNameInput);
		e.setText(((GPXRecord) gInternalGPX.get(pos)).name);
		e = myDialog.findViewById(R.id.waypointDescriptionInput);
		e.setText(((GPXRecord) gInternalGPX.get(pos)).desc);

		Button button = myDialog.findViewById(R.id.dialogWaypointCancel);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myDialog.cancel();
			}
		});

		final Button buttonOK = myDialog.findViewById(R.id.dialogWaypointOK);
		buttonOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The adapter is invalidated before the record changes, and updateDisplay then
				// resorts the list and notifies it.
				gInternalGPXAdapter.notifyDataSetInvalidated();
				EditText e;
				e = myDialog.findViewById(R.id.waypointNameInput);
				((GPXRecord) gInternalGPX.get(pos)).name = e.getText().toString();
				e = myDialog.findViewById(R.id.waypointDescriptionInput);
				((GPXRecord) gInternalGPX.get(pos)).desc = e.getText().toString();
				updateDisplay();
				myDialog.dismiss();
				// The save runs synchronously on the main thread here, unlike add and delete,
				// which save on a worker thread.
				Global.writeGPXFile(gInternalGPX, Global.GPX_INTERNAL);
			}
		});

		myDialog.show();
	}

	/**
	 * Builds a waypoint the same way as addWaypoint, but refreshes the existing adapter through
	 * updateDisplay instead of rebuilding the internal dialog.
	 */
	private Boolean XaddWaypoint(Dialog d) {
		if ( Global.loc != null ) {
			EditText e;
			e = d.findViewById(R.id.waypointNameInput);
			if ( ! e.getText().toString().isEmpty() ) {
				Global.Log("Add current position", 2);
				GPXRecord rec = new GPXRecord();
				java.util.Date _date = new java.util.Date();
				Calendar timeUTC = new GregorianCalendar();
				timeUTC.setTime(_date);
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
				dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
				rec.time = dateFormat.format(timeUTC.getTime());
				Global.Log("Position waypoint = " + rec.time, 2);

				rec.name = e.getText().toString();
				e = d.findViewById(R.id.waypointDescriptionInput);
				rec.desc = e.getText().toString();
				rec.lat = Global.loc.getLatitude();
				rec.lon = Global.loc.getLongitude();
				rec.dist = Global.getDistanceTo(rec);
				rec.heading = Global.getHeading(rec);

				Global.Log("ADDED POI: " + rec.lat + "," + rec.lon, 1);

				gInternalGPX.add(rec);
				updateDisplay();

				Thread worker = new Thread() {
					@Override
					public void run() {
						Global.writeGPXFile(gInternalGPX, Global.GPX_INTERNAL);
					}
				};
				worker.start();
				return true;
			}
		} else {
			Global.Log("No current GPS position", 2);
			Toast.makeText(Global.getContext(), "Cannot get location to add!", Toast.LENGTH_SHORT).show();
		}

		return false;
	}

	/**
	 * Adds a waypoint at Global.loc only when a fix exists and the name field is not empty,
	 * returning true in that case; the time is stamped in UTC as yyyy-MM-ddTHH:mm:ss followed by a
	 * literal Z.
	 */
	private Boolean addWaypoint(Dialog d) {
		if ( Global.loc != null ) {
			EditText e;
			e = d.findViewById(R.id.waypointNameInput);
			if ( ! e.getText().toString().isEmpty() ) {
				Global.Log("Add current position", 2);
				GPXRecord rec = new GPXRecord();
				java.util.Date _date = new java.util.Date();
				Calendar timeUTC = new GregorianCalendar();
				timeUTC.setTime(_date);
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
				dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
				rec.time = dateFormat.format(timeUTC.getTime());
				Global.Log("Position waypoint = " + rec.time, 2);
				rec.name = e.getText().toString();
				e = d.findViewById(R.id.waypointDescriptionInput);
				rec.desc = e.getText().toString();
				rec.lat = Global.loc.getLatitude();
				rec.lon = Global.loc.getLongitude();
				rec.dist = Global.getDistanceTo(rec);
				rec.heading = Global.getHeading(rec);
				Global.Log("ADDED POI: " + rec.lat + "," + rec.lon, 1);

				if ( gInternalGPXAdapter != null ) {
					gInternalGPXAdapter.notifyDataSetInvalidated(); // stop adapter using list before we change it
				}
				gInternalGPX.add(rec);

				internalGPX(); // we have changed the list, create a new adapter and display the list

				// The file is written from a worker thread while the main thread keeps using the
				// same list.
				Thread worker = new Thread() {
					@Override
					public void run() {
						Global.writeGPXFile(gInternalGPX, Global.GPX_INTERNAL);
					}
				};
				worker.start();
				return true;
			}
		} else {
			Global.Log("No current GPS position", 2);
			Toast.makeText(Global.getContext(), "Cannot get location to add!", Toast.LENGTH_SHORT).show();
		}

		return false;
	}

	@Override
	public void deletePOI(final int i) {
		// i indexes gInternalGPX directly; ArrayList.remove shifts later records down by one and
		// throws for an index outside the list.
		gInternalGPXAdapter.notifyDataSetInvalidated();
		gInternalGPX.remove(i);
		updateDisplay();

		Thread worker = new Thread() {
			@Override
			public void run() {
				Global.writeGPXFile(gInternalGPX, Global.GPX_INTERNAL);
			}
		};
		worker.start();
	}

	/**
	 * Writes the internal list to a fixed file in the external cache directory and shares it
	 * through a plain file URI.
	 */
	private void exportGPX_OLD() {
		String sdcard = myContext.getExternalCacheDir() + "/GPXNav.gpx";
		File file = new File(sdcard);
		FileOutputStream out;
		try {
			out = new FileOutputStream(file);
		} catch (java.io.IOException e) {
			e.toString();
			Toast.makeText(Global.getContext(), "Error Exporting to file!", Toast.LENGTH_SHORT).show();
			return;
		}
		String gpxbuffer = "";
		gpxbuffer += "<gpx xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" version=\"1.1\" creator=\"GPXNav\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n";

		gpxbuffer += "<metadata>\n";
		gpxbuffer += "\t<name>GPXNav Exported File</name>\n";
		gpxbuffer += "</metadata>\n";

		try {
			out.write(gpxbuffer.getBytes());
		} catch (java.io.IOException e) {
			e.toString();
			Toast.makeText(Global.getContext(), "Error Exporting to file!", Toast.LENGTH_SHORT).show();
			return;
		}

		for (int i = 0; i < gInternalGPX.size(); i++) {
			GPXRecord rec = (GPXRecord) gInternalGPX.get(i);
			gpxbuffer = "<wpt lat=\"" + rec.lat + "\" lon=\"" + rec.lon + "\">\n";
			gpxbuffer += "\t<name>" + rec.name + "</name>\n";
			gpxbuffer += "\t<desc>" + rec.desc + "</desc>\n";
			gpxbuffer += "\t<time>" + rec.desc + "</time>\n";
			gpxbuffer += "</wpt>\n";
			try {
				out.write(gpxbuffer.getBytes());
			} catch (java.io.IOException e) {
				e.toString();
				Toast.makeText(Global.getContext(), "Error Exporting to file!", Toast.LENGTH_SHORT).show();
				return;
			}
		}

		gpxbuffer = "</gpx>\n";

		try {
			out.write(gpxbuffer.getBytes());
		} catch (java.io.IOException e) {
			e.toString();
			Toast.makeText(Global.getContext(), "Error Exporting to file!", Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			out.close();
		} catch (java.io.IOException e) {
			e.toString();
			Toast.makeText(Global.getContext(), "Error Exporting to file!", Toast.LENGTH_SHORT).show();
		}

		StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
		StrictMode.setVmPolicy(builder.build());

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/csv");
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		myContext.startActivity(Intent.createChooser(intent, "Share"));
	}

	/*
	 * Escape text so it can be written safely as XML element content
	 */
	private static String escapeXml(String s) {
		// A null input returns null. Ampersands are replaced first, so the & in the entities added
		// afterwards is not escaped again. Example: A&B <x> becomes A&amp;B &lt;x&gt;. Quotes are
		// left as they are because the result is only used as element content.
		if (s == null) {
			return null;
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private void exportGPX() {

		Calendar timeUTC = new GregorianCalendar();
		// The file name carries the current time in the pattern from the fileFormat string
		// resource, so successive exports get different names.
		SimpleDateFormat dateFormat = new SimpleDateFormat(myContext.getString(R.string.fileFormat));
		String timeNow = dateFormat.format(timeUTC.getTime());

		File cacheDir = new File(myContext.getCacheDir(),"temp");
		// The result of mkdirs is not checked; if the directory is missing, opening the stream
		// below fails and the export stops with a toast.
		cacheDir.mkdirs();
		// The leading slash is harmless because File joins it as a child of cacheDir.
		File file = new File(cacheDir, "/GPXNav-"+timeNow+".gpx");

		FileOutputStream out;
		try {
			out = new FileOutputStream(file);
		} catch (java.io.IOException e) {
			e.toString();
			Toast.makeText(Global.getContext(), "Error Exporting to file!", Toast.LENGTH_SHORT).show();
			return;
		}
		String gpxbuffer = "";
		gpxbuffer += "<gpx xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" version=\"1.1\" creator=\"GPXNav\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n";

		gpxbuffer += "<metadata>\n";
		gpxbuffer += "\t<name>GPXNav Exported File</name>\n";
		gpxbuffer += "</metadata>\n";

		try {
			out.write(gpxbuffer.getBytes());
		} catch (java.io.IOException e) {
			e.toString();
			Toast.makeText(Global.getContext(), "Error Exporting to file!", Toast.LENGTH_SHORT).show();
			return;
		}

		// Each record becomes a wpt element; coordinates are written as Java's double text and
		// text fields are escaped, while a null field is written as the text null because a null
		// String concatenates that way.
		for (int i = 0; i < gInternalGPX.size(); i++) {
			GPXRecord rec = (GPXRecord) gInternalGPX.get(i);
			gpxbuffer = "<wpt lat=\"" + rec.lat + "\" lon=\"" + rec.lon + "\">\n";
			gpxbuffer += "\t<name>" + escapeXml(rec.name) + "</name>\n";
			gpxbuffer += "\t<desc>" + escapeXml(rec.desc) + "</desc>\n";
			gpxbuffer += "\t<time>" + escapeXml(rec.time) + "</time>\n";
			gpxbuffer += "</wpt>\n";
			// Every write failure shows the same toast and abandons the export, so no share sheet
			// opens.
			try {
				out.write(gpxbuffer.getBytes());
			} catch (java.io.IOException e) {
				e.toString();
				Toast.makeText(Global.getContext(), "Error Exporting to file!", Toast.LENGTH_SHORT).show();
				return;
			}
		}

		gpxbuffer = "</gpx>\n";

		try {
			out.write(gpxbuffer.getBytes());
		} catch (java.io.IOException e) {
			e.toString();
			Toast.makeText(Global.getContext(), "Error Exporting to file!", Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			out.close();
		} catch (java.io.IOException e) {
			e.toString();
			Toast.makeText(Global.getContext(), "Error Exporting to file!", Toast.LENGTH_SHORT).show();
		}

		// The authority string must match the app's FileProvider declaration; the content URI is
		// readable by the receiving app only because of FLAG_GRANT_READ_URI_PERMISSION.
		Uri path = FileProvider.getUriForFile(myContext,"net.galrinia.gpx.fileprovider",file);
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_STREAM,path);
		intent.setType("application/gpx+xml");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		myContext.startActivity(Intent.createChooser(intent, "Export GPX"));
	}
}
