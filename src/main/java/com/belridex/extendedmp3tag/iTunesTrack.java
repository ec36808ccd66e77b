/*
 * Represents one track result copied from an iTunesAPIResult, filling both its own fields and the
 * shared fields of iTunesEntry. As a list entry it has no children but answers getTrack(0) with
 * itself, is always selectable, and prefers censored names unless they are null or empty.
 * resolveAlbum looks up the track's collection by id and adds this track when the album has a
 * single track or has resolved its tracks, yet found none.
 */
package com.belridex.extendedmp3tag;

import java.io.IOException;

import org.json.JSONException;

public class iTunesTrack extends iTunesEntry {

    private int trackNumber;
    private String previewUrl, trackViewUrl, trackExplicitness, kind, trackName, trackCensoredName;
    private long trackId, trackTimeMillis;

    iTunesTrack(iTunesAPIResult r){
        kind = r.kind;
        artistName = r.artistName;
        collectionName = r.collectionName;
        collectionCensoredName = r.collectionCensoredName;
        trackName = r.trackName;
        trackCensoredName = r.trackCensoredName;
        trackViewUrl = r.trackViewUrl;
        previewUrl = r.previewUrl;
        artworkUrl100 = r.artworkUrl100;
        trackExplicitness = r.trackExplicitness;
        primaryGenreName = r.primaryGenreName;
        artistId = r.artistId;
        collectionId = r.collectionId;
        trackId = r.trackId;
        trackTimeMillis = r.trackTimeMillis;
        trackPrice = r.trackPrice;
        discNumber = r.discNumber;
        trackNumber = r.trackNumber;
    }

    @Override
    public String getViewUrl() {
        return trackViewUrl;
    }

    @Override
    public String getCollectionName() {
        if(collectionCensoredName == null){
            return collectionName;
        }
        // An empty censored name falls back as well, so "" yields collectionName.
        return collectionCensoredName.equals("") ? collectionName : collectionCensoredName;
    }

    int getTrackNumber() {
        return trackNumber;
    }

    String getTrackName(){
        if(trackCensoredName == null){
            return trackName;
        }
        return trackCensoredName.equals("") ? trackName : trackCensoredName;
    }

    long getTrackTimeMillis() {
        return trackTimeMillis;
    }

    @Override
    public String getText() {
        // Produces two lines, e.g. "3. Name" followed by "(Album)" in parentheses.
        return trackNumber + ". " + getTrackName() + "\n(" + getCollectionName() + ")";
    }

    @Override
    public iTunesAlbum resolveAlbum() throws IOException, JSONException, TooManySearchesException {
        // create query
        iTunesAPIQuery query = new iTunesAPIQuery(SettingsActivity.getCatalogueUrl() + "/lookup?id=" + collectionId, true);
        // execute query
        iTunesAPIResult r = query.findFirstCollection(collectionId);
        // create album
        iTunesAlbum album = new iTunesAlbum(r);
        // if album only has one track or album has been resolved and search returned no track
        if((album.getTrackCount() == 1 || album.getResolvedTracks()) && !album.getFoundTracks()){
            // use this track and add to album
            album.addTrack(this);
        }
        return album;
    }

    @Override
    public int getItemChildren() {
        // Zero children means a track group has nothing to expand, which is why group clicks on a
        // track return it directly.
        return 0;
    }

    @Override
    public iTunesTrack getTrack(int index) {
        if(index == 0){
            return this;
        }
        return null;
    }

    @Override
    public boolean getSelectable() {
        return true;
    }

    @Override
    public String getPreviewUrl() {
        return previewUrl;
    }
}
