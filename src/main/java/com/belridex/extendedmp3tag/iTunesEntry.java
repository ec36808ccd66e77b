package com.belridex.extendedmp3tag;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;

import org.json.JSONException;

/**
 * The parent class of the two possible results that all result from a search on the iTunes Music Store, an {@code iTunesAlbum} or a {@code iTunesTrack}.
 */
public abstract class iTunesEntry implements Serializable
{
	//Strings from iTunesAPIResult
	String artistName;
	String collectionName;
	String collectionCensoredName;
	String artworkUrl100;
	String primaryGenreName;

	//Integers and doubles from iTunesAPIResult
	long artistId;
	long collectionId;
	double trackPrice;
	int discNumber;
	private byte[] artwork;
	/**
	 * 0 means nothing loaded yet. Otherwise it holds the size of the bytes in artwork, so
	 * getArtwork refetches only when the size changes.
	 */
	private int resolvedArtworkSize = 0;


	/**
	 * Returns a compilation of all information of the {@code iTunesAlbum } the current {@code iTunesEntry} belongs to.
	 * @return a compilation of all information of the {@code iTunesAlbum } the current {@code iTunesEntry} belongs to.
	 * @throws IOException
	 * @throws JSONException
	 * @throws TooManySearchesException
	 */
	public abstract iTunesAlbum resolveAlbum() throws IOException, JSONException, TooManySearchesException;

	/**
	 * Returns the url to the current {@code iTunesEntry}'s track/collection view site on iTunes.
	 * @return the url to the current {@code iTunesEntry}'s track/collection view site on iTunes.
	 */
	public abstract String getViewUrl();

	/**
	 * Returns a link to a preview of the current {@code iTunesEntry}.
	 * @return a link to a preview of the current {@code iTunesEntry}.
	 */
	public abstract String getPreviewUrl();

	/**
	 * @return the name/title of the current item as a {@code String}
	 */
	public abstract String getText();

	/**
	 * @return true, if the current item is a track of the iTunes Store, false otherwise.
	 */
	public abstract boolean getSelectable();

	/**
	 * Returns the current track as a {@code iTunesTrack}.
	 * @param index which track to return
	 * */
	public abstract iTunesTrack getTrack(int index);

	/**
	 * @return the number of children in tree view. Albums have their number of tracks as children.
	 */
	public abstract int getItemChildren();

	/**
	 * @return the collection's name.
	 */
	public abstract String getCollectionName();

	/**
	 * Parses the given {@code iTunesAPIResult} as a an {@code iTunesTrack} or as an {@code iTunesAlbum}, unless it's another unsupported type (like a tv-episode, for example).
	 * @param result The {@code iTunesAPIResult} to be parsed as an {@code iTunesTrack} or as an {@code iTunesAlbum}.
	 * @return A track when the result is parsable or {@code null} if the result is neither a parsable track nor an album.
	 */
	public static iTunesEntry parse(iTunesAPIResult result) throws IOException, JSONException, TooManySearchesException
	{
		// Tracks must also be songs, so other track kinds yield null. Collections are accepted
		// whatever their collectionType.
		if(result.wrapperType.equals("track") && result.kind.equals("song"))
			return new iTunesTrack(result);
		else if(result.wrapperType.equals("collection"))
			return new iTunesAlbum(result);
		return null;
	}

	/**
	 * Resolves the current {@code iTunesEntry}'s artwork und saves it in {@code this.artwork}, when it is available.
	 * This method may only be called from a worker thread, to avoid an exception for performing a network action in the main thread.
	 * @param size the size of the artwork to be loaded.
     */
	private void resolveArtwork(int size) throws IOException
	{
		// Only URLs ending in the 100x100 pattern can be resized. For any other URL the stored
		// artwork and size stay as they are, and each call checks again.
		if(artworkUrl100.equals(""))
			return;
		if(!artworkUrl100.endsWith("100x100bb.jpg"))
			return;
		byte[] buffer = new byte[4096];
		// With size 600, ".../100x100bb.jpg" becomes ".../600x600bb.jpg".
		URL url = new URL(artworkUrl100.replace("100x100bb.jpg", size + "x" + size + "bb.jpg"));
		InputStream is = url.openStream();
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		int bytesRead;

		try
		{
			while((bytesRead = is.read(buffer)) > 0)
			{
				os.write(buffer, 0, bytesRead);
			}
		}
		finally
		{
			is.close();
		}
		// The size is recorded only after the whole download. A failed download keeps the previous
		// artwork and size, so the next call retries.
		this.artwork = os.toByteArray();
		os.close();
		this.resolvedArtworkSize = size;
	}

	/**
	 * Returns the respective artwork for the current {@code iTunesEntry} in a size of 100x100 pixels.
	 * @return the respective artwork for the current {@code iTunesEntry}.
	 * @throws IOException
	 */
	Bitmap getArtwork() throws IOException
	{
		return getArtwork(100);
	}

	/**
	 * Returns the respective artwork for the current {@code iTunesEntry} in the given size.
	 * @return The respective artwork for the current {@code iTunesEntry}, or {@code null} if none is available.
	 * @param size the size of the artwork to be loaded.
	 * @throws IOException
	 */
	Bitmap getArtwork(int size) throws IOException
	{
		// Performs network I/O whenever the requested size differs from the cached one, so it must
		// not run on the main thread.
		if(this.resolvedArtworkSize != size)
		{
			resolveArtwork(size);
		}
		if(this.artwork == null)
			return null;
		// A new Bitmap is decoded on every call. BitmapFactory returns null for bytes it cannot
		// decode.
		return BitmapFactory.decodeByteArray(this.artwork, 0, artwork.length);
	}

	/**
	 * Compares the current {@code iTunesEntry} with another one.
	 * @param entry The other {@code iTunesEntry} to be compared to.
	 * @return {@code true} if all Strings and longs are equal, {@code false} otherwise.
	 */
	public boolean equals(iTunesEntry entry)
	{
		// Only the listed fields count. Doubles are compared exactly, and subclass fields such as
		// the track name are ignored.
		return this.artistName.equals(entry.artistName) &&
				this.collectionName.equals(entry.collectionName) &&
				this.collectionCensoredName.equals(entry.collectionCensoredName) &&
				this.artworkUrl100.equals(entry.artworkUrl100) &&
				this.primaryGenreName.equals(entry.primaryGenreName) &&
				this.artistId == entry.artistId &&
				this.collectionId == entry.collectionId &&
				this.trackPrice == entry.trackPrice &&
				this.discNumber == entry.discNumber;
	}
}
