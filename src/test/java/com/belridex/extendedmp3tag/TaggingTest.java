/*
 * Robolectric tests of the tagging screen. Each test writes a tagged MP3 into a temporary folder,
 * starts the main screen on that folder, clicks its first row and builds the tagging screen from
 * the intent the main screen asked to start. Tests then either read the fields shown or edit them,
 * press save and re-read the file. The file is read again through the `file` field, which
 * `openTagging` sets, so `openTagging` must run before any check on the saved file.
 */
package com.belridex.extendedmp3tag;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.beaglebuddy.id3.enums.PictureType;
import com.beaglebuddy.id3.pojo.AttachedPicture;
import com.beaglebuddy.mp3.MP3;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.nio.file.Files;

import static com.belridex.extendedmp3tag.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TaggingTest {
    /**
     * JUnit makes a new folder for each test and deletes it afterwards, so tests never see each
     * other's files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set by openTagging and read after saving to check what was written to disk.
     */
    private File file;

    /**
     * Opens the tagging screen on a fully tagged file with two pictures, from the main list.
     */
    private TaggingActivity openTagging() throws Exception {
        File music = folder.newFolder("music");
        // The track text "3/12" is expected to show as 3 in the number box and 12 in the "of" box.
        file = mp3(music, "song.mp3", "Title", "Artist", "Album", "3/12");
        MP3 mp3 = new MP3(file);
        mp3.setBand("Band");
        mp3.setYear(1999);
        mp3.setMusicType("(17)");
        mp3.setDisc(2);
        mp3.setLyrics("la la");
        // The front cover, 300 x 200, is added first and is expected to be the picture shown
        // first, as "(1/2)". The back cover, 100 x 100, is what remains after the first picture is
        // removed.
        mp3.setPicture(new AttachedPicture(PictureType.FRONT_COVER, "image/jpeg", "", jpeg(300, 200)));
        mp3.setPicture(new AttachedPicture(PictureType.BACK_COVER, "image/jpeg", "", jpeg(100, 100)));
        // The tags set above live only in the MP3 object until this save, and the main screen
        // reads the file from disk.
        mp3.save();

        // startMain waits until the scan's loading dialog is gone, so the list has its row before
        // the click.
        InitActivity main = startMain(music);
        ((ListView) main.findViewById(R.id.mainListView)).performItemClick(null, 0, 0);
        // Robolectric records the started activity instead of running it, so the test takes its
        // intent and builds the tagging screen itself.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(TaggingActivity.class, intent).setup().get();
    }

    private static void save(TaggingActivity tagging) {
        tagging.findViewById(R.id.buttonSave).performClick();
        // getBooleanExtra defaults to false, so a result without the "refresh" extra fails here
        // too.
        assertTrue(shadowOf(tagging).getResultIntent().getBooleanExtra("refresh", false));
    }

    @Test
    public void showsTheFilesTagsAndPictures() throws Exception {
        TaggingActivity tagging = openTagging();
        assertEquals("Title", text(tagging, R.id.titleTextBox));
        assertEquals("Artist", text(tagging, R.id.artistTextBox));
        assertEquals("Band", text(tagging, R.id.albumArtistTextBox));
        assertEquals("Album", text(tagging, R.id.albumTextBox));
        assertEquals("1999", text(tagging, R.id.yearTextBox));
        // a numeric genre shows the name of that ID3 genre
        assertEquals("Rock", text(tagging, R.id.genreTextBox));
        assertEquals("3", text(tagging, R.id.titleNoTextBox));
        assertEquals("12", text(tagging, R.id.titleNoOfTextBox));
        assertEquals("2", text(tagging, R.id.discNoTextBox));
        assertEquals("la la", text(tagging, R.id.lyricsTextBox));
        assertEquals("Title - Artist", text(tagging, R.id.toolbarText));
        assertEquals("300 x 200", text(tagging, R.id.artworkSizeText));
        assertEquals("(1/2)", text(tagging, R.id.artworkNumberText));
    }

    @Test
    public void editedFieldsAndAPictureFromAFileAreSaved() throws Exception {
        TaggingActivity tagging = openTagging();
        ((EditText) tagging.findViewById(R.id.titleTextBox)).setText("New Title");
        ((EditText) tagging.findViewById(R.id.yearTextBox)).setText("2005");
        ((EditText) tagging.findViewById(R.id.genreTextBox)).setText("Jazz");
        ((EditText) tagging.findViewById(R.id.titleNoOfTextBox)).setText("");
        tagging.findViewById(R.id.clearLyrics).performClick();
        assertEquals("", text(tagging, R.id.lyricsTextBox));

        // The handler is called with a fake menu item, so no context menu has to be opened.
        tagging.onContextItemSelected(new RoboMenuItem(R.id.cm_from_file));
        Intent picker = shadowOf(tagging).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        File image = folder.newFile("cover.jpg");
        Files.write(image.toPath(), jpeg(64, 32));
        // This delivers the picked file's Uri as if a picker had returned it. The added 64 x 32
        // picture becomes the third one and is shown.
        shadowOf(tagging).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        assertEquals("64 x 32", text(tagging, R.id.artworkSizeText));
        assertEquals("(3/3)", text(tagging, R.id.artworkNumberText));
        save(tagging);

        MP3 saved = new MP3(file);
        assertEquals("New Title", saved.getTitle());
        assertEquals(2005, saved.getYear());
        assertEquals("Jazz", saved.getMusicType());
        // The "of" box was emptied, so only "3" is expected, not "3/12".
        assertEquals("3", saved.getTrack());
        assertEquals(3, saved.getPictures().size());
    }

    @Test
    public void removingThePicturesAndSavingLeavesNone() throws Exception {
        TaggingActivity tagging = openTagging();
        // Each removal removes the picture on show. The first removal leaves the back cover alone,
        // and the second leaves no picture, so the counter is empty and the pager is hidden.
        tagging.onContextItemSelected(new RoboMenuItem(R.id.cm_remove));
        assertEquals("(1/1)", text(tagging, R.id.artworkNumberText));
        assertEquals("100 x 100", text(tagging, R.id.artworkSizeText));
        tagging.onContextItemSelected(new RoboMenuItem(R.id.cm_remove));
        assertEquals("", text(tagging, R.id.artworkNumberText));
        assertEquals(View.GONE, tagging.findViewById(R.id.viewPager).getVisibility());
        save(tagging);

        assertEquals(0, new MP3(file).getPictures().size());
    }
}
