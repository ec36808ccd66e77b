/*
 * Holds one album's tracks, the pictures collected from them and a checked flag used for
 * selection. Tracks are unique by file path and appended in arrival order. Each add clears
 * isSorted, and sort then orders the tracks by track number once, until the next add.
 */
package com.belridex.extendedmp3tag;

import android.support.annotation.NonNull;

import com.beaglebuddy.id3.pojo.AttachedPicture;
import com.beaglebuddy.mp3.MP3;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

class MP3Album {
    boolean checked;
    String albumArtist;
    String albumName;
    LinkedList<MP3> albumTracks;
    /**
     * Pictures from every added track, in add order, duplicates included.
     */
    List<AttachedPicture> pictureList;
    /**
     * True when albumTracks needs no sorting. It starts true because a new album is empty.
     */
    boolean isSorted;

    MP3Album(@NonNull String albumName, @NonNull String artistName) {
        this.albumName = albumName;
        this.albumArtist = artistName;
        pictureList = new LinkedList<>();
        albumTracks = new LinkedList<>();
        isSorted = true;
    }

    int size() {
        return albumTracks.size();
    }

    MP3 get(int pos) {
        return pos < albumTracks.size() ? albumTracks.get(pos) : null;
    }

    public void add(MP3 mp3) {
        // check for duplicates
        for(MP3 mp: albumTracks) {
            if(mp.getPath().equals(mp3.getPath()))
                return;
        }

        try {
            // A corrupt tag drops only that track's pictures; the track is still added below.
            pictureList.addAll(mp3.getPictures());
        } catch (CorruptFileException ignore) {}

        albumTracks.add(albumTracks.size(), mp3);
        isSorted = false;
    }

    void sort() {
        // Zero or one track needs no ordering, and the flag is left as it is.
        if (albumTracks.size() <= 1)
            return;

        if(isSorted)
            return;

        // sort by the numeric part of the track number, ignoring any "/total" suffix
        Collections.sort(albumTracks, new Comparator<MP3>() {
            @Override
            public int compare(MP3 mp1, MP3 mp2) {
                // Tracks without a number sort first; two of them are equal, as the sort requires.
                String mp1track = mp1.getTrack();
                if(mp1track == null)
                    return mp2.getTrack() == null ? 0 : -1;

                String mp2track = mp2.getTrack();
                if(mp2track == null)
                    return 1;

                if(mp1track.contains("/"))
                    mp1track = mp1track.substring(0, mp1track.indexOf("/"));

                if(mp2track.contains("/"))
                    mp2track = mp2track.substring(0, mp2track.indexOf("/"));

                // Only digits are kept, e.g. "03a/12" becomes "03a" and then 3. No digits give 0.
                int i1 = Integer.parseInt("0" + mp1track.replaceAll("[^0-9]", ""));
                int i2 = Integer.parseInt("0" + mp2track.replaceAll("[^0-9]", ""));

                // Difference of the track numbers. For example, "2" and "10" give 2 - 10 = -8, so
                // track 2 sorts first.
                return i1 - i2;
            }
        });

        isSorted = true;
    }
    public void toggle() {
        checked = !checked;
    }
}
