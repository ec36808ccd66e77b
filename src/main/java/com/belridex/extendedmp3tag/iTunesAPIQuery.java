package com.belridex.extendedmp3tag;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Internal class for querying the iTunes Search API from the given url.
 * Also, it has constructors for which you can specify an AsyncResponse
 * delegate and constructors without.
 * This is for querying from the Android main thread and for querying from a background thread.
 * In the latter case the AsyncResponse delegate is needed to send the query's results to the
 * caller of this query.
 */
class iTunesAPIQuery extends AsyncTask<Void, Integer, LinkedList<iTunesEntry>>
{
	/**
	 * Collects the results of every country queried, in request order. An item returned for two
	 * countries appears twice.
	 */
	private LinkedList<iTunesAPIResult> resultList = new LinkedList<>();
	private AsyncResponse delegate = null;
	private boolean loadCollections;


	/**
	 * Creates and processes the query to the given iTunes Search API url.
	 * @param delegate      The response delegate of the current task. It receives updates while
	 *                      resolving and the resolved entries at the end of the query.
	 * @param url           The url to the iTunes Search API.
	 * @param loadCollection    If the requested results are albums instead of tracks.
	 * @param limit         Maximum number of search results.
	 * @throws IOException
	 * @throws JSONException
	 * @throws TooManySearchesException
	 */
	private iTunesAPIQuery(AsyncResponse delegate, String url, int limit, boolean loadCollection) throws IOException, JSONException, TooManySearchesException
	{
		//Initialize the delegate
		this.delegate = delegate;
		// Must be set before the country loop, because findResults reads it to choose the entity.
		this.loadCollections = loadCollection;

		//Load the search results
		String[] countries = SettingsActivity.getSearchCountries().split(", ");
		// One blocking request per country, run on the constructing thread. The first failing
		// country throws out of the constructor. A settings value "US, DE" gives two requests.
		for(String c : countries)
		{
			findResults(url, limit, c);
		}
	}

	@Override
	protected LinkedList<iTunesEntry> doInBackground(Void ... params)
	{
		// Runs on the worker thread. resolve may make further network requests, since building an
		// album can look up its tracks.
		LinkedList<iTunesEntry> resolved = new LinkedList<>();
		resolve(resolved);
		return resolved;
	}

	@Override
	protected void onProgressUpdate(Integer ... progress)
	{
		super.onProgressUpdate(progress);
		if(delegate != null)
		{
			// The first value is the index of the result just processed and the second is the
			// total. With 10 results the updates run 0 to 9.
			delegate.processUpdate(progress[0], resultList.size());
		}
	}

	@Override
	protected void onPostExecute(LinkedList<iTunesEntry> items)
	{
		//Terminate the process with the newly created list of entries
		if(delegate != null)
		{
			// Entries that failed or were unsupported are already left out of items, so it can be
			// shorter than the result list or empty.
			delegate.processFinish(items);
		}
	}

	/**
	 * Constructs the iTunesAPIQuery without a delegate, using the search limit from the settings.
	 */
	iTunesAPIQuery(String url, boolean loadCollection) throws IOException, JSONException, TooManySearchesException
	{
		// The limit is read from the settings once, at construction.
		this(null, url, SettingsActivity.getSearchLimit(), loadCollection);
	}
	/**
	 * Constructs the iTunesAPIQuery without a delegate, using the given limit.
	 */
	iTunesAPIQuery(String url, int limit, boolean loadCollections) throws IOException, JSONException, TooManySearchesException
	{
		this(null, url, limit, loadCollections);
	}

	/**
	 * Constructs the iTunesAPIQuery with a delegate that receives the results.
	 */
	iTunesAPIQuery(AsyncResponse delegate, String url) throws IOException, JSONException, TooManySearchesException
	{
		// Both the limit and the album/song choice come from the settings at construction.
		this(delegate, url, SettingsActivity.getSearchLimit(), SettingsActivity.getLoadCollections());
	}


