/*
 * Binds GPXRecord items to list rows and filters them by name. The constructor copies the items
 * into recordsOriginal, the full set that filtering always searches. getView fills each row with
 * its name, description, optional time, distance and one of sixteen heading arrows. For the
 * row_internal layout, getView also wires delete and long-press edit to the owning activity by
 * position. performFiltering matches a lowercase substring against every original name on the
 * filter's worker thread. publishResults then replaces the adapter's contents with the matches, or
 * with the full set when the constraint is empty.
 */
package net.galrinia.gpx;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

//The adapter to put the GPX records into the list display, optional delete icon
public class GPXRecordAdapter extends ArrayAdapter<GPXRecord> {
    /**
     * Filled once in the constructor as a separate list holding the same record objects, so
     * clear() during filtering leaves it whole.
     */
    private ArrayList<GPXRecord> recordsOriginal; //Original data
    /**
     * Latest filter result; for an empty constraint it is recordsOriginal itself, not a copy.
     */
    private ArrayList<GPXRecord> recordsSorted; //Sorting/filtering result
    /**
     * Also decides whether delete and edit handlers are attached.
     */
    private int gRow; //Row layout resource
    private Context context;

    ActivityMainListener listener;

    /**
     * rowLayout is the row layout, and row_internal adds the delete and long-press handlers.
     * context must be an ActivityMain, or the cast throws.
     */
    public GPXRecordAdapter(Context context, ArrayList<GPXRecord> records, int rowLayout) {
        // Resource 0 is never inflated by the base class, because getView inflates gRow itself.
        super(context, 0, records);

        this.context = context;
        this.gRow = rowLayout;

        //Make a copy of the original (for filtering)
        listener = (ActivityMain) context;
        recordsOriginal = new ArrayList<>();
        // Copies through getItem, so it takes the items in the adapter's current order.
        for (int aa = 0, allRecordsSize = this.getCount(); aa < allRecordsSize; aa++) {
            recordsOriginal.add(this.getItem(aa));
        }        
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        try {
            // After the list shrinks, a stale position throws IndexOutOfBoundsException, which the
            // catch below handles.
            GPXRecord rowItem = getItem(position);
            // Views are recycled, so every field below is set on each bind, including the time
            // view's visibility in both branches.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(gRow, parent, false);
            }
            TextView tv_name = convertView.findViewById(R.id.rowText1);
            TextView tv_desc = convertView.findViewById(R.id.rowText2);
            tv_name.setText(rowItem.name);
            tv_desc.setText(rowItem.desc);

            TextView tv_time = convertView.findViewById(R.id.rowText3);
            if (rowItem.time == null || rowItem.time.isEmpty()) {
                tv_time.setVisibility(View.GONE);
            } else {
                tv_time.setText(rowItem.time);
                tv_time.setVisibility(View.VISIBLE);
            }

            TextView tv_km = convertView.findViewById(R.id.rowKM);
            // Shows the pre-rounded value from Global.getDistanceTo, for example 2.3.
            tv_km.setText(String.valueOf(rowItem.dist));

            // Set the heading for the distance
            ImageView iv_heading = convertView.findViewById(R.id.heading);
            // Rounded distances step by 0.1, so this shows the arrow for any nonzero value.
            // Example: 149 m gives 0.1 and shows it, while 40 m gives 0.0 and hides it. INVISIBLE
            // keeps the arrow's space so the row stays aligned.
            if (rowItem.dist > 0.09) {
                iv_heading.setVisibility(View.VISIBLE);
                // Index n stands for n × 22.5 degrees. Global.getHeading can return 16 for
                // bearings near 360, for example 355 / 22.5 = 15.78, which rounds to 16; the
                // default case shows that as the north arrow.
                switch (rowItem.heading) {
                    case 0: iv_heading.setImageDrawable(getContext().getResources().getDrawable(R.drawable.heading0)); break;
                    case 1: iv_heading.setImageDrawable(getContext().getResources().getDrawable(R.drawable.heading22)); break;
                    case 2: iv_heading.setImageDrawable(getContext().getResources().getDrawable(R.drawable.heading45)); break;
                    case 3: iv_heading.setImageDrawable(getContext().getResources().getDrawable(R.drawable.heading67)); break;
                    case 4: iv_heading.setImageDrawable(getContext().getResources().getDrawable(R.drawable.heading90)); break;
                    case 5: iv_heading.setImageDrawable(getContext().getResources().getDrawable(R.drawable.heading112)); break;
                    case 6: iv_heading.setImageDrawable(getContext().getResources().getDrawable(R.drawable.heading135)); break;
                    case 7: iv_heading.setImageDrawable(getContext().getResources().getDrawable(R.drawable.heading157)); break;
                    case 8: iv_heading.setImageDrawable(getContext().getResources().getDrawable(R.drawable.heading180)); break;
                    case 9: iv_heading.setImageDrawable(getContext().getResources().getDrawable(R.drawable.heading202)); break;
                    case 10: iv_heading.setImageDrawable(getContext().getResources().getDrawable(R.drawable.heading225)); break;
                    case 11: iv_heading.setImageDrawable(getContext().getResources().getDrawable(R.drawable.heading247)); break;
                    case 12: iv_heading.setImageDrawable(getContext().getResources().getDrawable(R.drawable.heading270)); break;
                    case 13: iv_heading.setImageDrawable(getContext().getResources().getDrawable(R.drawable.heading292)); break;
                    case 14: iv_heading.setImageDrawable(getContext().getResources().getDrawable(R.drawable.heading315)); break;
                    case 15: iv_heading.setImageDrawable(getContext().getResources().getDrawable(R.drawable.heading337)); break;
                    default: iv_heading.setImageDrawable(getContext().getResources().getDrawable(R.drawable.heading0)); break;
                }
            } else {
                iv_heading.setVisibility(View.INVISIBLE);
            }

            // These handlers capture the position at bind time, and each rebind of a recycled view
            // replaces them.
            if (gRow == R.layout.row_internal){
                ImageView rowDeleteButton = convertView.findViewById(R.id.delete);
                rowDeleteButton.setOnClickListener(new View.OnClickListener() {
                                                       public void onClick(View v) {
                                                           Global.Log("Position = " + position, 3);
                                                           listener.deletePOI(position);
                                                       }
                                                   }
                );
                LinearLayout rowLayout = convertView.findViewById(R.id.rowItem);
                rowLayout.setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View v) {
                        Global.Log("Position = " + position, 3);
                        listener.dialogWaypointEdit(position);
                        // Returning false leaves the long click unconsumed, so other long-click
                        // handling can still run.
                        return false;
                    }
                });
            }
            return convertView;
        } catch (IndexOutOfBoundsException e){
            Global.Log("Array out of bounds in adaptor", 1);
            return null;
        }
    }

    //Removes old and adds new
    @Override
    public Filter getFilter() {
        return new Filter() {

            @Override
            protected void publishResults(CharSequence charSequence, Filter.FilterResults filterResults) {

                // clear() and add() also change the list given to the constructor. recordsOriginal
                // keeps the full set.
                notifyDataSetInvalidated();
                recordsSorted = (ArrayList<GPXRecord>) filterResults.values;

                clear();
                // With an empty constraint this re-adds every record, which works only because
                // clear() emptied the adapter's list and not recordsOriginal.
                for (int i = 0, l = recordsSorted.size(); i < l; i++)
                    add(recordsSorted.get(i));
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Lowercased once here so that the name match below is case-insensitive.
                constraint = constraint.toString().toLowerCase();

                FilterResults results = new FilterResults();

                if (constraint != null && constraint.toString().length() > 0) {

                    ArrayList<GPXRecord> founded = new ArrayList<GPXRecord>();
                    for (int i = 0, l = recordsOriginal.size(); i < l; i++) {
                        GPXRecord tmp = recordsOriginal.get(i);
                        // Substring match on the name only; for example, "ake" matches "Lake
                        // Trail" but never a description.
                        if (tmp.name.toLowerCase().contains(constraint))
                            founded.add(tmp);
                    }
                    results.count = founded.size();
                    results.values = founded;
                } else {
                    Global.Log("STEVE Clearing the filter", 3);
                    synchronized (this) {
                        // Returns the original list itself, so publishResults re-adds the same
                        // objects in their original order.
                        results.values = recordsOriginal;
                        results.count = recordsOriginal.size();
                    }
                }
                return results;
            }
        };
    }
}
