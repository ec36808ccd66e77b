/*
 * Collects MP3 files in the background from up to three sources in order: the added directories,
 * the added single files, and then MediaStore's audio table when doContentResolving is set. Each
 * readable and writable candidate is parsed into an MP3, added to the caller's musicFiles and
 * inserted into the grouped adapter. Its path is then recorded in filePaths, which also serves as
 * the duplicate filter across sources. Problems are collected as ExceptionFileTuples and do not
 * stop the scan. The result, which may be partial after cancellation, goes to the callback, and
 * then the loading dialog is dismissed.
 */
package com.belridex.extendedmp3tag;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.beaglebuddy.mp3.MP3;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;

class AsyncFindMusic extends AsyncTask<Void, String, AsyncFindMusicResult> {

    private boolean doContentResolving;
    /**
     * These lists belong to the caller and are changed in place: unreadable entries are removed
     * from addedDirs and addedSingleFiles, and filePaths grows with each path that loads.
     */
    private LinkedList<String> addedDirs, addedSingleFiles, filePaths;
    private AsyncFindMusicCallback callback;
    private LoadingDialog loadingDialog;
    private Context mContext;
    /**
     * Created fresh for each task; it collects one entry per problem file or folder.
     */
    private LinkedList<ExceptionFileTuple> exceptionFileTuples;
    private LinkedList<MP3> musicFiles;
    private InitActivityGroupedMP3Adapter groupedMP3Adapter;

    AsyncFindMusic(Context context, LinkedList<String> addedSingleFiles, LinkedList<String> addedDirs,
                   LinkedList<String> filePaths, LinkedList<MP3> musicFiles,
                   InitActivityGroupedMP3Adapter groupedMP3Adapter, boolean doContentResolving,
                   LoadingDialog loadingDialog, AsyncFindMusicCallback callback) {
        mContext = context;
        this.doContentResolving = doContentResolving;
        this.addedSingleFiles = addedSingleFiles;
        this.addedDirs = addedDirs;
        this.filePaths = filePaths;
        this.callback = callback;
        this.musicFiles = musicFiles;
        this.groupedMP3Adapter = groupedMP3Adapter;
        this.loadingDialog = loadingDialog;
        this.exceptionFileTuples = new LinkedList<>();
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        // Shows the most recently published file name; skipped when no dialog was given.
        if (loadingDialog != null && values.length > 0)
            loadingDialog.onUpdateText(values[0]);
    }

    /**
     * The order matters: a path loaded from an added directory is already in filePaths before the
     * MediaStore pass, so the same file is never parsed twice. For example, /music/a.mp3 in an
     * added folder and also in MediaStore yields one MP3.
     */
    @Override
    protected AsyncFindMusicResult doInBackground(Void... params) {
        //search in added directories
        if (addedDirs != null)
            findMusicInAddedDirs();

        //search for single files added
        if (addedSingleFiles != null)
            findMusicInAddedSingleFiles();

        //search through content resolver
        if (doContentResolving)
            findMusicInContentResolver();

        // Wraps the same musicFiles list that was passed in, so the result and the caller share
        // it.
        return new AsyncFindMusicResult(musicFiles, exceptionFileTuples);
    }

