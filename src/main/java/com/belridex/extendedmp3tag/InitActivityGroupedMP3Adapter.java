/*
 * Groups MP3 tracks into albums for a two-level expandable list. Each track joins the album whose
 * name and artist match it case-insensitively, or it starts a new album, and the album list is
 * kept sorted by name. Group rows are checkable album views, and child rows show the track number
 * and title. Tag edits go through update, which pulls a track out, drops an album left empty and
 * reinserts the track so it can move to another album. The multiSelect flag dims track rows and is
 * passed to each album row.
 */
package com.belridex.extendedmp3tag;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.beaglebuddy.mp3.MP3;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class InitActivityGroupedMP3Adapter extends BaseExpandableListAdapter {
    Context context;
    private LinkedList<MP3Album> albumList;
    /**
     * Not changed in this class; it is read on each bind, so a change shows once the list redraws.
     */
    boolean multiSelect = false;

    InitActivityGroupedMP3Adapter(Context c, LinkedList<MP3> mp3List) {
        context = c;
        albumList = new LinkedList<>();
        insertMP3(mp3List);
    }

    /**
     * Appends without matching existing albums and without sorting, so callers must call sort if
     * order matters.
     */
    public boolean add(MP3Album mp3album) {
        return albumList.add(mp3album);
    }

    void sort() {
        // The setting is read once per sort call, so a change applies only at the next sort.
        final boolean sortAscendingOrder = SettingsActivity.getDisplayOrder().equals("asc");

        Collections.sort(albumList, new Comparator<MP3Album>() {
            @Override
            public int compare(MP3Album a1, MP3Album a2) {
                // Names are trimmed before comparing, so leading spaces do not push an album to
                // the top. The comparison is case-sensitive.
                if(sortAscendingOrder)
                    return a1.albumName.trim().compareTo(a2.albumName.trim());
                else
                    return a2.albumName.trim().compareTo(a1.albumName.trim());
            }
        });
    }

    int size() {
        return albumList.size();
    }
    MP3Album get(int pos) {
        return albumList.get(pos);
    }

    LinkedList<MP3Album> getAlbumList() {
        return albumList;
    }

    void insertMP3(List<MP3> list) {
        for(MP3 mp3: list)
            insertMP3(mp3, false);
        // Sorts once after the whole batch instead of once per new album.
        sort();
    }

    MP3Album insertMP3(MP3 mp3) {
        return insertMP3(mp3, true);
    }

    MP3Album insertMP3(MP3 mp3, boolean doSort) {
        String albumName = mp3.getAlbum();
        String artistName = mp3.getBand();
        String performerName = mp3.getLeadPerformer();

        // A missing album falls back to a localized placeholder. A missing band falls back to the
        // lead performer, then to a placeholder, so tracks with none of these tags share one
        // album.
        if(albumName == null)
            albumName = context.getString(R.string.unknown_album);
        if(artistName == null) {
            if(performerName == null)
                artistName = context.getString(R.string.unknown_artist);
            else
                artistName = performerName;
        }

        // Linear search over every album. For example, "abbey road" by "THE BEATLES" matches an
        // album "Abbey Road" by "The Beatles", and the track joins the first album found.
        for(MP3Album album: albumList) {
            // The byte order mark U+FEFF is stripped before comparing, so a name carrying it
            // matches one without. New albums store the stripped names too.
            if(album.albumName.replaceAll("\ufeff", "").toLowerCase().equals(albumName.replaceAll("\ufeff", "").toLowerCase())
                    && album.albumArtist.replaceAll("\ufeff", "").toLowerCase().equals(artistName.replaceAll("\ufeff", "").toLowerCase())) {
                // MP3Album.add ignores a track whose path is already in the album, but the album
                // is still returned.
                album.add(mp3);

                return album;
            }
        }

        // new album
        MP3Album album = new MP3Album(albumName.replaceAll("\ufeff", ""), artistName.replaceAll("\ufeff", ""));
        album.add(mp3);
        albumList.add(album);

        // Only a new album can change the order, so the match path above returns without sorting.
        if(doSort)
            sort();

        return album;
    }

    /**
     * newMp3 is looked up by equality in this album only, and nothing changes if it is not there.
     * The removed instance, carrying any changed tags, is reinserted, so it can land in another
     * album or a new one.
     */
    void update(MP3Album album, MP3 newMp3) {
        int index = album.albumTracks.indexOf(newMp3);
        if(index == -1)
            return;
        MP3 mp3 = album.albumTracks.remove(index);

        // An album left without tracks is removed before reinsertion, so moving its last track
        // leaves no empty group. If the tags still match, a fresh album is created and the list is
        // re-sorted.
        if(album.albumTracks.size() == 0)
            albumList.remove(album);

        insertMP3(mp3);
    }

    @Override
    public int getGroupCount() {
        return albumList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Returns zero for a group position past the end instead of throwing.
        if(albumList.size() <= groupPosition)
            return 0;

        return albumList.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return albumList.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        if(albumList.size() <= groupPosition)
            return null;
        return albumList.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // MP3Album does not override hashCode, so this is the identity hash of the album instance
        // rather than its position. That matches hasStableIds returning true.
        return albumList.get(groupPosition).hashCode();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The child id is just the position within the album.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup viewGroup) {
        MP3Album album = albumList.get(groupPosition);

        // Tracks are sorted lazily when the album row is drawn. MP3Album.sort returns at once if
        // nothing was added since the last sort.
        album.sort();

        if(view == null)
            view = new CheckableListViewItemMp3Album(context);

        ((CheckableListViewItemMp3Album) view).setMp3Album(album, multiSelect);

        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup viewGroup) {
        MP3Album album = albumList.get(groupPosition);

        if(view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // If no inflater is available, the view stays null and is returned as null below.
            if(inflater != null)
                view = inflater.inflate(R.layout.item_main_list, null);
        }

        // MP3Album.get returns null past the album's end, which ends binding early.
        MP3 mp3 = album.get(childPosition);
        if(mp3 == null || view == null)
            return view;

        TextView trackNumberView = view.findViewById(R.id.trackNoTextView);
        TextView trackTitleView = view.findViewById(R.id.trackTitleTextView);

        // Dimmed in multi-select mode and restored otherwise, because recycled views may carry
        // either state.
        if(multiSelect) {
            trackNumberView.setAlpha(.4f);
            trackTitleView.setAlpha(.4f);
        }else {
            trackNumberView.setAlpha(1f);
            trackTitleView.setAlpha(1f);
        }

        String track = mp3.getTrack();
        // A track tag like "3/12" shows as "3", and a missing tag shows blank.
        if(track == null)
            track = "";
        else if(track.contains("/"))
            track = track.substring(0, track.indexOf("/"));

        trackNumberView.setText(track);

        String title = mp3.getTitle();
        // A null or blank title falls back to the file name.
        if(title == null || title.trim().equals("")) {
            trackTitleView.setText(mp3.getFileName());
        }else {
            trackTitleView.setText(mp3.getTitle());
        }

        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Scans the whole list and counts albums whose checked flag is set.
     */
    public int getCheckedGroupCount() {
        int count = 0;

        for(MP3Album album : albumList) {
            if (album.checked)
                count++;
        }
        return count;
    }
}
