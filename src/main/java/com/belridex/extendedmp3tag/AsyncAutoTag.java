/*
 * Tags one MP3 in the background by searching a catalogue and writing the first hit's tags into
 * the file. doInBackground builds a search term from the tags or the file name and queries the
 * SettingsActivity catalogue URL through iTunesAPIQuery. It then passes the first iTunesEntry
 * found to iTunesEntryTagging.saveID3Tags. Every outcome, failures included, becomes an
 * IAsyncAutoTagResult, which onPostExecute forwards to the AsyncAdapter.
 */
package com.belridex.extendedmp3tag;

import android.content.Context;
import android.os.AsyncTask;

import com.beaglebuddy.mp3.MP3;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.LinkedList;

import org.json.JSONException;

public class AsyncAutoTag extends AsyncTask<Void, Void, IAsyncAutoTagResult> {

    private Context context;
    private AsyncAdapter asyncAdapter;
    private MP3 mp3;

    AsyncAutoTag(Context context, MP3 mp3, AsyncAdapter asyncAdapter) {
        this.context = context;
        this.asyncAdapter = asyncAdapter;
        this.mp3 = mp3;
    }

    @Override
    protected IAsyncAutoTagResult doInBackground(Void... params) {
        try {
            // Missing tags become empty strings, so the length checks cannot throw; for example,
            // title "Hey" and performer "ABBA" give the term "Hey ABBA", while title "Go" falls
            // back to the file name.
            String title = mp3.getTitle() == null ? "" : mp3.getTitle();
            String performer = mp3.getLeadPerformer() == null ? "" : mp3.getLeadPerformer();

            String searchString;
            // Both tags need at least 3 characters. Otherwise the file name without its ".mp3" is
            // searched, so "song.mp3" becomes "song" and a name without it stays whole.
            if (title.length() >= 3 && performer.length() >= 3)
                searchString = mp3.getTitle() + " " + mp3.getLeadPerformer();
            else {
                String fileName = mp3.getFileName();
                searchString = fileName.toLowerCase().endsWith(".mp3") ? fileName.substring(0, fileName.length() - 4) : fileName;
            }

            // Cancellation is checked only here, before the network query. A cancelled task's
            // result goes to onCancelled rather than onPostExecute.
            if (isCancelled()) return AsyncAutoTagResult.Canceled;

            LinkedList<iTunesEntry> foundEntries = new LinkedList<>();
            iTunesAPIQuery apiQuery = new iTunesAPIQuery(SettingsActivity.getCatalogueUrl() + "/search?term="
                    + URLEncoder.encode(searchString, "UTF-8"), 1, false);
            apiQuery.resolve(foundEntries);

            // With no match the file is left untouched and Finish is still returned; only the
            // first entry is used.
            if (foundEntries.size() > 0) {
                iTunesEntryTagging.saveID3Tags(context, mp3, foundEntries.getFirst());
            }
        } catch (IOException | JSONException e) {
            return AsyncAutoTagResult.InternalError;
        } catch (TooManySearchesException e) {
            return AsyncAutoTagResult.TooManySearches;
        } catch (CorruptFileException e) {
            // The corrupt-file exception is itself the result, so the adapter receives its
            // details.
            return e;
        }
        return AsyncAutoTagResult.Finish;
    }

    @Override
    protected void onPostExecute(IAsyncAutoTagResult result) {
        super.onPostExecute(result);
        asyncAdapter.onPostExecute(result);
    }
}
