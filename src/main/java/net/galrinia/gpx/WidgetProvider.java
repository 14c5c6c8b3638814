/*
 * Home-screen widget whose icon opens ActivityMain with the "net.galrinia.gpx.addpoi" action.
 * onUpdate gives every widget instance the same click PendingIntent. onReceive also starts
 * ActivityMain with that action in a new task when the widget's ADD_POI broadcast arrives. It then
 * passes every intent to the base class, which dispatches the standard widget callbacks.
 */
package net.galrinia.gpx;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

public class WidgetProvider extends AppWidgetProvider {
    /**
     * Broadcast action for this widget; Global.ADD_POI is a different string, used only as the
     * extra value.
     */
    static final String ADD_POI = "net.galrinia.gpx.widget.ADDPOI";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        final int N = appWidgetIds.length;
        Log.w("FWWidget1", "onUpdate" );
        // Perform this loop procedure for each App Widget1 that belongs to this provider
        for (int i=0; i<N; i++) {
            int appWidgetId = appWidgetIds[i];
            Log.w("FWWidget1", "Loop W = " + i);
            try {
                // ActivityMain.onResume matches this action to open the add-waypoint dialog.
                Intent intent = new Intent("net.galrinia.gpx.addpoi");
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.setComponent(new ComponentName(context.getPackageName(), ActivityMain.class.getName()));
                // Request code 0 with FLAG_UPDATE_CURRENT means all widget instances share one
                // PendingIntent, which is updated in place.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
                views.setOnClickPendingIntent(R.id.widgit1_icon, pendingIntent);
                appWidgetManager.updateAppWidget(appWidgetId, views);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(
                        context.getApplicationContext(),
                        "There was a problem loading the application: ",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.w("FWWidget1", "FWWidget1 Action" );
        if (intent.getAction() != null) {
            Log.w("FWWidget1", "Widget Action = " + intent.getAction());

            // Only this action starts the activity; all other actions fall through to the base
            // class.
            if (intent.getAction().equals(ADD_POI)) {

                Intent i = new Intent(Global.getContext(), ActivityMain.class);
                i.putExtra("command", Global.ADD_POI);
                // NEW_TASK is required because the start comes from the application context, not
                // from an activity.
                i.setAction("net.galrinia.gpx.addpoi").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Global.getContext().startActivity(i);
            }
        }
        // The base class routes update broadcasts to onUpdate; without this call no widget would
        // get its click handler.
        super.onReceive(context, intent);
    }
}
