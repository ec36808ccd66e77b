/*
 * Copies one element of a search response's "results" array into plain fields, which
 * iTunesAPIQuery stores and iTunesEntry.parse turns into tracks or albums. Each key is read on its
 * own, so a missing or mistyped key leaves only that field at its default (null, 0 or 0.0) and the
 * rest are still filled.
 */
package com.belridex.extendedmp3tag;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents a JSON object which corresponds to either a track- or a collection source given by the iTunes Search API.
 */
class iTunesAPIResult implements Serializable
{
		String wrapperType;     //"track" or "collection"
		String collectionType;
		String kind;            //"song" for song tracks
		String artistName;
		String collectionName;
		String trackName;
		String collectionCensoredName;
		String trackCensoredName;
		/**
		 * iTunesAlbum keeps the first four characters as the year, so "2003-05-06T08:00:00Z" gives
		 * "2003"; a missing or shorter value gives an empty year.
		 */
		String releaseDate;     //"2003-05-06T08:00:00Z"
		String collectionExplicitness;
		String trackExplicitness;
		String country;         //"USA"
		String currency;        //"USD"
		String primaryGenreName;
		String artistViewUrl;
		String collectionViewUrl;
		String trackViewUrl;
		String previewUrl;
		String artworkUrl30;
		String artworkUrl60;
		/**
		 * iTunesEntry loads other sizes by replacing the "100x100bb.jpg" ending of this url, and
		 * skips artwork when the url has any other ending.
		 */
		String artworkUrl100;
		long artistId;
		/**
		 * Used as the id in album track lookups and to drop repeated albums when collections are
		 * loaded; a result without the key keeps 0 and so matches any other result that also lacks
		 * it.
		 */
		long collectionId;
		long trackId;
		long trackTimeMillis;
		int discCount;
		int discNumber;
		int trackCount;
		int trackNumber;
		/**
		 * Stays 0.0 when the key is absent, which cannot be told apart from a real price of zero.
		 */
		double collectionPrice;
		double trackPrice;

	/**
	 * Creates an {@code iTunesAPIResult} from the given {@code JSONObject}.
	 */
	iTunesAPIResult(JSONObject j)
	{
		// A separate try per key keeps a JSONException from skipping the lines after it.
		try { wrapperType = j.getString("wrapperType"); } catch(JSONException e) { }
		try { collectionType = j.getString("collectionType"); } catch(JSONException e) { }
		try { kind = j.getString("kind"); } catch(JSONException e) { }
		try { artistName = j.getString("artistName"); } catch(JSONException e) { }
		try { collectionName = j.getString("collectionName"); } catch(JSONException e) { }
		try { trackName = j.getString("trackName"); } catch(JSONException e) { }
		try { collectionCensoredName = j.getString("collectionCensoredName"); } catch(JSONException e) { }
		try { trackCensoredName = j.getString("trackCensoredName"); } catch(JSONException e) { }
		try { releaseDate = j.getString("releaseDate"); } catch(JSONException e) { }
		try { collectionExplicitness = j.getString("collectionExplicitness"); } catch(JSONException e) { }
		try { trackExplicitness = j.getString("trackExplicitness"); } catch(JSONException e) { }
		try { country = j.getString("country"); } catch(JSONException e) { }
		try { currency = j.getString("currency"); } catch(JSONException e) { }
		try { primaryGenreName = j.getString("primaryGenreName"); } catch(JSONException e) { }
		try { artistViewUrl = j.getString("artistViewUrl"); } catch(JSONException e) { }
		try { collectionViewUrl = j.getString("collectionViewUrl"); } catch(JSONException e) { }
		try { trackViewUrl = j.getString("trackViewUrl"); } catch(JSONException e) { }
		try { previewUrl = j.getString("previewUrl"); } catch(JSONException e) { }
		try { artworkUrl30 = j.getString("artworkUrl30"); } catch(JSONException e) { }
		try { artworkUrl60 = j.getString("artworkUrl60"); } catch(JSONException e) { }
		try { artworkUrl100 = j.getString("artworkUrl100"); } catch(JSONException e) { }
		// Missing numeric keys leave the field at 0 rather than failing, so callers cannot tell an
		// absent id or count from an actual zero.
		try { artistId = j.getLong("artistId"); } catch(JSONException e) { }
		try { collectionId = j.getLong("collectionId"); } catch(JSONException e) { }
		try { trackId = j.getLong("trackId"); } catch(JSONException e) { }
		try { trackTimeMillis = j.getLong("trackTimeMillis"); } catch(JSONException e) { }
		try { discCount = j.getInt("discCount"); } catch(JSONException e) { }
		try { discNumber = j.getInt("discNumber"); } catch(JSONException e) { }
		try { trackCount = j.getInt("trackCount"); } catch(JSONException e) { }
		try { trackNumber = j.getInt("trackNumber"); } catch(JSONException e) { }
		try { collectionPrice = j.getDouble("collectionPrice"); } catch(JSONException e) { }
		try { trackPrice = j.getDouble("trackPrice"); } catch(JSONException e) { }
	}
}
