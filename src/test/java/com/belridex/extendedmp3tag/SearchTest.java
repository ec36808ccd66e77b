/*
 * Robolectric tests for the catalogue search screen, iTunesSearchActivity, reached the way a user
 * reaches it: main screen row, tagging screen, search button. A search is typed into the search
 * box, sent with the IME search action and counted as done once the progress hint hides. Group and
 * child rows are then read back from the expandable result list. Results come from the catalogue
 * set up by useCatalogue, whose base URL is in the catalogue_url preference. The adapter's entries
 * and selection and the activity's search count are static and reset before each test. openSearch
 * sets tagging and searchIntent, which are used to hand a picked result back to the tagging
 * screen.
 */
package com.belridex.extendedmp3tag;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.ContextMenu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import static com.belridex.extendedmp3tag.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set by openSearch, this is the tagging screen that receives the search result.
     */
    private TaggingActivity tagging;
    /**
     * The intent that started the search screen, passed back as the request when the result is
     * delivered to tagging.
     */
    private Intent searchIntent;

    /**
     * These fields are static and outlive a test within the same run, so without this reset the
     * earlier entries, the selection and the search count, which decides when the ad shows, would
     * carry into the next test.
     */
    @Before
    public void forgetEarlierSearches() {
        iTunesSearchActivityListAdapter.entries.clear();
        iTunesSearchActivityListAdapter.selectedEntry = null;
        iTunesSearchActivity.numberOfSearches = 0;
    }

    @Test
    public void textAndIdSearchesListAlbumsWithTheirTracks() throws Exception {
        iTunesSearchActivity search = openSearch();
        ExpandableListView list = search.findViewById(R.id.resultListView);

        // harbour matches two albums, listed in the order shown.
        search(search, "harbour");
        assertEquals(list("Harbour Lights", "Northern Harbour"), groups(list));
        // Child rows read "number. title (m:ss)". The numbers restart at 1 within group 0, which
        // holds four tracks.
        assertEquals(list("1. Paper Boats (3:35)", "2. Harbour Lights (4:03)", "1. Low Tide (3:18)",
                "2. The \"Last\" Ferry (4:22)"), children(list, 0));
        // progress is "index of the last result / results"
        assertEquals("1 / 2", text(search, R.id.loadingTextHint));

        // a track like the term is bold, the others are not
        search(search, "harbour lights");
        // The longer term leaves one album. Child 1, "Harbour Lights", matches the term, while
        // child 3, "The Last Ferry", does not.
        assertEquals(list("Harbour Lights"), groups(list));
        assertTrue(bold(list, 0, 1));
        assertFalse(bold(list, 0, 3));

        // A numeric term finds the album by its collection id, 1000002, not by its text.
        search(search, "1000002");
        assertEquals(list("Northern Harbour"), groups(list));
        assertEquals(list("1. Salt Wind (3:07)", "2. Grey Gulls (3:25)", "3. Midnight Café (3:51)"), children(list, 0));
    }

    @Test
    public void theFirstAndEveryThirdSearchShowTheAdAndNoHitIsToasted() throws Exception {
        iTunesSearchActivity search = openSearch();
        ExpandableListView list = search.findViewById(R.id.resultListView);
        // The expected count of ad log entries after searches one to four is 1, 1, 1, 2: an ad on
        // search 1 and on search 4, that is the first and then every third.
        int[] adsShown = {1, 1, 1, 2};
        for (int shown : adsShown) {
            search(search, "no such record");
            // Each ad shown leaves one log entry under the InterstitialAd tag, so the running
            // total counts ads.
            assertEquals(shown, ShadowLog.getLogsForTag("InterstitialAd").size());
            // The result list stays visible even when a search finds nothing.
            assertEquals(View.VISIBLE, list.getVisibility());
        }
        assertTrue(ShadowToast.showedToast(search.getString(R.string.inf_no_entries_found)));
        assertEquals(0, list.getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void pickingATrackFillsTheEnabledTagsAndTheArtwork() throws Exception {
        iTunesSearchActivity search = openSearch();
        search(search, "harbour");
        ExpandableListView list = search.findViewById(R.id.resultListView);
        // The group is expanded so that flat list positions reach its children.
        list.expandGroup(0);
        // the group is row 0, its fourth track row 4
        list.performItemClick(null, 4, 4);
        // Picking a track finishes the search screen with a result intent.
        assertTrue(search.isFinishing());
        Intent result = shadowOf(search).getResultIntent();

        shadowOf(tagging).receiveResult(searchIntent, Activity.RESULT_OK, result);
        // fields() lists title, artist, album artist, album, year, genre, track number, track
        // total and disc number, in that order.
        assertEquals(list("The \"Last\" Ferry", "The Quiet Tides", "The Quiet Tides", "Harbour Lights", "2011",
                "Pop", "2", "4", "2"), fields());
        // The pick brings one 600 x 600 artwork.
        assertEquals("(1/1)", text(tagging, R.id.artworkNumberText));
        assertEquals("600 x 600", text(tagging, R.id.artworkSizeText));

        // without TITLE the title keeps the user's text, the rest is filled again
        HashSet<String> tags = new HashSet<>();
        // Every tag except TITLE goes into the set, with NONE and ALL skipped; each is stored as
        // its numeric value in string form.
        for (RetrieveTag tag : RetrieveTag.values())
            if (tag != RetrieveTag.NONE && tag != RetrieveTag.ALL && tag != RetrieveTag.TITLE)
                tags.add(String.valueOf(tag.value));
        preferences().edit().putStringSet("retrieve_tags", tags).commit();
        ((EditText) tagging.findViewById(R.id.titleTextBox)).setText("Mine");
        ((EditText) tagging.findViewById(R.id.artistTextBox)).setText("");
        shadowOf(tagging).receiveResult(searchIntent, Activity.RESULT_OK, result);
        assertEquals(list("Mine", "The Quiet Tides", "The Quiet Tides", "Harbour Lights", "2011",
                "Pop", "2", "4", "2"), fields());
        // Delivering the same result a second time adds a second artwork rather than replacing the
        // first.
        assertEquals("(2/2)", text(tagging, R.id.artworkNumberText));
    }

    @Test
    public void contextMenuPreviewsATrackAndOpensTheAlbumsStorePage() throws Exception {
        iTunesSearchActivity search = openSearch();
        search(search, "harbour");
        String base = preferences().getString("catalogue_url", null);
        // Registers a 30000 ms preview for track 2000002 with no preparation delay, so the preview
        // dialog's player has media to open at that URL.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + "/preview/2000002.m4a"),
                new ShadowMediaPlayer.MediaInfo(30000, 0));

        // The packed position of child 1 in group 0 is Harbour Lights, the title the dialog must
        // show.
        search.onContextItemSelected(menuItem(R.id.cm_preview, ExpandableListView.getPackedPositionForChild(0, 1)));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PreviewDialog && dialog.isShowing());
        assertEquals("Harbour Lights", text(dialog.findViewById(R.id.titleText)));

        // Group 1 is Northern Harbour, collection 1000002, whose store page is base +
        // "/album/1000002".
        search.onContextItemSelected(menuItem(R.id.cm_show_album, ExpandableListView.getPackedPositionForGroup(1)));
        Intent browser = shadowOf(search).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse(base + "/album/1000002"), browser.getData());
    }

    @Test
    public void anAdFailingAfterTheResultsStillShowsThem() throws Exception {
        // holdLoads is static and keeps ad loads pending until they are failed by hand. It is
        // reset in finally so that later tests load ads normally.
        InterstitialAd.holdLoads = true;
        try {
            iTunesSearchActivity search = openSearch();
            ExpandableListView list = search.findViewById(R.id.resultListView);
            search(search, "harbour");
            // The ad fails only after the results are in, and the list must stay shown with the
            // loading text hidden.
            InterstitialAd.failPendingLoads(AdRequest.ERROR_CODE_NETWORK_ERROR);
            assertEquals(View.VISIBLE, list.getVisibility());
            assertEquals(View.GONE, search.findViewById(R.id.loadingText).getVisibility());
            assertEquals(list("Harbour Lights", "Northern Harbour"), groups(list));
        } finally {
            InterstitialAd.holdLoads = false;
        }
    }

    @Test
    public void aCollectionWithoutAReleaseDateHasNoYear() throws Exception {
        useCatalogue();
        startMain();
        // The JSON has no release date, so getYear must give an empty string.
        iTunesAlbum album = new iTunesAlbum(new iTunesAPIResult(new JSONObject(
                "{\"wrapperType\":\"collection\",\"collectionId\":1000002,\"collectionName\":\"Northern Harbour\"}")));
        assertEquals("", album.getYear());
    }

    /**
     * Main screen on a folder with one MP3, its row tapped, the tagging screen's search button
     * clicked: the search screen as it is started.
     */
    private iTunesSearchActivity openSearch() throws Exception {
        File music = folder.newFolder("music");
        // Title Old and artist Someone become the search box's starting text, "Old - Someone".
        mp3(music, "a.mp3", "Old", "Someone", null, null);
        useCatalogue();
        InitActivity main = startMain(music);
        ((ListView) main.findViewById(R.id.mainListView)).performItemClick(null, 0, 0);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        tagging = Robolectric.buildActivity(TaggingActivity.class, intent).setup().get();
        tagging.findViewById(R.id.buttonSearch).performClick();
        // The tagging screen starts the search screen for a result, and this intent is kept so the
        // result can be returned later.
        searchIntent = shadowOf(tagging).getNextStartedActivityForResult().intent;
        iTunesSearchActivity search = Robolectric.buildActivity(iTunesSearchActivity.class, searchIntent).setup().get();
        assertEquals("Old - Someone", text(search, R.id.searchTextBox));
        return search;
    }

    private static void search(iTunesSearchActivity search, String term) throws Exception {
        EditText box = search.findViewById(R.id.searchTextBox);
        box.setText(term);
        // The IME search action starts the search the way the keyboard's search key would.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        View progress = search.findViewById(R.id.loadingTextHint);
        // waitFor polls until the progress hint is hidden, which is taken to mean the search has
        // finished.
        waitFor(() -> progress.getVisibility() == View.GONE);
    }

    /**
     * Each group row is built fresh from the adapter, with no view to recycle, and its display
     * text is read.
     */
    private static List<String> groups(ExpandableListView list) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<String> texts = new LinkedList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++)
            texts.add(text(adapter.getGroupView(g, false, null, list).findViewById(R.id.displayText)));
        return texts;
    }

    private static List<String> children(ExpandableListView list, int group) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<String> texts = new LinkedList<>();
        // Each child row reads "number title", joined by one space.
        for (int c = 0; c < adapter.getChildrenCount(group); c++) {
            View row = adapter.getChildView(group, c, false, null, list);
            texts.add(text(row.findViewById(R.id.trackNoTextView)) + " " + text(row.findViewById(R.id.trackTitleTextView)));
        }
        return texts;
    }

    /** Whether the track row is bold, both its number and its name. */
    private static boolean bold(ExpandableListView list, int group, int child) {
        View row = list.getExpandableListAdapter().getChildView(group, child, false, null, list);
        boolean no = bold((TextView) row.findViewById(R.id.trackNoTextView));
        // The number and the title must agree on bold; if only one of them is bold, the test fails
        // here.
        assertEquals(no, bold((TextView) row.findViewById(R.id.trackTitleTextView)));
        return no;
    }

    private static boolean bold(TextView view) {
        // A null typeface counts as not bold.
        return view.getTypeface() != null && (view.getTypeface().getStyle() & Typeface.BOLD) != 0;
    }

    private List<String> fields() {
        List<String> texts = new LinkedList<>();
        // This order must match the order of the expected lists in
        // pickingATrackFillsTheEnabledTagsAndTheArtwork.
        for (int id : new int[] {R.id.titleTextBox, R.id.artistTextBox, R.id.albumArtistTextBox, R.id.albumTextBox,
                R.id.yearTextBox, R.id.genreTextBox, R.id.titleNoTextBox, R.id.titleNoOfTextBox, R.id.discNoTextBox})
            texts.add(text(tagging, id));
        return texts;
    }

    /**
     * The menu item carries the packed position as its menu info, as a long press on that row
     * would, which is what onContextItemSelected reads to find the group or child.
     */
    private static RoboMenuItem menuItem(int id, long packedPosition) {
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new ExpandableListView.ExpandableListContextMenuInfo(null, packedPosition, 0);
            }
        };
    }
}
