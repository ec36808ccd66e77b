package com.belridex.extendedmp3tag;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.beaglebuddy.id3.enums.Genre;
import com.beaglebuddy.id3.enums.PictureType;
import com.beaglebuddy.id3.pojo.AttachedPicture;
import com.beaglebuddy.mp3.MP3;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;

/**
 * It manages the tagging of an MP3 file through an {@code iTunesEntry}.
 *
 */
public class iTunesEntryTagging
{
	/**
	 * A shared target for the helpers below and refreshMediaScanner. Every saveID3Tags call
	 * replaces it.
	 */
	private static MP3 mp3;

	// ================================================= writing id3 tags ===============================================

	/**
	 * Saves some given metadata to the {@code MP3} object {@code this.mp3}. The "Composer" ID3 tag is not set.
	 * The "Lead Performer" ID3 tag will be set to the artist's name. The "Band/Orchestra/Accompaniment"
	 * ID3 tag will be set to the album artist's name.
	 * @throws IOException
	 */
	private static void saveID3Tags(MP3 mp3, String title, String artistName, String albumArtistName, String albumName,
	                                String year, String musicType, String trackNumber, String trackNumberTotal, String discNumber, String lyrics) throws IOException
	{
		// Must come first, because every trySave helper writes through the static field.
		iTunesEntryTagging.mp3 = mp3;

		//Remove all existing tags from the mp3 file, when desired. Also the ID3v1 tag must be removed explicitly.
		if(SettingsActivity.getDeleteOldTags())
		{
			if(iTunesEntryTagging.mp3.hasID3v1Tag())
				iTunesEntryTagging.mp3.removeID3v1Tag();
			iTunesEntryTagging.mp3.clear();
		}

		//Set all desired metadata.
		trySaveTitle(title);
		trySaveArtist(artistName);
		trySaveAlbumArtist(albumArtistName);
		trySaveAlbum(albumName);
		trySaveYear(year);
		trySaveGenre(musicType);
		trySaveTrackNumber(trackNumber, trackNumberTotal);
		trySaveDiscNumber(discNumber);
		trySaveLyrics(lyrics);
	}

	/**
	 * Saves some given metadata and a list of artworks to the {@code MP3} object {@code this.mp3}. The "Composer" ID3 tag is not set.
	 * The "Lead Performer" ID3 tag will be set to the artist's name. The "Band/Orchestra/Accompaniment"
	 * ID3 tag will be set to the album artist's name.
	 * @throws IOException
	 */
	public static void saveID3Tags(
			Context context, MP3 mp3, String title, String artistName, String albumArtistName, String albumName, String year, String musicType,
			String trackNumber, String trackNumberTotal, String discNumber, String lyrics, List<Bitmap> artworks) throws IOException, CorruptFileException
	{
		saveID3Tags(mp3, title, artistName, albumArtistName, albumName, year, musicType, trackNumber, trackNumberTotal, discNumber, lyrics);

		//Set the artwork.
		trySaveArtworks(context, artworks);
		// Saved after the pictures are set, and the scanner is notified only after saving so it
		// reads the new tags.
		mp3.save();
		refreshMediaScanner(context);
	}

	/**
	 * Saves some given metadata and a single artwork to the {@code MP3} object {@code this.mp3}. The "Composer" ID3 tag is not set.
	 * The "Lead Performer" ID3 tag will be set to the artist's name. The "Band/Orchestra/Accompaniment"
	 * ID3 tag will be set to the album artist's name.
	 * @throws IOException
	 */
	public static void saveID3Tags(
			Context context, MP3 mp3, String title, String artistName, String albumArtistName, String albumName, String year, String musicType,
			String trackNumber, String trackNumberTotal, String discNumber, String lyrics, Bitmap artwork) throws IOException, CorruptFileException
	{
		saveID3Tags(mp3, title, artistName, albumArtistName, albumName, year, musicType, trackNumber, trackNumberTotal, discNumber, lyrics);

		//Try to set the artwork.
		trySaveArtwork(artwork);
		mp3.save();
		refreshMediaScanner(context);
	}

