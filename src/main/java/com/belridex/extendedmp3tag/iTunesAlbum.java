package com.belridex.extendedmp3tag;

import java.io.IOException;
import java.util.LinkedList;

import org.json.JSONException;

/**
 * This class represents the data of an album in Apple Music Store.
 */
public class iTunesAlbum extends iTunesEntry
{
    /**
     * foundTracks becomes true once at least one track came back. resolvedTracks becomes true once
     * the lookup finished, even with no tracks, or once a track was added by hand.
     */
    private boolean foundTracks = false;
    private boolean resolvedTracks = false;
    private LinkedList<iTunesTrack> trackList = new LinkedList<>();

    //Strings from iTunesAPIResult
    private String wrapperType;
    private String collectionType;
    private String year;
    private String collectionViewUrl;
    private String artistViewUrl;
    private String collectionExplicitness;

    //Integers and doubles from iTunesAPIResult
    private double collectionPrice;
    private int discCount;
    private int trackCount;

	/**
	 * Creates a new {@code iTunesAlbum} from the given {@code iTunesAPIResult}.
	 * @param result The {@code iTunesAPIResult} to be parsed as an {@code iTunesAlbum}.
     * @throws IOException
     * @throws JSONException
     * @throws TooManySearchesException
     */
    iTunesAlbum(iTunesAPIResult result) throws IOException, JSONException, TooManySearchesException
    {
        this.wrapperType = result.wrapperType;
        this.collectionType = result.collectionType;
        this.artistName = result.artistName;
        this.collectionName = result.collectionName;
        this.collectionCensoredName = result.collectionCensoredName;
        // "2003-05-06T08:00:00Z" gives "2003". A missing date or anything shorter than four characters gives "".
        this.year = result.releaseDate != null && result.releaseDate.length() > 3 ? result.releaseDate.substring(0, 4) : "";
        this.primaryGenreName = result.primaryGenreName;
        this.collectionViewUrl = result.collectionViewUrl;
        this.artworkUrl100 = result.artworkUrl100;
        this.artistViewUrl = result.artistViewUrl;
        this.collectionExplicitness = result.collectionExplicitness;
        this.artistId = result.artistId;
        this.collectionId = result.collectionId;
        this.collectionPrice = result.collectionPrice;
        this.discCount = result.discCount;
        this.discNumber = result.discNumber;
        this.trackCount = result.trackCount;

		// Tracks are fetched right away unless data saving is on and albums are not being loaded.
		// Otherwise the fetch waits until getTrack or resolveAlbum. This constructor runs inside
		// the query's worker threads.
		if(!SettingsActivity.getDataConsumption() || SettingsActivity.getLoadCollections())
			resolveTracks();
    }

	/**
	 * Queries the iTunes Search API with the collection id of the current {@code iTunesAlbum} and adds all returned
	 * tracks to the album's track list.
	 */
	private void resolveTracks() throws IOException, JSONException, TooManySearchesException
	{
		// Ensures a completed lookup is not repeated.
		if(resolvedTracks)
			return;
		String url = SettingsActivity.getCatalogueUrl() + "/lookup?id=" + collectionId;
		// The lookup for a collection id also returns the collection itself, which the wrapperType
		// check skips.
		LinkedList<iTunesAPIResult> matchingTracks = new iTunesAPIQuery(url, false).getResultList();
		for(iTunesAPIResult r : matchingTracks)
		{
			if(!r.wrapperType.equals("track"))
				continue;
			trackList.add(new iTunesTrack(r));
			foundTracks = true;
		}
		// Set only after the loop, so a failed request leaves it false and the next call retries.
		resolvedTracks = true;
	}

	/**
	 * Returns the collection's name.
	 * @return the collection's name.
	 */
	@Override
	public String getCollectionName()
	{
		// A null or empty censored name falls back to the plain name.
		if(collectionCensoredName == null)
			return collectionName;
		if(collectionCensoredName.equals(""))
			return collectionName;
		return collectionCensoredName;
	}

	/**
	 * Returns the url of the albums's collection in the iTunes Store.
	 * @return the url of the albums's collection in the iTunes Store.
	 */
	@Override
	public String getViewUrl()
	{
		return collectionViewUrl;
	}

	/**
	 * Adds the given track to the list of all tracks on the album.
	 * @param track The track to be added.
	 */
	void addTrack(iTunesTrack track)
	{
		this.trackList.add(track);
		// A hand-added track marks the album as resolved, so no lookup follows. foundTracks is not
		// changed.
		this.resolvedTracks = true;
	}

	/**
	 * Returns the number of tracks on the album.
	 * @return the number of tracks on the album.
	 */
	int getTrackCount()
	{
		return this.trackCount;
	}

	/**
	 * Returns whether all tracks have been resolved.
	 * @return Whether all tracks have been resolved.
	 */
	boolean getResolvedTracks()
	{
		return this.resolvedTracks;
	}

	/**
	 * Returns whether any tracks have been found while resolving.
	 * @return Whether any tracks have been found.
	 */
	boolean getFoundTracks()
	{
		return this.foundTracks;
	}

	@Override
	public String getPreviewUrl()
	{
		return null;
	}

	@Override
	public boolean getSelectable()
	{
		return false;
	}

	/**
	 * Returns a tracks as {@code iTunesTrack}s.
	 * @return a track as an {@code iTunesTrack}.
	 */
	@Override
	public iTunesTrack getTrack(int index)
	{
		try
		{
			// Failures are only printed. The method then serves whatever the list holds and
			// returns null for an index beyond it.
			resolveTracks();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		if(index >= trackList.size())
			return null;
		return this.trackList.get(index);
	}

	/**
	 * Returns the album's name.
	 * @return the album's name.
	 */
	@Override
	public String getText()
	{
		return getCollectionName();
	}

	/**
	 * Returns the current {@code iTunesAlbum}.
	 * @return the current {@code iTunesAlbum}.
	 * @throws JSONException
	 * @throws TooManySearchesException
	 * @throws IOException
	 */
	@Override
	public iTunesAlbum resolveAlbum() throws JSONException, TooManySearchesException, IOException
	{
		if(!this.resolvedTracks)
		{
			resolveTracks();
		}
		return this;
	}

	@Override
	public int getItemChildren()
	{
		// Tracks beyond trackCount are not counted. Before resolving this is 0.
		return Math.min(this.trackCount, this.trackList.size());
	}

	/**
	 * @return Returns the four-digit year of the release date, when the album has been initially released.
	 */
	public String getYear()
	{
		return this.year;
	}
}
