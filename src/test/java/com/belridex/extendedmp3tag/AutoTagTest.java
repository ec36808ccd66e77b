package com.belridex.extendedmp3tag;

import android.app.Dialog;
import android.os.AsyncTask;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.beaglebuddy.id3.enums.PictureType;
import com.beaglebuddy.mp3.MP3;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import catalogue.CatalogueServer;

import static com.belridex.extendedmp3tag.TestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AutoTagTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void checkedFilesAreTaggedFromTheCatalogueForOnePointEach() throws Exception {
        useCatalogue();
        preferences().edit().putString("display_type", "ta").commit();
        File music = folder.newFolder("music");
        File paper = mp3(music, "p.mp3", "Paper Boats", "The Quiet Tides", null, null);
        File other = mp3(music, "o.mp3", "Grey Gulls", "Mira Kestrel", null, null);
        // no tags: searched by its file name
        File salt = mp3(music, "salt wind.mp3", null, null, null, null);
        // unchecked, though the catalogue knows it
        byte[] untouched = Files.readAllBytes(other.toPath());
        InitActivity activity = startMain(music);
        assertEquals(list("Grey Gulls - Mira Kestrel", "Paper Boats - The Quiet Tides", "null - null"), rows(activity));

        startAutoTag(activity, 1, 2);
        waitForEnd(activity);

        assertEquals(list("Grey Gulls - Mira Kestrel", "Paper Boats - The Quiet Tides", "Salt Wind - Mira Kestrel"), rows(activity));
        MP3 mp3 = new MP3(paper);
        assertEquals(list("Paper Boats", "The Quiet Tides", "Harbour Lights", "1/4", "Pop"),
                list(mp3.getTitle(), mp3.getLeadPerformer(), mp3.getAlbum(), mp3.getTrack(), mp3.getMusicType()));
        assertEquals(2011, mp3.getYear());
        assertEquals(PictureType.FRONT_COVER, mp3.getPictures().get(0).getPictureType());
        mp3 = new MP3(salt);
        assertEquals(list("Salt Wind", "Mira Kestrel", "Northern Harbour", "1/3"),
                list(mp3.getTitle(), mp3.getLeadPerformer(), mp3.getAlbum(), mp3.getTrack()));
        assertArrayEquals(untouched, Files.readAllBytes(other.toPath()));
        assertEquals(3, preferences().getInt("rewards", -1));
    }

    @Test
    public void autoRenameGivesTheTaggedFileItsFormattedName() throws Exception {
        useCatalogue();
        preferences().edit().putBoolean("auto_rename", true)
                .putString("rename_format", string(R.string.rename_checkbox_standard_format)).commit();
        File music = folder.newFolder("music");
        mp3(music, "salt wind.mp3", null, null, null, null);
        InitActivity activity = startMain(music);

        startAutoTag(activity, 0);
        waitForEnd(activity);

        assertEquals(list("1 Mira Kestrel - Salt Wind.mp3"), list(music.list()));
        assertEquals(list("1 Mira Kestrel - Salt Wind.mp3"), rows(activity));
    }

    @Test
    public void withoutPointsAVideoEarnsFiveAndNoLetsOnlyStartedFilesFinish() throws Exception {
        useCatalogue();
        preferences().edit().putInt("rewards", 0).commit();
        File music = folder.newFolder("music");
        File paper = mp3(music, "a.mp3", "Paper Boats", "The Quiet Tides", null, null);
        File salt = mp3(music, "salt wind.mp3", null, null, null, null);
        File summer = mp3(music, "summer static.mp3", null, null, null, null);
        InitActivity activity = startMain(music);

        startAutoTag(activity, 0);
        Dialog ask = latest(AskRewardsDialog.class);
        assertTrue(ask.isShowing());
        ask.findViewById(R.id.buttonYesStartAutoTag).performClick();
        waitForEnd(activity);
        assertEquals("Harbour Lights", new MP3(paper).getAlbum());
        assertEquals(4, preferences().getInt("rewards", -1));

        // one point for two files: the first starts, then the ask shows
        preferences().edit().putInt("rewards", 1).commit();
        startAutoTag(activity, 1, 2);
        ask = latest(AskRewardsDialog.class);
        assertTrue(ask.isShowing());
        final ProgressBar progress = latest(AutoTagDialog.class).findViewById(R.id.progressBarAutoTag);
        // the user answers after the started file is done
        waitFor(() -> progress.getProgress() == 1);
        ask.findViewById(R.id.buttonNoStartAutoTag).performClick();
        waitForEnd(activity);
        assertEquals("Salt Wind", new MP3(salt).getTitle());
        assertNull(new MP3(summer).getTitle());
        assertEquals(0, preferences().getInt("rewards", -1));
    }

    @Test
    public void aRefusingCatalogueEndsWithTooManySearches() throws Exception {
        CatalogueServer refusing = new CatalogueServer(Paths.get("stubs/server/catalogue/catalogue.tsv"), 0);
        refusing.start(0);
        try {
            preferences().edit().putString("catalogue_url", refusing.getUrl()).commit();
            File music = folder.newFolder("music");
            File paper = mp3(music, "a.mp3", "Paper Boats", "The Quiet Tides", null, null);
            byte[] before = Files.readAllBytes(paper.toPath());
            InitActivity activity = startMain(music);

            startAutoTag(activity, 0);
            waitForEnd(activity);

            assertTrue(ShadowToast.showedToast(activity.getString(R.string.error_too_many_searches)));
            assertArrayEquals(before, Files.readAllBytes(paper.toPath()));
        } finally {
            refusing.stop();
        }
    }

    @Test
    public void anUnreachableCatalogueIsToastedAndTheRunStillEnds() throws Exception {
        CatalogueServer gone = new CatalogueServer(Paths.get("stubs/server/catalogue/catalogue.tsv"), 10);
        gone.start(0);
        preferences().edit().putString("catalogue_url", gone.getUrl()).commit();
        gone.stop();
        File music = folder.newFolder("music");
        mp3(music, "a.mp3", "Paper Boats", "The Quiet Tides", null, null);
        InitActivity activity = startMain(music);

        startAutoTag(activity, 0);
        waitForEnd(activity);

        assertTrue(ShadowToast.showedToast(activity.getString(R.string.error_internal)));
    }

    @Test
    public void anUntaggedFileWithoutMp3EndingIsSearchedByItsWholeName() throws Exception {
        useCatalogue();
        InitActivity activity = startMain();
        // as the media store lists it
        File rain = mp3(folder.newFolder("music"), "Rain", null, null, null, null);
        final IAsyncAutoTagResult[] result = new IAsyncAutoTagResult[1];
        new AsyncAutoTag(activity, new MP3(rain), r -> result[0] = r).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        waitFor(() -> result[0] != null);
        assertEquals(AsyncAutoTagResult.Finish, result[0]);
        assertEquals("Copper Rain", new MP3(rain).getTitle());
    }

    /**
     * As the user does it: auto-tag in the menu, check the rows, start.
     */
    private static void startAutoTag(InitActivity activity, int... positions) {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_auto_tag));
        ListView listView = activity.findViewById(R.id.mainListView);
        for (int position : positions)
            listView.performItemClick(null, position, 0);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_auto_tag_start));
    }

    /**
     * The run is over when the dialog is dismissed, which ends multi-select.
     */
    private static void waitForEnd(InitActivity activity) throws Exception {
        final ListView listView = activity.findViewById(R.id.mainListView);
        waitFor(() -> listView.getChoiceMode() == ListView.CHOICE_MODE_NONE);
    }

    private static Dialog latest(Class<? extends Dialog> type) {
        Dialog found = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (type.isInstance(dialog))
                found = dialog;
        return found;
    }
}
