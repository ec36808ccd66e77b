/*
 * Feeds the expandable result list from the static entries list, one group per entry and as many
 * children as the entry reports through getItemChildren and getTrack. When a selection exists and
 * the discard-search-results setting is on, every lookup goes through getSelectedEntryIfNotNull
 * and yields selectedEntry, so the list shrinks to that one group. Group rows show artwork and
 * text, while child rows show number, name and duration, in bold when they resemble the search
 * term.
 */
package com.belridex.extendedmp3tag;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

class iTunesSearchActivityListAdapter extends BaseExpandableListAdapter {

    /**
     * Static, so the activity's click and context-menu handlers read the same list and selection
     * that the adapter draws; a new search or a click replaces them.
     */
    static LinkedList<iTunesEntry> entries;
    static iTunesEntry selectedEntry;
    private Context context;
    // search term used for the similarity comparison
    String term = "";

    static {
        entries = new LinkedList<>();
        selectedEntry = null;
    }

    iTunesSearchActivityListAdapter(Context c) {
        context = c;
    }

    @Override
    public int getGroupCount() {
        // A count of one matches getSelectedEntryIfNotNull returning the same entry for every
        // index in this mode.
        if(selectedEntry != null && SettingsActivity.getDiscardSearchResults()) {
            return 1;
        }
        return entries.size();
    }

    @Override
    public int getChildrenCount(int groupIndex) {
        // return 0, if no entries to prevent out of bounds exception (e.g. while search is still running)
        if (entries.size() <= groupIndex)return 0;
        return getSelectedEntryIfNotNull(groupIndex).getItemChildren();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return getSelectedEntryIfNotNull(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // return null, if no entry yet to prevent out of bounds exception
        if (entries.size() <= groupPosition)return null;
        return getSelectedEntryIfNotNull(groupPosition).getTrack(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Child ids repeat across groups, e.g. each group's first child gets 0; hasStableIds returning
     * false tells the list not to rely on them.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // unique item id
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup viewgroup) {
        iTunesEntry entry = getSelectedEntryIfNotNull(groupPosition);

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                convertView = inflater.inflate(R.layout.item_search_list, null);
            }
        }
        if (convertView == null) {
            return null;
        }
        // assign image
        ImageView artwork = convertView.findViewById(R.id.entryArtwork);
        try {
            // With the data-consumption setting on, getArtwork() is used, otherwise the variant
            // taking the configured artwork size; a decode error shows a toast and a blank
            // placeholder instead.
            Bitmap artworkBitmap = SettingsActivity.getDataConsumption() ? entry.getArtwork() : entry.getArtwork(SettingsActivity.getArtworkSize());
            artwork.setImageBitmap(artworkBitmap);
        } catch (IOException e) {
            Toast.makeText(context, context.getResources().getString(R.string.error_decode_artwork), Toast.LENGTH_SHORT).show();
            artwork.setImageResource(R.drawable.ic_blank_artwork);
        }

        // assign text
        String title = entry.getText();
        TextView titleView = convertView.findViewById(R.id.displayText);
        titleView.setText(title);

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLast, View convertView, ViewGroup parent) {
        iTunesEntry entry = getSelectedEntryIfNotNull(groupPosition);

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                convertView = inflater.inflate(R.layout.item_main_list, null);
            }
        }

        // getTrack can return null, e.g. a track answers null for any index but 0, and then the
        // view is returned without new text.
        iTunesTrack track = entry.getTrack(childPosition);
        if (track != null && convertView != null) {
            // assign text
            TextView trackNoTextView = convertView.findViewById(R.id.trackNoTextView);
            TextView trackTitleTextView = convertView.findViewById(R.id.trackTitleTextView);

            // check similarity
            if (StringSimilarity.similarity(track.getTrackName(), term) > 0.5 || StringSimilarity.similarity(entry.getCollectionName() + " " + track.getTrackName(), term) > 0.5) {
                // bold text, if similar
                trackNoTextView.setTypeface(null, Typeface.BOLD);
                trackTitleTextView.setTypeface(null, Typeface.BOLD);
            } else {
                trackNoTextView.setTypeface(null, Typeface.NORMAL);
                trackTitleTextView.setTypeface(null, Typeface.NORMAL);
            }
            trackNoTextView.setText(String.format(Locale.getDefault(), "%d.", track.getTrackNumber()));

            // Splits milliseconds into minutes and leftover seconds, e.g. 215000 ms gives 3
            // minutes and 215 − 180 = 35 seconds, shown as " (3:35)".
            long millis = track.getTrackTimeMillis();
            final String duration = String.format(Locale.getDefault(), " (%d:%02d)",
                    TimeUnit.MILLISECONDS.toMinutes(millis),
                    TimeUnit.MILLISECONDS.toSeconds(millis) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))
            );
            trackTitleTextView.setText(String.format("%s%s", track.getTrackName(), duration));
        }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * The index is ignored in single-selection mode, which is why getGroupCount reports 1 while
     * any position still maps to the selected entry.
     */
    private iTunesEntry getSelectedEntryIfNotNull(int index) {
        if (selectedEntry != null && SettingsActivity.getDiscardSearchResults()) {
            return selectedEntry;
        } else {
            return entries.get(index);
        }
    }
}
