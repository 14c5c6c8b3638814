/*
 * Callbacks that a list row uses to edit or delete the record at its position.
 */
package net.galrinia.gpx;

public interface ActivityMainListener {
    void dialogWaypointEdit(int position);
    void deletePOI(int position);
}
