/*
 * Flat list adapter that shows each MP3 as a checkable row and sorts tracks by file name, title or
 * performer, as the display settings choose. The list passed in backs the adapter, so sort
 * reorders it, and path lookups return positions that match the rows.
 */
package com.belridex.extendedmp3tag;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.beaglebuddy.mp3.MP3;

import java.util.Comparator;
import java.util.LinkedList;

public class InitActivityMP3Adapter extends ArrayAdapter<MP3> {
    private Context context;
    private LinkedList<MP3> mp3List;
    boolean multiSelect = false;

    InitActivityMP3Adapter(Context c, LinkedList<MP3> mp3List) {
        super(c, 0, mp3List);
        context = c;
        this.mp3List = mp3List;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if(view == null)
            view = new CheckableListViewItemMp3(context);

        // A position past the list end leaves the recycled view unchanged. multiSelect is handed
        // to every bound row.
        if(position < mp3List.size()) {
            ((CheckableListViewItemMp3) view).setMp3(getItem(position), multiSelect);
        }

        return view;
    }

    void sort() {
        // Both settings are read once per sort call.
        final boolean sortAscendingOrder = SettingsActivity.getDisplayOrder().equals("asc");
        final String displayType = SettingsActivity.getDisplayType();

        super.sort(new Comparator<MP3>() {
            @Override
            public int compare(MP3 mp1, MP3 mp2) {
                String s1, s2;

                // The display type picks the sort key. "ta" gives "Title - Performer", "at" gives
                // "Performer - Title", and anything else uses the file name. A null tag appears as
                // the text "null" in the key, and comparison is case-sensitive.
                switch(displayType) {
                    case "ta":
                        s1 = mp1.getTitle() + " - " + mp1.getLeadPerformer();
                        s2 = mp2.getTitle() + " - " + mp2.getLeadPerformer();
                        break;
                    case "at":
                        s1 = mp1.getLeadPerformer() + " - " + mp1.getTitle();
                        s2 = mp2.getLeadPerformer() + " - " + mp2.getTitle();
                        break;
                    case "fn":
                    default:
                        s1 = mp1.getFileName();
                        s2 = mp2.getFileName();
                        break;
                }

                if(sortAscendingOrder)
                    return s1.compareTo(s2);
                else
                    return s2.compareTo(s1);
            }
        });
    }

    /**
     * Linear scan comparing full paths exactly. Returns the first match's position, or -1 when
     * nothing matches.
     */
    int getPositionByMP3Path(String path) {
        for(int i = 0; i < mp3List.size(); i++)
            if(mp3List.get(i).getPath().equals(path))
                return i;

        return -1;
    }
}
