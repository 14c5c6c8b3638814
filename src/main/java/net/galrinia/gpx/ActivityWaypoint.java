/*
 * Lets the user save the current GPS position as a named waypoint in the internal GPX store, then
 * closes itself. Each resume registers a receiver for the add-done broadcast and asks for location
 * permission and a single GPS fix, which is kept in Global.loc. If the activity was started with
 * the add-poi action, it loads the internal records and opens the waypoint dialog. OK on the
 * dialog builds a GPXRecord from Global.loc and appends it to the loaded list. A background thread
 * then writes the whole list back and broadcasts ADD_POI_DONE, and the receiver finishes the
 * activity.
 */
package net.galrinia.gpx;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class ActivityWaypoint extends Activity {

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    static final int ACCESS_FINE_LOCATION = 1;

    /**
     * Holds the records read from the internal file; a new waypoint is appended here and the whole
     * list is written back, so the file gets exactly this list's contents.
     */
    private ArrayList GPXRecords = new ArrayList();
    private static Dialog dialogProgress;
    /**
     * Static so that the dialog and the background save thread can reach this activity after
     * onCreate sets it.
     */
    private static Context myContext;
    private BroadcastListener mReceiver;
    /**
     * Once true, checkGPS only shows a toast and requests no fix for the rest of this activity
     * instance.
     */
    private boolean GPSdeny = false;
    private LocationManager mLocationManager;
    private String title = "GPX Nav";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onResume, because checkGPS and dialogWaypoint use it.
        myContext = this;

        setContentView(R.layout.activity_main);
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Global.Log("App Resumed", 2);
        // A new receiver is created on each resume and unregistered in onPause, so register and
        // unregister calls always come in pairs.
        mReceiver = new BroadcastListener();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Global.ADD_POI_DONE);

        registerReceiver(mReceiver, intentFilter);

        checkGPS();

        // The permission prompt pauses and resumes this activity, so this block can run more than
        // once for the same intent.
        Intent intent = getIntent();
        if (intent != null) {
            String action = intent.getAction();
            Global.Log("App Resume Action: " + action, 2);
            if("net.galrinia.gpx.addpoi".equals(action)){
                // Clearing the action stops the next resume, such as the one after the permission
                // prompt, from opening a second waypoint dialog.
                intent.replaceExtras(new Bundle());
                intent.setAction("");
                intent.setData(null);
                intent.setFlags(0);
                Global.show_internal = true;
                // A missing or unreadable file gives an empty list, so the new waypoint becomes
                // the file's only record.
                GPXRecords = Global.readGPXFile(Global.GPX_INTERNAL);
                title = "Internal GPX";
                dialogWaypoint();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Global.Log("App Paused", 2);
        if (dialogProgress != null)
            dialogProgress.dismiss();
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        // checkGPS asks again on the next resume.
        mLocationManager.removeUpdates(mLocationListener);
    }

    /**
     * Asks for fine-location permission if it is not yet granted; otherwise it requests one GPS
     * fix, which mLocationListener delivers.
     */
    private void checkGPS() {
        Global.Log("Check GPS called", 1);
        if (GPSdeny) {
            Toast.makeText(Global.getContext(), "Location permissions denied!", Toast.LENGTH_SHORT).show();
            return;
        }

        // Before API 23 (M) the permission is granted at install, so the runtime check is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(myContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Returns at once; the grant arrives in onRequestPermissionsResult, which calls
                // this method again.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, ACCESS_FINE_LOCATION);
                return;
            }
        }
        GPSdeny = false;
        // A null looper delivers the callback on the calling thread, which here is the main
        // thread.
        mLocationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, mLocationListener, null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case ACCESS_FINE_LOCATION: {
                // An empty grantResults array, which a cancelled request gives, counts as a
                // denial.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.GPSdeny = false;
                    checkGPS();
                } else {
                    this.GPSdeny = true;
                }
            }
        }
    }

    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(final Location location) {
            try {
                // Stores the provider's last known fix, not the location passed in, as the shared
                // position that addWaypoint and Global's distance and heading helpers read.
                Global.loc = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                Global.Log("GPS Location: " + Global.loc.toString(), 1);
            } catch (SecurityException e) {
                Toast.makeText(Global.getContext(), "Cannot get location!", Toast.LENGTH_SHORT).show();
            }

        }
        @Override
        public void onProviderDisabled(final String provider) {
        }
        @Override
        public void onProviderEnabled(final String provider) {
        }
        @Override
        public void onStatusChanged(final String provider, final int status, final Bundle extras) {
        }
    };

    // BroadcastListener
    private class BroadcastListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Global.Log("App Received intent", 2);
            // Fires only after the background save has finished writing, so the file is complete
            // when the activity closes.
            if (Global.ADD_POI_DONE.equals(intent.getAction())) {
                Global.Log("Finished Adding POI", 2);
                Toast.makeText(getApplicationContext(), "Waypoint added!", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    /**
     * Cancel closes the dialog. OK closes it only when addWaypoint succeeds, so a blank name or a
     * missing fix leaves the dialog open for another try.
     */
    private void dialogWaypoint(){
        final Dialog myDialog = new Dialog(myContext);
        myDialog.setContentView(R.layout.dialog_waypoint);
        myDialog.setTitle("Add A Waypoint");

        Button btn_cancel = myDialog.findViewById(R.id.dialogWaypointCancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                myDialog.cancel();
            }
        });

        Button btn_ok = myDialog.findViewById(R.id.dialogWaypointOK);
        btn_ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (addWaypoint(myDialog)) myDialog.cancel();
            }
        });

        myDialog.show();
    }

    /**
     * Returns false and saves nothing when there is no GPS fix (with a toast) or when the name is
     * empty (silently).
     */
    private Boolean addWaypoint(Dialog myDialog) {
        if (Global.loc == null) {
            Global.Log("No current GPS position", 2);
            Toast.makeText(Global.getContext(), "Cannot get location to add!", Toast.LENGTH_SHORT).show();
            return false;
        }
        String name = ((EditText) myDialog.findViewById(R.id.waypointNameInput)).getText().toString();
        if (name.isEmpty()) return false;

        Global.Log("Add current position", 2);
        GPXRecord newRecord = new GPXRecord();
        newRecord.name = name;
        newRecord.desc = ((EditText) myDialog.findViewById(R.id.waypointDescriptionInput)).getText().toString();
        newRecord.time = "";
        newRecord.lat = Global.loc.getLatitude();
        newRecord.lon = Global.loc.getLongitude();
        // The record sits at Global.loc itself, so distance rounds to 0.0 and the bearing is 0,
        // which gives heading 0.
        newRecord.dist = Global.getDistanceTo(newRecord);
        newRecord.heading = Global.getHeading(newRecord);

        Global.Log("ADDED POI: " + newRecord.lat + "," + newRecord.lon, 1);
        GPXRecords.add(newRecord);
        // Save the file in the background, then notify that the waypoint was added
        Thread t = new Thread() {
            // Serializes under the list's lock and then broadcasts; if the activity has paused by
            // then, its receiver is already unregistered and it will not finish.
            public void run() {
                Global.writeGPXFile(GPXRecords, Global.GPX_INTERNAL);
                Intent intent = new Intent();
                intent.setAction(Global.ADD_POI_DONE);
                myContext.sendBroadcast(intent);
            }
        };
        t.start();
        return true;
    }
}
