/*
 * Runs a catalogue search screen. The term passed in as the "search_key" extra is put in a text
 * box, and the keyboard's search action starts an iTunesAPIQuery whose results come back through
 * an AsyncResponse delegate into the static entries list of iTunesSearchActivityListAdapter.
 * Tapping a selectable group or any child returns the chosen entry to the caller through setResult
 * and finishes. An interstitial ad may be due every so many searches, and the flags showOnLoad and
 * failedToLoadAd, shared by the ad listener, the search delegate and incrementAndCheckAd, decide
 * who hides the loading text and reveals the list. A long press offers a track preview or opening
 * the entry's view URL.
 */
package com.belridex.extendedmp3tag;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedList;

import org.json.JSONException;

public class iTunesSearchActivity extends AppCompatActivity {

    iTunesSearchActivityListAdapter adapter;
    ExpandableListView resultListView;
    private InterstitialAd mInterstitialAd;
    ProgressBar loadingSpinner;
    TextView loadingTextHint, loadingText;
    PreviewDialog dialog;

    /**
     * Static, so it counts searches across every instance of this activity for the life of the
     * process; incrementAndCheckAd takes it modulo the advertisement interval.
     */
    public static int numberOfSearches;
    /**
     * Set when an ad is due but not loaded yet; onAdLoaded then shows it and clears the flag.
     */
    private boolean showOnLoad = false;
    /**
     * True after the last ad load failed: the search delegate then reveals the list itself, and
     * incrementAndCheckAd reloads before the next due ad.
     */
    private boolean failedToLoadAd = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_bar_search_list);

        // look up the toolbar
        Toolbar toolbar = findViewById(R.id.emptyToolbar);

        // init toolbar
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The back arrow finishes without calling setResult, so the caller receives
        // RESULT_CANCELED.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // load ad
        if(!SettingsActivity.hasPurchasedNoAds) {
            // The ad object exists only when no-ads was not purchased, so mInterstitialAd stays
            // null otherwise; incrementAndCheckAd tests the same flag before touching it.
            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            mInterstitialAd.setImmersiveMode(true);
            mInterstitialAd.loadAd(new AdRequest.Builder().build());
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // The ad is shown here only if a search asked for it while it was still
                    // loading; otherwise it waits to be shown by the next due search.
                    if(showOnLoad)mInterstitialAd.show();
                    showOnLoad = false;
                }

                @Override
                public void onAdClosed() {
                    // show list after ad closed (in case it was displayed)
                    loadingSpinner.setVisibility(ProgressBar.GONE);
                    loadingText.setVisibility(TextView.GONE);
                    // The list is revealed here because, while an ad is due, neither
                    // incrementAndCheckAd nor the search delegate makes it visible.
                    resultListView.setVisibility(ListView.VISIBLE);
                    // Loading again after each close keeps an ad ready, so isLoaded can be true at
                    // the next due search.
                    if (!SettingsActivity.hasPurchasedNoAds) {
                        // request new ad for next time (showing ad)
                        mInterstitialAd.loadAd(new AdRequest.Builder().build());
                    }
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {

                    super.onAdFailedToLoad(errorCode);
                    // The flag is needed because no onAdClosed will follow a failed load, so the
                    // search delegate must reveal the list when results arrive.
                    failedToLoadAd = true;
                    loadingSpinner.setVisibility(ProgressBar.GONE);
                    // The list is shown at once, as results that came first would stay hidden.
                    loadingText.setVisibility(TextView.GONE);
                    resultListView.setVisibility(ListView.VISIBLE);
                    // do not show an error message, when no ad is available
                    if (errorCode != AdRequest.ERROR_CODE_NO_FILL) {
                        Toast.makeText(iTunesSearchActivity.this, getString(R.string.ad_failed_to_load) + " (Error code: " + errorCode + ")", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
        // create list
        adapter = new iTunesSearchActivityListAdapter(this);
        resultListView = findViewById(R.id.resultListView);
        // add on child click listener
        resultListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // persistently save selected album
                iTunesSearchActivityListAdapter.selectedEntry = iTunesSearchActivityListAdapter.entries.get(groupPosition);

                // create returning intent
                Intent intent = new Intent();
                intent.putExtra("album", iTunesSearchActivityListAdapter.selectedEntry);
                intent.putExtra("trackNr", childPosition + 1);

                // end activity
                setResult(RESULT_OK, intent);
                finish();
                return false;
            }
        });
        // add on group click listener
        resultListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long id) {
                // Only entries whose getSelectable is true end the activity, returned under
                // "track"; returning false leaves the list to expand or collapse the group as
                // usual.
                iTunesEntry entry = iTunesSearchActivityListAdapter.entries.get(groupPosition);
                if (entry.getSelectable()) {
                    // persistently save selected album
                    iTunesSearchActivityListAdapter.selectedEntry = entry;

                    // create returning intent
                    Intent intent = new Intent();
                    intent.putExtra("track", iTunesSearchActivityListAdapter.selectedEntry);

                    // end activity
                    setResult(RESULT_OK, intent);
                    finish();
                }

                return false;
            }
        });

        resultListView.setAdapter(adapter);
        // Without this registration, long presses on rows would never reach onCreateContextMenu.
        registerForContextMenu(resultListView);

        // save text views
        loadingTextHint = findViewById(R.id.loadingTextHint);
        loadingText = findViewById(R.id.loadingText);
        loadingSpinner = findViewById(R.id.loadingSpinner);

        // begin the search (initialize member variables, that have been previously set in main activity)
        final String searchKey = getIntent().getStringExtra("search_key");
        final EditText searchTextBox = findViewById(R.id.searchTextBox);
        searchTextBox.setText(searchKey);
        // The adapter keeps the term so child rows can be bolded for tracks similar to it even
        // before a new search is run.
        adapter.term = searchKey;

        // add on editor action listener (for enter click)
        searchTextBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Only the keyboard's search action starts a search; the listener always returns
                // false, so the action is not reported as consumed.
                if (id == EditorInfo.IME_ACTION_SEARCH) {
                    InputMethodManager imm = (InputMethodManager) textView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
                    // Clearing the selection makes the adapter list all entries again instead of
                    // only the earlier pick.
                    iTunesSearchActivityListAdapter.selectedEntry = null;

                    // remove text for search and hide list, then display loading spinner etc.
                    loadingSpinner.setVisibility(ProgressBar.VISIBLE);
                    // The list stays hidden until incrementAndCheckAd finds no ad due, the ad
                    // closes or fails, or the delegate sees that the ad had failed.
                    resultListView.setVisibility(ListView.GONE);
                    loadingTextHint.setText("");
                    loadingTextHint.setVisibility(TextView.VISIBLE);

                    AsyncResponse delegate = new AsyncResponse() {
                        @Override
                        public void processFinish(LinkedList<iTunesEntry> output) {
                            // The static list is refilled in place because the adapter reads that
                            // same list; notifyDataSetChanged then redraws it.
                            iTunesSearchActivityListAdapter.entries.clear();
                            iTunesSearchActivityListAdapter.entries.addAll(output);
                            adapter.notifyDataSetChanged();
                            if(output.size() == 0)Toast.makeText(iTunesSearchActivity.this, getString(R.string.inf_no_entries_found), Toast.LENGTH_SHORT).show();
                            loadingSpinner.setVisibility(ProgressBar.GONE);
                            loadingTextHint.setVisibility(TextView.GONE);
                            // While an ad is pending or on screen the list stays hidden here and
                            // onAdClosed reveals it; the delegate reveals it only after an ad
                            // failure.
                            if(failedToLoadAd) {
                                loadingText.setVisibility(TextView.GONE);
                                resultListView.setVisibility(ListView.VISIBLE);
                            }
                        }

                        @Override
                        public void processUpdate(Integer current, Integer total) {
                            // Shows progress such as "3 / 10" in the hint text while the query
                            // runs.
                            loadingTextHint.setText(String.format("%d / %d", current, total));
                        }
                    };
                    initSearch(delegate, searchTextBox.getText().toString());
                }
                return false;
            }
        });
    }

    /**
     * An all-digit term, e.g. "123456", becomes a lookup by id; anything else, including an empty
     * term, becomes a free-text search, and both are URL-encoded as UTF-8. The adapter term and
     * the ad counter change only when building and starting the query throws nothing; on any
     * caught exception only a toast is shown, and the spinner and hidden list stay as the caller
     * set them.
     */
    private void initSearch(AsyncResponse delegate, String term) {
        try {

            iTunesAPIQuery asyncTask;
            if(term.matches("[0-9]+")) {
                // if search term is numeric, use lookup
                asyncTask = new iTunesAPIQuery(delegate, SettingsActivity.getCatalogueUrl() + "/lookup?id=" + URLEncoder.encode(term, "UTF-8"));
            } else {
                // search for album name
                asyncTask = new iTunesAPIQuery(delegate, SettingsActivity.getCatalogueUrl() + "/search?term=" + URLEncoder.encode(term, "UTF-8"));
            }
            // on some extra thread
            asyncTask.execute();
            // update search term for comparison
            adapter.term = term;
            incrementAndCheckAd();
        } catch (UnsupportedEncodingException e) {
            Toast.makeText(this, getString(R.string.error_gen), Toast.LENGTH_SHORT).show();
        } catch (JSONException e) {
            Toast.makeText(this, getString(R.string.error_json), Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            Toast.makeText(this, getString(R.string.error_internal), Toast.LENGTH_LONG).show();
        } catch (TooManySearchesException e) {
            Toast.makeText(this, getString(R.string.error_too_many_searches), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Inflates the search-list menu and enables its second item only when the pressed row has a
     * preview URL. For a child row the group entry is swapped for that track, so an album group
     * and each of its tracks are judged separately. Any exception here is logged and reported as
     * an internal-error toast rather than propagated.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
        super.onCreateContextMenu(menu, v, menuInfo);

        try {
            if (v.getId() == R.id.resultListView) {
                MenuInflater inflater = getMenuInflater();
                inflater.inflate(R.menu.item_search_list, menu);

                ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;

                // returns group index
                int groupNr = ExpandableListView.getPackedPositionGroup(info.packedPosition);
                // returns -1, if no child
                int childNr = ExpandableListView.getPackedPositionChild(info.packedPosition);

                iTunesEntry entry = iTunesSearchActivityListAdapter.entries.get(groupNr);
                if (ExpandableListView.getPackedPositionType(info.packedPosition) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                    // get child type
                    entry = entry.getTrack(childNr);
                }
                if (entry != null) {
                    boolean isPreviewAvailable = entry.getPreviewUrl() != null;
                    menu.getItem(1).setEnabled(isPreviewAvailable);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.error_internal), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onPause(){
        super.onPause();
        // Forwards pause and resume to the preview dialog, if one has been opened, so it can
        // follow the activity's lifecycle.
        if(dialog != null)dialog.onPause();
    }

    @Override
    protected void onResume(){
        super.onResume();
        if(dialog != null)dialog.onResume();
    }

    /**
     * Resolves the pressed row like onCreateContextMenu, falling back to the default handling when
     * the group entry or the child track is null. Each preview creates a new PreviewDialog in the
     * dialog field, which onPause and onResume then forward to. The result is always that of the
     * superclass, even after an item was handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();

        // returns group index
        int groupNr = ExpandableListView.getPackedPositionGroup(info.packedPosition);
        // returns -1, if no child
        int childNr = ExpandableListView.getPackedPositionChild(info.packedPosition);

        iTunesEntry entry = iTunesSearchActivityListAdapter.entries.get(groupNr);
        if(entry == null){
            return super.onContextItemSelected(item);
        }
        if (ExpandableListView.getPackedPositionType(info.packedPosition) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
            // get child type
            entry = entry.getTrack(childNr);
        }

        if(entry == null){
            return super.onContextItemSelected(item);
        }
        switch (item.getItemId()){
            case R.id.cm_preview:
                // show preview
                iTunesTrack track = (iTunesTrack) entry;
                dialog = new PreviewDialog(this);

                if(!dialog.runPreview(track.getTrackName(), track.getPreviewUrl())){
                    Toast.makeText(iTunesSearchActivity.this, getString(R.string.error_audio_failed), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.cm_show_album:
                // show album in browser
                String url = entry.getViewUrl();
                // Entries without a view URL do nothing instead of starting a browser intent.
                if (url != null) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browserIntent);
                }
                break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Because of the post-increment, with an interval of 3 the counts 0, 3, 6 trigger an ad, so
     * the first search in the process is one of them. A loaded ad is shown at once, otherwise
     * showOnLoad lets onAdLoaded show it; either way the list waits for onAdClosed or
     * onAdFailedToLoad. When no ad is due the list is made visible right away, before results
     * arrive.
     */
    private void incrementAndCheckAd(){
        // if an ad should be displayed, do so, else show list
        if(numberOfSearches++ % SettingsActivity.getAdvertisement() == 0 && !SettingsActivity.hasPurchasedNoAds) {
            // display loading screen (although it might still be in search mode)
            loadingText.setVisibility(TextView.VISIBLE);
            // try to load a new ad, if ad failed to load before
            if(failedToLoadAd){
                // After a failure the ad is reloaded and the flag cleared, so from now on the ad
                // callbacks, not the delegate, reveal the list.
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
                failedToLoadAd = false;
            }
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            } else {
                showOnLoad = true;
            }
        } else {
            resultListView.setVisibility(ListView.VISIBLE);
        }
    }
}
