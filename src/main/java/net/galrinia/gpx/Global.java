/*
 * Application subclass that holds state shared by all components: the context, the last GPS fix in
 * loc, the km/miles flag and the broadcast action names. It stores waypoint lists as
 * Java-serialized ArrayLists in named files in the app's private files directory. It also turns
 * the shared fix and a record's coordinates into a distance rounded to one decimal and a heading
 * index in 22.5-degree steps. The static file helpers need onCreate to have set the context first,
 * and Android runs it before any activity or receiver is created.
 */
package net.galrinia.gpx;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * Application-wide state and helpers.
 */


public class Global extends  Application{
    /**
     * Passed as the "command" extra by WidgetProvider; it is a different string from the widget's
     * own ADD_POI.
     */
    static final String ADD_POI = "net.galrinia.gpx.intent.action.ADDPOI";
    static final String ADD_POI_DONE =  "net.galrinia.gpx.intent.action.ADDPOIDONE";
    static final String REFRESH_DONE =  "net.galrinia.gpx.intent.action.REFRESHDONE";
    static final String IMPORT_DONE =  "net.galrinia.gpx.intent.action.IMPORTDONE";

    /**
     * File names inside getFilesDir, used by the read, write and delete helpers.
     */
    public static final String GPX_INTERNAL = "gpx_internal";
    public static final String GPX_CACHE = "gpx_cache";

    private static File appDir;

    /**
     * When false, the distance helpers give miles instead of kilometres.
     */
    public static boolean km = true;

    //Not checked for Null so always check before using
    public static Location loc;

    public static boolean show_internal = false;

    public static final String TAG = "GPX";

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        appDir = mContext.getFilesDir();
    }

    private static Context mContext;
    public static Context getContext() {
        return mContext;
    }

    //All levels are logged as warnings
    public static void Log(String message, int level){
        Log.w(TAG, message);
    }

    static public void deleteGPXFile(String name){
        File path = getContext().getFilesDir(); //Sandboxed store
        File file = new File(path, name);
        // The boolean result is ignored, so deleting a missing file does nothing and reports
        // nothing.
        file.delete();
    }

    /**
     * Replaces the named file with the serialized list; an IOException is only logged, so callers
     * cannot tell that the write failed.
     */
    static public void writeGPXFile(ArrayList GPXRecords, String name){
        File path = getContext().getFilesDir(); //Sandboxed store
        File file = new File(path, name);
        // Save the file
        try (FileOutputStream fos = new FileOutputStream(file)) {
            ObjectOutputStream os = new ObjectOutputStream(fos);
            // Holds the list's monitor while serializing, which keeps out only code that also
            // locks this same list.
            synchronized (GPXRecords) {
                os.writeObject(GPXRecords);
            }
            os.close();
        } catch (IOException e) {
            Log.w(TAG, e);
        }
    }

    /**
     * Returns an empty list when the file is missing, unreadable or holds an unknown class,
     * because every failure is logged and the default is kept.
     */
    static public ArrayList readGPXFile(String name){
        // Read the file
        ArrayList savedRecords = new ArrayList();
        File path = getContext().getFilesDir(); //Sandboxed store
        File file = new File(path, name);
        try (FileInputStream fis = new FileInputStream(file)) {
            ObjectInputStream is = new ObjectInputStream(fis);
            try {

                savedRecords = (ArrayList) is.readObject();
            }catch (ClassNotFoundException e){
                Log.w(TAG, e);
            }
            is.close();
        } catch (IOException e) {
            Log.w(TAG, e);
        }

        return(savedRecords);
    }

    //getHeading between start position and dest position
    public static int getHeading(GPXRecord rec){
        float bearing;

        if (loc == null) {
            bearing = 0;
        } else {
            Location dest = new Location("");
            dest.setLatitude(rec.lat);
            dest.setLongitude(rec.lon);
            bearing = loc.bearingTo(dest);
        }
        // Correction
        if (bearing < 0) bearing = 360 + bearing;
        // Rounded to the 16 headings
        return(Math.round(bearing/22.5f));
    }

    //getDistanceTo between start position and dest position
    public static double getDistanceTo(GPXRecord rec){
        double distance;
        if (loc == null) {
            return 0;
        }
        Location dest = new Location("");
        dest.setLatitude(rec.lat);
        dest.setLongitude(rec.lon);
        if(! km) {
            distance = loc.distanceTo(dest) * 0.6214;
        } else {
            //get the distance between current location and next coordinate
            distance = loc.distanceTo(dest);
        }
        distance = (Math.round(distance/100));
        return (distance/10);
    }

    //Distance to marker in km (miles if km is false)
    public static double getDistanceFromLatLonInKm(double lat, double lon) {
        if (loc == null) return 0;

        double R; //Radius of the earth
        if (km){
            R = 6371; // Radius of the earth in km
        } else {
            R = 3958.75; // Radius of the earth in miles
        }
        double lat1,lon1;
        lat1 = loc.getLatitude();
        lon1 = loc.getLongitude();
        double dLat = deg2rad(lat1-lat);  // deg2rad below
        double dLon = deg2rad(lon1-lon);
        double a =
                Math.sin(dLat/2) * Math.sin(dLat/2) +
                        Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat)) *
                                Math.sin(dLon/2) * Math.sin(dLon/2)
                ;
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
        double d = R * c;
        return Math.round(d * 10)/10.0;
    }

    /**
     * For example, 180 degrees gives π.
     */
    public static double deg2rad(double deg) {
        return deg * (Math.PI/180);
    }
}