	private static void refreshMediaScanner(Context context)
	{
		//Update media scanner
		File audioFile = mp3.getMp3File();
		// No broadcast when the file is unknown or gone.
		if(audioFile == null || !audioFile.exists())
			return;
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(audioFile));
		context.sendBroadcast(intent);
	}

	/**
	 * Saves an {@code iTunesEntry}'s ID3 metadata. The "Composer" ID3 tag is not set.
	 * The "Lead Performer" ID3 tag will be set to the artist name. The "Band/Orchestra/Accompaniment" ID3 tag will be set to the album artist.
	 * @throws IOException
	 */
	public static synchronized void saveID3Tags(Context context, MP3 mp, iTunesEntry item) throws IOException, JSONException, TooManySearchesException, CorruptFileException
	{
		//Only save when the selected item is of type Track/iTunesTrack.
		if(!(item instanceof iTunesTrack))
			return;
		iTunesTrack track = (iTunesTrack)item;
		// May make a network request, so this method must run off the main thread.
		iTunesAlbum album = track.resolveAlbum();

		//Prepare and check all metadata, that will be sent to the file.
		String title = (SettingsActivity.testRetrieveTag(RetrieveTag.TITLE)) ? track.getTrackName() : null;
		String artist = (SettingsActivity.testRetrieveTag(RetrieveTag.ARTIST)) ? track.artistName : null;
		String albumArtist = (SettingsActivity.testRetrieveTag(RetrieveTag.ALBUM_ARTIST)) ? album.artistName : null;
		String albumName = (SettingsActivity.testRetrieveTag(RetrieveTag.ALBUM)) ? album.getCollectionName() : null;
		String year = (SettingsActivity.testRetrieveTag(RetrieveTag.YEAR)) ? album.getYear() : null;
		String genre = (SettingsActivity.testRetrieveTag(RetrieveTag.GENRE)) ? track.primaryGenreName : null;
		// A number missing from the JSON is 0 and is written as "0".
		String trackNumber =  (SettingsActivity.testRetrieveTag(RetrieveTag.TRACK_NUMBER)) ? "" + track.getTrackNumber() : null;
		String trackCount = (SettingsActivity.testRetrieveTag(RetrieveTag.TRACK_TOTAL_COUNT)) ? "" + album.getTrackCount() : null;
		String discNumber = (SettingsActivity.testRetrieveTag(RetrieveTag.DISC_NUMBER)) ? "" + track.discNumber : null;
		String lyrics = (SettingsActivity.testRetrieveTag(RetrieveTag.LYRICS)) ? null: null;
		// May download the artwork. It is null when no artwork is available.
		Bitmap artwork = (SettingsActivity.testRetrieveTag(RetrieveTag.ARTWORK)) ? track.getArtwork(SettingsActivity.getArtworkSize()) : null;

		//Tag the mp3 file.
		saveID3Tags(context, mp, title, artist, albumArtist, albumName, year, genre, trackNumber, trackCount, discNumber, lyrics, artwork);
	}

	/**
	 * Sets the title when parsable. Does nothing when not parsable.
	 */
	private static void trySaveTitle(String title)
	{
		if(title == null || title.trim().equals(""))
			return;
		try { mp3.setTitle(title); } catch(Exception e) {}
	}

	/**
	 * Sets the lead performer/artist when parsable. Does nothing when not parsable.
	 */
	private static void trySaveArtist(String artist)
	{
		if(artist == null || artist.trim().equals(""))
			return;
		try { mp3.setLeadPerformer(artist); } catch(Exception e) {}
	}

	private static void trySaveAlbumArtist(String albumArtist)
	{
		if (albumArtist == null || albumArtist.trim().equals(""))
			return;
		try { mp3.setBand(albumArtist); } catch (Exception e) {}
	}

	/**
	 * Sets the album's name when parsable. Does nothing when not parsable.
	 */
	private static void trySaveAlbum(String album)
	{
		if(album == null || album.trim().equals(""))
			return;
		try { mp3.setAlbum(album); } catch(Exception e) {}
	}

	/**
	 * Sets the year when parsable. Does nothing when not parsable.
	 */
	private static void trySaveYear(String year)
	{
		if (year == null || year.trim().equals(""))
			return;
		try
		{
			// "2003" becomes 2003. Non-numeric text is dropped silently.
			mp3.setYear(Integer.parseInt(year));
		}
		catch (Exception e){}
	}

	/**
	 * Sets the genre when parsable. Does nothing when not parsable.
	 */
	private static void trySaveGenre(String genre)
	{
		if(genre == null || genre.trim().equals(""))
			return;
		try {
			// A known genre name is stored as the enum value. Any other name is stored as free
			// text.
			Genre g = Genre.getByName(genre);
			if(g == null)
				mp3.setMusicType(genre);
			else
				mp3.setMusicType(g);
		} catch(Exception e) {}
	}

	/**
	 * Sets the track number and the total track count when parsable. Does nothing when not parsable.
	 */
	private static void trySaveTrackNumber(String trackNumber, String trackCountTotal)
	{
		if(trackNumber == null || trackNumber.trim().equals(""))
			return;

		if(trackCountTotal == null || trackCountTotal.trim().equals(""))
		{
			try { mp3.setTrack(trackNumber); } catch(Exception e) {}
		}
		else
		{
			// Stored as "number/total", for example "3/12".
			try { mp3.setTrack(trackNumber + "/" + trackCountTotal); } catch(Exception e) {}
		}
	}

	/**
	 * Sets the disc number. Does nothing when not parsable.
	 */
	private static void trySaveDiscNumber(String discNumber)
	{
		// A null or non-numeric value makes parseInt throw, which is caught, so no separate blank
		// check is needed.
		try { mp3.setDisc(Integer.parseInt(discNumber)); } catch(Exception e) {}
	}

	private static void trySaveLyrics(String lyrics)
	{
		if(lyrics == null || lyrics.trim().equals(""))
			return;
		try { mp3.setLyrics(lyrics); } catch(Exception e) {}
	}

	/**
	 * Sets the artworks as FRONT_COVER, BACK_COVER, BAND_LOGO, BAND, and OTHER. OTHER is set from the 5th artwork onwards.
	 */
	private static void trySaveArtworks(Context context, List<Bitmap> artworks)
	{
		// Runs before the size check, so an empty list removes all existing pictures.
		mp3.removePictures();

		if(artworks.size() == 0)
			return;
		// Index 0 is the front cover, 1 the back cover, 2 the band logo and 3 the band. Index 4
		// and later get OTHER.
		PictureType[] types = {PictureType.FRONT_COVER, PictureType.BACK_COVER, PictureType.BAND_LOGO, PictureType.BAND};
		for(int i = 0; i < artworks.size(); i++)
		{
			Bitmap artwork = artworks.get(i);
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			// Every artwork is stored as JPEG at quality 100, whatever its source format.
			artwork.compress(Bitmap.CompressFormat.JPEG, 100, os);

			try
			{
				AttachedPicture picture = new AttachedPicture((i < types.length) ? types[i] : PictureType.OTHER, "image/jpg", "", os.toByteArray());
				mp3.setPicture(picture);
			}
			catch (CorruptFileException ignored){}
			try { os.close(); } catch (IOException ignored) {}
		}
	}

	/**
	 * Sets the FRONT_COVER artwork.
	 */
	private static void trySaveArtwork(Bitmap artwork)
	{
		if(artwork == null)
			return;

		// Existing pictures are kept unless the settings ask to delete old tags.
		if(SettingsActivity.getDeleteOldTags())
			mp3.removePictures();

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		artwork.compress(Bitmap.CompressFormat.JPEG, 100, os);

		try
		{
			AttachedPicture picture = new AttachedPicture(PictureType.FRONT_COVER, "image/jpeg", "", os.toByteArray());
			mp3.setPicture(picture);
		}
		catch (CorruptFileException ignored){}
		try { os.close(); } catch (IOException ignored) {}
	}
}