	/**
	 * Queries the iTunes Search API from the given url and specified parameters and saves the
	 * returned results as {@code iTunesAPIResult}s in {@code this.resultList}.
	 * @param url The url to the iTunes Search API.
	 * @param limit Maximum number of search results
	 * @param country Country code to select the results from.
	 * @throws IOException
	 * @throws JSONException
	 * @throws TooManySearchesException
	 */
	void findResults(String url, int limit, String country) throws IOException, JSONException, TooManySearchesException
	{
		// The parameters are appended with '&', so url must already contain '?' and one parameter.
		// "…/lookup?id=5" becomes "…/lookup?id=5&entity=song&country=US&limit=25".
		String entity = loadCollections ? "album" : "song";
		url = url + "&entity=" + entity + "&country=" + country + "&limit=" + limit;
		HttpURLConnection connection = (HttpURLConnection)(new URL(url).openConnection());
		// A 403 is reported as too many searches. Other error codes surface as an IOException from
		// getInputStream.
		if(connection.getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN)
		{
			connection.disconnect();
			throw new TooManySearchesException();
		}
		BufferedReader jsonReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
		StringBuilder sb = new StringBuilder();

		//Get the json file from the url, store it in {@code sb}, and close the stream.
		String jsonLine;
		// readLine drops the line breaks, which is harmless for JSON because breaks inside strings
		// are escaped.
		try
		{
			while((jsonLine = jsonReader.readLine()) != null)
				sb.append(jsonLine);
		}
		finally
		{
			jsonReader.close();
		}

		//Parse all found results and add them to the result list.
		JSONArray jsonArray = new JSONObject(sb.toString()).getJSONArray("results");
		for(int i = 0; i < jsonArray.length(); i++)
		{
			JSONObject jsonObject;
			// Elements that are not objects are skipped instead of failing the whole response.
			try
			{
				jsonObject = jsonArray.getJSONObject(i);
			}
			catch(JSONException e)
			{ continue; }
			resultList.add(new iTunesAPIResult(jsonObject));
		}
	}

	/**
	 * Converts all items from {@code this.resultList} to their respective subclasses of
	 * {@code iTunesEntry}.
	 * For every downloaded result, an {@code iTunesEntry} object is created and saved in
	 * {@code targetList}.
	 * For every processed item a progress update is passed to the delegate.
	 * @param targetList A list, where all resolved results are stored.
	 */
	void resolve(final LinkedList<iTunesEntry> targetList)
	{
		// Four workers parse in parallel. Each album parse can make its own lookup request.
		ExecutorService pool = Executors.newFixedThreadPool(4);
		LinkedList<Future<iTunesEntry>> futureList = new LinkedList<>();

		//Submit all item entries to be resolved to the thread pool.
		for(final iTunesAPIResult result : resultList)
		{
			// Futures are kept in result order and read back in that order, so targetList follows
			// the search order.
			Future<iTunesEntry> resolvedTrack = pool.submit(new Callable<iTunesEntry>()
			{
				@Override
				public iTunesEntry call() throws Exception
				{
					return iTunesEntry.parse(result);
				}
			});
			futureList.add(resolvedTrack);
		}
		//Retrieve every resolved entry.
		for(int i = 0; i < futureList.size(); i++)
		{
			Future<iTunesEntry> future = futureList.get(i);
			try
			{
				iTunesEntry item = future.get();
				// parse returns null for result types that are neither song tracks nor
				// collections.
				if(item == null)
					continue; //Ignore every result that isn't a track or a collection.

				if(loadCollections)
				{
					// In album mode, entries are deduplicated by collectionId and the first one
					// wins. A track is turned into its album, so several tracks of one album yield
					// one entry.
					if(!isCollectionInList(targetList, item.collectionId))
					{
						item = item.resolveAlbum();
						targetList.add(item);
					}
				}
				else
					targetList.add(item);
			}
			catch (InterruptedException | ExecutionException | JSONException | IOException | TooManySearchesException e)
			{ }
			// Published for every result, including skipped or failed ones, so progress always
			// reaches the last index.
			publishProgress(i);
		}
		// Every future has been read by now, so no task is still running.
		pool.shutdown();
	}


	/**
	 * Returns the list of parsed results.
	 * @return the list of parsed results.
	 */
	LinkedList<iTunesAPIResult> getResultList()
	{
		// Returns the live list, not a copy.
		return resultList;
	}


	/**
	 * Looks for a collection of the given collectionId in the list of search results and returns the first occurence of it.
	 * @param collectionId The id of the searched collection.
	 * @return the first matching collection result or {@code null} if there is none.
	 */
	iTunesAPIResult findFirstCollection(long collectionId)
	{
		for(iTunesAPIResult r : resultList)
		{
			if(r.wrapperType.equals("collection") && r.collectionId == collectionId)
				return r;
		}
		return null;
	}

	/**
	 * Looks whether the collection of the given id already is in the given list.
	 * @param list          The list of {@code iTunesEntry}s to search in
	 * @param collectionId  Unique id given by the Apple Music Store, which identifies the searched collection.
	 * @return {@code true} when a collection of the given collectionId is in the list and {@code false} otherwise.
	 */
	private synchronized boolean isCollectionInList(LinkedList<iTunesEntry> list, long collectionId)
	{
		// Compares only collectionId. Entries whose JSON had no collectionId hold 0 and match each
		// other.
		for(iTunesEntry entry : list)
		{
			if(entry.collectionId == collectionId)
				return true;
		}
		return false;
	}
}
