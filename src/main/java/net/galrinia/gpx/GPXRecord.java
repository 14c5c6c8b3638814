/*
 * One serializable waypoint: name, text, position, cached distance and heading.
 */
package net.galrinia.gpx;

import java.io.Serializable;

public class GPXRecord implements Serializable {
    String name;
    String desc;
    String time;
    double lat;
    double lon;
    double dist;
    int heading;
}
