/*
 * Drives the app's activities, home-screen widget and dialogs under Robolectric, from launch
 * through import, list browsing, adding, editing and deleting waypoints, export and the menu. Each
 * test checks the views, started intents, toasts and GPX files left behind. Shared helpers push
 * GPS fixes through the shadow LocationManager, drain the main looper, answer the Load chooser
 * with a file and lay out the rows of a dialog's ListView. Stored lists are written with
 * Global.writeGPXFile before an activity starts so that startup reads them. Dialogs are reached
 * through ShadowDialog's latest one, so each test opens them in a fixed order.
 */
package net.galrinia.gpx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

/** Each job of the app, run from where Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
    /**
     * One waypoint, Far, lies 0.02° north of the equator and carries a description and a time. One
     * track point, Near, lies 0.01° north. From a fix at 0,0 they are about 2.2 km and 1.1 km
     * away, so an import that sorts nearest first puts Near above Far.
     */
    private static final String GPX = "<gpx><wpt lat=\"0.02\" lon=\"0\"><name>Far</name><desc>Hill</desc>"
            + "<time>2020-01-01T00:00:00Z</time></wpt>"
            + "<trk><trkseg><trkpt lat=\"0.01\" lon=\"0\"><name>Near</name></trkpt></trkseg></trk></gpx>";

    /**
     * Set afresh in setUp before each test.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Global.loc = null; // the app's statics outlive one test in Robolectric's sandbox
        // Granted up front so that started activities find the permission held;
        // refusedPermissionToastsAndFinishes denies it again before its start.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, so that posted work such as location callbacks
        // and adapter updates lands before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 1000 times with a 10 ms sleep, about 10 s in all, and drains the main looper
     * after each sleep so that work finishing on other threads can post back. The final assertion
     * turns a timeout into a failure instead of a silent pass.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private void fix(double lat, double lon) {
        // Builds a GPS-provider fix stamped with the current time and delivers it to every
        // listener on the shadow LocationManager, then idles so that the app's callback has run
        // before this returns.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
    }

    private static ActivityController<ActivityMain> start(Intent intent) {
        // setup() carries the activity through create, start, resume and visible; a null intent
        // stands for a plain launch.
        return Robolectric.buildActivity(ActivityMain.class, intent).setup();
    }

    /**
     * Every text field is an empty string, so the written records hold no nulls.
     */
    private static GPXRecord rec(String name, double lat, double lon) {
        GPXRecord r = new GPXRecord();
        r.name = name;
        r.desc = "";
        r.time = "";
        r.lat = lat;
        r.lon = lon;
        return r;
    }

    private static ArrayList<GPXRecord> records(GPXRecord... r) {
        return new ArrayList<>(Arrays.asList(r));
    }

    private File gpxFile(String name, String text) throws Exception {
        // The file is written as UTF-8 under the app's cache directory, where Uri.fromFile can
        // point the import at it.
        File file = new File(app.getCacheDir(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static Dialog latest() {
        // The most recently shown dialog, whichever activity opened it.
        return ShadowDialog.getLatestDialog();
    }

    /** Waits until the import's progress dialog has made way for its result. */
    private static Dialog awaitImport() throws InterruptedException {
        // The progress dialog is recognised by its infoMessage view. Once the latest dialog lacks
        // that view, the import has ended and the list or error dialog is on top.
        waitFor(() -> latest().findViewById(R.id.infoMessage) == null);
        return latest();
    }

    /** Picks the file in the chooser that Load opens, as the file picker would. */
    private static Dialog load(ActivityController<ActivityMain> c, File file) throws InterruptedException {
        ActivityMain activity = c.get();
        activity.findViewById(R.id.ExternalGPXLoad).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The activity is paused while the picker is in front, and the result arrives before it
        // resumes, as on a device.
        c.pause();
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        c.resume();
        return awaitImport();
    }

    private static ListView list(Dialog d) {
        ListView listView = d.findViewById(R.id.listGPX);
        // Lays out the adapter's rows, so getChildAt returns real row views.
        shadowOf(listView).populateItems();
        return listView;
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private static int arrow(View row) {
        // Reads the resource id that Robolectric recorded for the drawable in the row's heading
        // ImageView.
        return shadowOf(((ImageView) row.findViewById(R.id.heading)).getDrawable()).getCreatedFromResId();
    }

    private static void type(Dialog d, int id, String s) {
        ((EditText) d.findViewById(id)).setText(s);
    }

    // Start

    @Test
    public void startAsksOneFixThatReachesGlobalLoc() {
        start(null);
        fix(51.5, -0.1);
        assertEquals(51.5, Global.loc.getLatitude(), 0);
        // Global.loc keeps the first fix, 51.5, after a second one arrives, so start asks for a
        // single update.
        fix(10, 10);
        assertEquals(51.5, Global.loc.getLatitude(), 0);
    }

    @Test
    public void refusedPermissionToastsAndFinishes() {
        // Denied before start so that the activity asks for the permission. The test then hands it
        // a denial by hand, as the system dialog would.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityMain activity = start(null).get();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Location permissions are required for this app!", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void newStartRestoresListsTitleAndUnit() {
        // km=false selects miles. The cached point 0.01° north of the fix is about 1.11 km away,
        // which is 0.69 miles and shows as "0.7".
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("km", false).putString("LastFileName", "walk.gpx").commit();
        Global.writeGPXFile(records(rec("Cached", 0.01, 0)), Global.GPX_CACHE);
        Global.writeGPXFile(records(rec("Mine", 0.02, 0)), Global.GPX_INTERNAL);
        ActivityMain activity = start(null).get();
        // Row distances are measured from the current fix.
        fix(0, 0);
        assertEquals("View walk.gpx", text(activity.findViewById(R.id.ExternalGPXViewName)));

        activity.findViewById(R.id.ExternalGPXView).performClick();
        View row = list(latest()).getChildAt(0);
        assertEquals("Cached", text(row.findViewById(R.id.rowText1)));
        assertEquals("0.7", text(row.findViewById(R.id.rowKM)));
        activity.findViewById(R.id.InternalGPXView).performClick();
        assertEquals("Mine", text(list(latest()).getChildAt(0).findViewById(R.id.rowText1)));
    }

    // Import through Load and the external list's rows

    @Test
    public void loadImportsPointsNearestFirst() throws Exception {
        ActivityController<ActivityMain> c = start(null);
        fix(0, 0);
        Dialog external = load(c, gpxFile("route.gpx", GPX));

        assertEquals("route.gpx", text(external.findViewById(R.id.title)));
        ListView listView = list(external);
        View near = listView.getChildAt(0);
        View far = listView.getChildAt(1);
        assertEquals("Near", text(near.findViewById(R.id.rowText1)));
        // 0.01° of latitude is about 1.11 km, shown as "1.1". Far, at 0.02°, is about 2.22 km and
        // shows as "2.2".
        assertEquals("1.1", text(near.findViewById(R.id.rowKM)));
        assertEquals("Far", text(far.findViewById(R.id.rowText1)));
        assertEquals("Hill", text(far.findViewById(R.id.rowText2)));
        assertEquals("2020-01-01T00:00:00Z", text(far.findViewById(R.id.rowText3)));
        assertEquals("2.2", text(far.findViewById(R.id.rowKM)));
        // Far lies due north of the fix, so its arrow is the 0° drawable.
        assertEquals(R.drawable.heading0, arrow(far));

        assertEquals("View route.gpx", text(c.get().findViewById(R.id.ExternalGPXViewName)));
        assertEquals("route.gpx", PreferenceManager.getDefaultSharedPreferences(app).getString("LastFileName", ""));
        // The imported points are stored in the cache file in their sorted order, nearest first,
        // so the next start can show them again.
        assertEquals("Near", ((GPXRecord) Global.readGPXFile(Global.GPX_CACHE).get(0)).name);
    }

    @Test
    public void importReportsNonXmlAndEmptyFiles() throws Exception {
        ActivityController<ActivityMain> c = start(null);
        Dialog info = load(c, gpxFile("notes.txt", "not xml"));
        assertTrue(text(info.findViewById(R.id.info)).startsWith("Error loading GPX file"));
        // The error dialog is dismissed before the next Load, so that awaitImport sees the new
        // dialog.
        info.findViewById(R.id.yesButton).performClick();

        info = load(c, gpxFile("empty.gpx", "<gpx></gpx>"));
        assertTrue(text(info.findViewById(R.id.info)).startsWith("Empty GPX file!"));
        // After the empty file, the View button's label carries no file name.
        assertEquals("View ", text(c.get().findViewById(R.id.ExternalGPXViewName)));
    }

    // Open from another app

    @Test
    public void viewIntentFromAnotherAppImports() throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(gpxFile("trip.gpx", GPX)), "application/gpx+xml");
        // The manifest's filter must route ACTION_VIEW with the GPX MIME type to ActivityMain.
        assertEquals(ActivityMain.class.getName(),
                app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        // The import starts from the incoming intent, with no Load click.
        start(view);
        Dialog external = awaitImport();
        assertEquals("trip.gpx", text(external.findViewById(R.id.title)));
        assertEquals(2, list(external).getCount());
    }

    // External list

    @Test
    public void externalListOpensMapsFiltersRefreshesAndSwitches() throws Exception {
        Global.writeGPXFile(records(rec("Cafe", 0.01, 0), rec("Bakery", 0.02, 0)), Global.GPX_CACHE);
        ActivityMain activity = start(null).get();
        fix(0, 0);
        activity.findViewById(R.id.ExternalGPXView).performClick();
        Dialog external = latest();
        ListView listView = list(external);

        shadowOf(listView).performItemClick(0);
        // Tapping a row opens a geo: URI with the point's latitude and longitude and its name as
        // the label.
        assertEquals("geo:0.01,0.0?q=0.01,0.0(Cafe)", shadowOf(activity).getNextStartedActivity().getDataString());

        external.findViewById(R.id.activity_main_filter_icon).performClick();
        assertEquals(View.VISIBLE, external.findViewById(R.id.activity_main_filter_text).getVisibility());
        // Lower-case "bak" in the name "Bakery" must match the upper-case query, so the filter
        // ignores case. The list updates after the filter has run, hence the waits.
        type(external, R.id.activity_main_filter_text, "BAK");
        waitFor(() -> listView.getCount() == 1);
        assertEquals("Bakery", ((GPXRecord) listView.getItemAtPosition(0)).name);
        // Clicking the filter icon a second time clears the query and brings both rows back.
        external.findViewById(R.id.activity_main_filter_icon).performClick();
        waitFor(() -> listView.getCount() == 2);

        external.findViewById(R.id.activity_main_menu_refresh).performClick();
        // Refresh asks for a new fix. With the fix on Bakery's spot, Bakery is now nearest and
        // moves to the top.
        fix(0.02, 0);
        assertEquals("Bakery", ((GPXRecord) listView.getItemAtPosition(0)).name);

        // Clicking the title swaps the external list for the internal one and closes the external
        // dialog.
        external.findViewById(R.id.title).performClick();
        idle();
        assertEquals("Internal GPX", text(latest().findViewById(R.id.title)));
        assertFalse(external.isShowing());
    }

    @Test
    public void headingArrowMatchesBearingSector() {
        // 200° is sector 9 and 340° sector 15, both about 11 km from the fix.
        Global.writeGPXFile(records(rec("SSW", -0.095, -0.035), rec("NNW", 0.095, -0.035)), Global.GPX_CACHE);
        ActivityMain activity = start(null).get();
        fix(0, 0);
        activity.findViewById(R.id.ExternalGPXView).performClick();
        ListView listView = list(latest());
        // Both points are equally far from the fix, so row order is not relied on and the expected
        // arrow is picked by the row's name. In 22.5° sectors, sector 9 starts at 202.5° and
        // sector 15 at 337.5°.
        for (int i = 0; i < 2; i++) {
            View row = listView.getChildAt(i);
            int expected = text(row.findViewById(R.id.rowText1)).equals("SSW") ? R.drawable.heading202 : R.drawable.heading337;
            assertEquals(expected, arrow(row));
        }
    }

    // Internal list and adding a waypoint

    @Test
    public void internalListFabOpensAddDialog() {
        ActivityMain activity = start(null).get();
        activity.findViewById(R.id.InternalGPXView).performClick();
        // The internal list's floating button opens the same add-waypoint dialog.
        latest().findViewById(R.id.activity_main_fab).performClick();
        assertNotNull(latest().findViewById(R.id.waypointNameInput));
        assertTrue(latest().isShowing());
    }

    @Test
    public void addButtonAppendsCurrentPositionWithUtcTime() throws Exception {
        ActivityMain activity = start(null).get();
        activity.findViewById(R.id.InternalGPXAddPOI).performClick();
        Dialog add = latest();
        // With no fix yet, OK only toasts and leaves the dialog open.
        add.findViewById(R.id.dialogWaypointOK).performClick();
        assertEquals("Cannot get location to add!", ShadowToast.getTextOfLatestToast());
        assertTrue(add.isShowing());

        fix(51.5, -0.1);
        add.findViewById(R.id.dialogWaypointOK).performClick();
        // With a fix but the name still empty, OK keeps the dialog open.
        assertTrue(add.isShowing());

        type(add, R.id.waypointNameInput, "Tent");
        TimeZone zone = TimeZone.getDefault();
        // In GMT+05:00, a time written in local time would parse as UTC five hours off and fail
        // the 60 s check below.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00")); // the time must be UTC whatever the zone
        try {
            add.findViewById(R.id.dialogWaypointOK).performClick();
        } finally {
            TimeZone.setDefault(zone);
        }
        assertFalse(add.isShowing());
        // A successful add closes its dialog and shows the internal list with the new row.
        assertEquals("Internal GPX", text(latest().findViewById(R.id.title)));
        assertEquals("Tent", text(list(latest()).getChildAt(0).findViewById(R.id.rowText1)));

        // The file is checked only after the wait, so the save may finish after the click returns.
        waitFor(() -> Global.readGPXFile(Global.GPX_INTERNAL).size() == 1);
        GPXRecord saved = (GPXRecord) Global.readGPXFile(Global.GPX_INTERNAL).get(0);
        assertEquals(51.5, saved.lat, 0);
        assertEquals(-0.1, saved.lon, 0);
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertTrue(Math.abs(utc.parse(saved.time).getTime() - System.currentTimeMillis()) < 60000);
    }

    // Edit and delete

    @Test
    public void longPressEditsAndSavesWaypoint() {
        Global.writeGPXFile(records(rec("Tent", 0.01, 0)), Global.GPX_INTERNAL);
        ActivityMain activity = start(null).get();
        activity.findViewById(R.id.InternalGPXView).performClick();
        Dialog internal = latest();
        // A long press opens the edit dialog filled with the row's current values.
        list(internal).getChildAt(0).performLongClick();
        Dialog edit = latest();
        assertEquals("Tent", text(edit.findViewById(R.id.waypointNameInput)));

        type(edit, R.id.waypointNameInput, "Hut");
        type(edit, R.id.waypointDescriptionInput, "Dry");
        edit.findViewById(R.id.dialogWaypointOK).performClick();
        // The row is laid out again so that the edited values show.
        View row = list(internal).getChildAt(0);
        assertEquals("Hut", text(row.findViewById(R.id.rowText1)));
        assertEquals("Dry", text(row.findViewById(R.id.rowText2)));
        assertEquals("Hut", ((GPXRecord) Global.readGPXFile(Global.GPX_INTERNAL).get(0)).name);
    }

    @Test
    public void deleteIconRemovesAndSavesWaypoint() throws Exception {
        Global.writeGPXFile(records(rec("Tent", 0.01, 0), rec("Hut", 0.02, 0)), Global.GPX_INTERNAL);
        ActivityMain activity = start(null).get();
        activity.findViewById(R.id.InternalGPXView).performClick();
        ListView listView = list(latest());
        // The delete icon on the first row removes Tent at once; the saved file reaches one record
        // only after the wait.
        listView.getChildAt(0).findViewById(R.id.delete).performClick();
        assertEquals(1, listView.getCount());
        assertEquals("Hut", ((GPXRecord) listView.getItemAtPosition(0)).name);
        waitFor(() -> Global.readGPXFile(Global.GPX_INTERNAL).size() == 1);
    }

    // Export

    @Test
    public void exportSharesGpx11FileThroughFileProvider() throws Exception {
        // The ampersand checks that names are XML-escaped in the export.
        GPXRecord r = rec("A&B", 51.5, -0.1);
        r.time = "2020-01-01T00:00:00Z";
        Global.writeGPXFile(records(r), Global.GPX_INTERNAL);
        ActivityMain activity = start(null).get();
        activity.findViewById(R.id.InternalGPXExport).performClick();

        // The started activity is a chooser; the SEND intent travels inside it as EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared file is served through the app's FileProvider authority, and is read back
        // below through the content resolver.
        assertEquals("net.galrinia.gpx.fileprovider", uri.getAuthority());
        String gpx;
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            gpx = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(gpx.contains("version=\"1.1\""));
        // Each waypoint is written with tab-indented name, desc and time elements, and & becomes
        // &amp;.
        assertTrue(gpx.contains("<wpt lat=\"51.5\" lon=\"-0.1\">\n\t<name>A&amp;B</name>\n\t<desc></desc>\n"
                + "\t<time>2020-01-01T00:00:00Z</time>\n</wpt>"));
    }

    // Menu

    @Test
    public void menuTogglesUnitsAndOpensHelp() {
        Global.writeGPXFile(records(rec("Cafe", 0.01, 0)), Global.GPX_CACHE);
        ActivityMain activity = start(null).get();
        fix(0, 0);
        activity.findViewById(R.id.ExternalGPXView).performClick();
        Dialog external = latest();

        activity.findViewById(R.id.activity_main_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem units = menu.getMenu().findItem(R.id.action_units);
        // The menu starts in km, the default.
        assertEquals("Units: km", units.getTitle().toString());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(units);
        assertEquals("Units: miles", units.getTitle().toString());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("km", true));
        // The open external list is redrawn in miles: 1.11 km shows as 0.7.
        assertEquals("0.7", text(list(external).getChildAt(0).findViewById(R.id.rowKM)));

        menu.getMenu().performIdentifierAction(R.id.action_help, 0);
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        // Help opens a page whose link ends in the app version.
        assertTrue(help.getDataString().endsWith("?ver=1.0"));
    }

    // Widget and the add-waypoint action

    @Test
    public void widgetIconOpensAddDialog() {
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        int id = shadowOf(widgets).createWidget(WidgetProvider.class, R.layout.widget_layout);
        // Clicking the widget's icon sends an intent that starts ActivityMain.
        shadowOf(widgets).getViewFor(id).findViewById(R.id.widgit1_icon).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), open.getComponent().getClassName());

        // Starting from that intent opens the add-waypoint dialog straight away.
        start(open);
        assertNotNull(latest().findViewById(R.id.waypointNameInput));
        assertTrue(latest().isShowing());

        // The ADD_POI broadcast also starts an activity. The dialog record is cleared first, so
        // latest() can only find a dialog from this second start.
        new WidgetProvider().onReceive(app, new Intent(WidgetProvider.ADD_POI));
        ShadowDialog.reset();
        start(shadowOf(app).getNextStartedActivity());
        assertNotNull(latest().findViewById(R.id.waypointNameInput));
    }

    @Test
    public void addPoiActionAppendsToSavedWaypointsAndFinishes() throws Exception {
        Global.writeGPXFile(records(rec("Tent", 1, 1)), Global.GPX_INTERNAL);
        Intent addPoi = new Intent("net.galrinia.gpx.addpoi");
        // The add-POI action resolves to ActivityWaypoint, not ActivityMain.
        assertEquals(ActivityWaypoint.class.getName(),
                app.getPackageManager().resolveActivity(addPoi, 0).activityInfo.name);
        ActivityWaypoint waypoint = Robolectric.buildActivity(ActivityWaypoint.class, addPoi).setup().get();
        // The fix arrives after setup, with the add dialog already open.
        fix(51.5, -0.1);
        Dialog add = latest();
        type(add, R.id.waypointNameInput, "Hut");
        add.findViewById(R.id.dialogWaypointOK).performClick();

        // The activity finishes once the waypoint has been appended.
        waitFor(waypoint::isFinishing);
        assertEquals("Waypoint added!", ShadowToast.getTextOfLatestToast());
        List<?> saved = Global.readGPXFile(Global.GPX_INTERNAL);
        assertEquals(2, saved.size());
        // The new waypoint is appended after the one already stored.
        assertEquals("Hut", ((GPXRecord) saved.get(1)).name);
        assertEquals(51.5, ((GPXRecord) saved.get(1)).lat, 0);
        // On this path the time is left empty, unlike the UTC time written when adding from
        // ActivityMain.
        assertEquals("", ((GPXRecord) saved.get(1)).time);
    }
}