    /**
     * Walks each path in MediaStore's external audio table, keeping those that end in lowercase
     * ".mp3" or have no dot in the file name. The cursor is closed once the loop ends or is
     * cancelled.
     */
    private void findMusicInContentResolver() {
        String projection[] = {MediaStore.Audio.Media.DATA};
        Cursor cursor = mContext.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
                do {
                    // Cancellation takes effect at the next row, and the cursor is still closed
                    // below.
                    if (isCancelled()) break;

                    String filePath = cursor.getString(columnIndex);
                    // Paths already loaded from added folders or single files are skipped.
                    if (!filePaths.contains(filePath)) {
                        // Takes the name after the last slash, so "/sdcard/x/song.mp3" gives
                        // "song.mp3". A path with no slash stays whole, because lastIndexOf
                        // returns -1.
                        String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);

                        // The test is case-sensitive: "SONG.MP3" fails the first check and, since
                        // its name contains a dot, is ignored.
                        if (filePath.endsWith(".mp3") || !fileName.contains(".")) {
                            File file = new File(filePath);

                            // A row whose file no longer exists triggers a media-scan request for
                            // that path, and nothing is reported for it.
                            if (!file.exists()) {
                                filePaths.remove(filePath);
                                mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                            } else {
                                if (file.canRead() && file.canWrite()) {
                                    try {
                                        MP3 mp3 = new MP3(file);
                                        musicFiles.add(mp3);
                                        groupedMP3Adapter.insertMP3(mp3);
                                        filePaths.add(filePath);
                                    } catch (IOException e) {
                                        // A file that fails to parse is also sent for a media
                                        // scan, which the other two passes do not do.
                                        mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                                        exceptionFileTuples.add(new ExceptionFileTuple(e, file));
                                        e.printStackTrace();
                                    } catch (CorruptFileException e) {
                                        exceptionFileTuples.add(new ExceptionFileTuple(e, file));
                                        e.printStackTrace();
                                    }
                                    // Progress is published after each parse attempt, whether it
                                    // succeeded or failed.
                                    publishProgress(fileName);
                                } else
                                    exceptionFileTuples.add(new ExceptionFileTuple(new InsufficientPermissionsException(), file));
                            }
                        }
                    }
                } while (cursor.moveToNext());
            }
        }

        if (cursor != null)
            cursor.close();
    }

    /**
     * Tries each listed path that is not yet in filePaths. Paths that no longer exist are skipped
     * silently and stay in the list. Unreadable or unwritable paths are reported and removed from
     * addedSingleFiles.
     */
    private void findMusicInAddedSingleFiles() {
        Iterator<String> singleFileIterator = addedSingleFiles.iterator();
        while (singleFileIterator.hasNext()) {
            String singleFile = singleFileIterator.next();
            // Checked before each file, so a cancel leaves the later paths unvisited.
            if (isCancelled()) return;
            if (filePaths.contains(singleFile)) continue;

            // Unlike the other passes, this one makes no extension check, so any existing file is
            // tried as an MP3.
            File file = new File(singleFile);
            if (file.exists()) {
                if (file.canRead() && file.canWrite()) {
                    try {
                        MP3 mp3 = new MP3(file);
                        musicFiles.add(mp3);
                        groupedMP3Adapter.insertMP3(mp3);
                        filePaths.add(singleFile);
                    } catch (IOException e) {
                        exceptionFileTuples.add(new ExceptionFileTuple(e, file));
                        e.printStackTrace();
                    } catch (CorruptFileException e) {
                        exceptionFileTuples.add(new ExceptionFileTuple(e, file));
                        e.printStackTrace();
                    }
                    publishProgress(file.getName());
                } else {
                    exceptionFileTuples.add(new ExceptionFileTuple(new InsufficientPermissionsException(), file));
                    // Removing through the iterator avoids a ConcurrentModificationException while
                    // the loop runs.
                    singleFileIterator.remove();
                }
            }
        }
    }

    /**
     * Looks only at the direct children of each added directory and does not descend into
     * subfolders.
     */
    private void findMusicInAddedDirs() {
        Iterator<String> dirIterator = addedDirs.iterator();
        while (dirIterator.hasNext()) {
            String dir = dirIterator.next();
            // Cancellation is checked per directory, so a large folder is finished before the task
            // stops.
            if (isCancelled()) return;
            File directory = new File(dir);
            if (!directory.exists()) {
                // A missing directory is reported but stays in addedDirs.
                exceptionFileTuples.add(new ExceptionFileTuple(new FileNotFoundException(), directory));
            } else {
                if (directory.canRead() && directory.canWrite()) {
                    File[] mp3s = directory.listFiles();

                    // listFiles returns null on an I/O error; that case and an empty folder are
                    // both passed over silently.
                    if (mp3s != null && mp3s.length != 0) {
                        for (File mp3File : mp3s) {
                            if (mp3File.exists()) {
                                // Permission is checked before the extension, so an unreadable
                                // child of any type, even one that is not an MP3, gets reported.
                                if (mp3File.canRead() && mp3File.canWrite()) {
                                    String path = mp3File.getAbsolutePath();

                                    if (!filePaths.contains(path)) {
                                        String mp3FileName = mp3File.getName();

                                        // The check is case-sensitive: only names ending in
                                        // lowercase ".mp3" are parsed, and other files are ignored
                                        // without a report.
                                        if (mp3FileName.endsWith(".mp3")) {
                                            try {
                                                MP3 mp3 = new MP3(mp3File);
                                                musicFiles.add(mp3);
                                                groupedMP3Adapter.insertMP3(mp3);
                                                filePaths.add(path);
                                            } catch (IOException e) {
                                                exceptionFileTuples.add(new ExceptionFileTuple(e, mp3File));
                                                e.printStackTrace();
                                            } catch (CorruptFileException e) {
                                                exceptionFileTuples.add(new ExceptionFileTuple(e, mp3File));
                                                e.printStackTrace();
                                            }
                                            publishProgress(mp3FileName);
                                        }
                                    }
                                } else
                                    exceptionFileTuples.add(new ExceptionFileTuple(new InsufficientPermissionsException(), mp3File));
                            }
                        }
                    }
                } else {
                    exceptionFileTuples.add(new ExceptionFileTuple(new InsufficientPermissionsException(), directory));
                    // Dropped from the caller's addedDirs through the iterator.
                    dirIterator.remove();
                }
            }
        }
    }

    /**
     * When cancelled, doInBackground still returns its partial result, and AsyncTask passes it
     * here instead of to onPostExecute. The callback therefore sees what was found so far.
     */
    @Override
    protected void onCancelled(AsyncFindMusicResult result) {
        super.onCancelled(result);
        callback.callback(result);
        loadingDialog.dismiss();
    }

    @Override
    protected void onPostExecute(AsyncFindMusicResult result) {
        super.onPostExecute(result);
        callback.callback(result);
        loadingDialog.dismiss();
    }
}
