/*
 * Robolectric tests for the main screen activity, InitActivity. Each test writes MP3 files into a
 * JUnit temporary folder, puts folders or display options into the shared preferences, starts the
 * activity and compares the rows it lists. Together they cover the state before the first scan
 * ends, the storage permission request, a missing folder and an unreadable file, a save on the
 * tagging screen flowing back into the list, adding a folder and a file through pickers,
 * cancelling a scan with back, and the static renameFile. When a scan has to be held,
 * ShadowPausedAsyncTask's executor is replaced by a list that collects the task, and it is reset
 * to null before that task is run by hand.
 */
package com.belridex.extendedmp3tag;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.beaglebuddy.mp3.MP3;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import static com.belridex.extendedmp3tag.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Each test gets a fresh folder that is deleted afterwards, so files written by one test never
     * appear in another test's scan.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void startListsAFoldersMp3sFlatAndGrouped() throws Exception {
        // The files are created out of name order, with track numbers 2/2, 1/2 and B, so both the
        // flat sort by file name and the grouped track order have something to reorder.
        File music = folder.newFolder("music");
        mp3(music, "b.mp3", "Second", "Artist", "Album", "2/2");
        mp3(music, "a.mp3", "First", "Artist", "Album", "1/2");
        mp3(music, "c.mp3", "Bonus", "Artist", "Album", "B");

        // while the scan fills the lists, neither is shown
        java.util.List<Runnable> waiting = new ArrayList<>();
        // With waiting::add as the executor, the scan started during setup is only queued, which
        // lets the test see both lists hidden before any result exists.
        ShadowPausedAsyncTask.overrideExecutor(waiting::add);
        // added_dirs holds the folders that are scanned at start. commit, unlike apply, writes
        // synchronously, so the value is in place before the activity is built.
        preferences().edit().putStringSet("added_dirs", Collections.singleton(music.getPath())).commit();
        grantStorage();
        InitActivity activity = Robolectric.buildActivity(InitActivity.class).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.mainListView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.mainExpandableListView).getVisibility());
        // The default executor is restored before the queued task runs, so any task it posts in
        // turn runs normally instead of landing in the list.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // The only queued entry is the scan posted during setup, and running it here lets
        // waitForScan see it finish.
        waiting.get(0).run();
        waitForScan();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mainListView).getVisibility());
        // The default display lists file names in ascending order, whatever order the files were
        // written in.
        assertEquals(list("a.mp3", "b.mp3", "c.mp3"), rows(activity));

        // display_type ga switches the screen to the expandable list with one group per album,
        // titled "Album by Artist".
        preferences().edit().putString("display_type", "ga").commit();
        activity = startMain(music);
        ExpandableListView grouped = activity.findViewById(R.id.mainExpandableListView);
        assertEquals(1, grouped.getExpandableListAdapter().getGroupCount());
        TextView album = grouped.getExpandableListAdapter().getGroupView(0, true, null, grouped).findViewById(R.id.displayText);
        assertEquals("Album by Artist", album.getText().toString());
        ArrayList<String> tracks = new ArrayList<>();
        // All three files share one album, so its single group holds children 0 to 2.
        for (int i = 0; i < 3; i++)
            tracks.add(text(grouped.getExpandableListAdapter().getChildView(0, i, false, null, grouped).findViewById(R.id.trackTitleTextView)));
        // a track number without digits sorts first
        assertEquals(list("Bonus", "First", "Second"), tracks);
    }

    @Test
    public void startAsksForStorageAndScansOnTheAnswer() throws Exception {
        File music = folder.newFolder("music");
        // The file needs no tags, because only its presence in the list is checked.
        mp3(music, "a.mp3", null, null, null, null);
        preferences().edit().putStringSet("added_dirs", Collections.singleton(music.getPath())).commit();
        InitActivity activity = Robolectric.buildActivity(InitActivity.class).setup().get();
        // No grantStorage here, so the first scan must run without storage access and the list
        // must stay empty.
        waitForScan();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(list(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                list(request.requestedPermissions));
        assertEquals(list(), rows(activity));

        grantStorage();
        // The grant is reported through the activity's own callback, with the request code and
        // permissions it asked for, and the folder's file must appear only after this.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        waitForScan();
        assertEquals(list("a.mp3"), rows(activity));
    }

    @Test
    public void goneFolderIsToastedAndCorruptFileIsReportedByMail() throws Exception {
        File music = folder.newFolder("music");
        // broken.mp3 holds plain text and gone is never created, so a single start meets both an
        // unreadable file and a missing folder.
        File corrupt = new File(music, "broken.mp3");
        java.nio.file.Files.write(corrupt.toPath(), "not an mp3".getBytes());
        File gone = new File(folder.getRoot(), "gone");

        InitActivity activity = startMain(music, gone);
        // a folder that is gone is no directory any more, so it is told by its name
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.error_file_not_exists) + " gone"));

        // The dialog keeps each failure in corruptFileExceptions together with its file, and the
        // only entry here is the text file.
        CorruptFileDialog dialog = (CorruptFileDialog) ShadowDialog.getLatestDialog();
        assertEquals(corrupt, dialog.corruptFileExceptions.get(0).file);
        // The upload button must start a mail send intent whose stream extra shares the file as a
        // content URI under the app's provider authority.
        dialog.findViewById(R.id.buttonBeginUploadCorruptFile).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals("com.belridex.extendedmp3tag.provider", files.get(0).getAuthority());
        assertTrue(files.get(0).getPath().endsWith("broken.mp3"));
    }

    @Test
    public void aTapOpensTheTaggingScreenAndASaveShowsInTheList() throws Exception {
        File music = folder.newFolder("music");
        mp3(music, "a.mp3", "Alpha", "Artist", null, null);
        mp3(music, "b.mp3", "Beta", "Artist", null, null);
        // display_type ta shows rows as "title - artist", sorted so that a changed title moves the
        // row.
        preferences().edit().putString("display_type", "ta").commit();
        InitActivity activity = startMain(music);
        assertEquals(list("Alpha - Artist", "Beta - Artist"), rows(activity));

        ListView listView = activity.findViewById(R.id.mainListView);
        // Position 0 is Alpha's row, because rows are sorted.
        listView.performItemClick(null, 0, 0);
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        TaggingActivity tagging = Robolectric.buildActivity(TaggingActivity.class, intent).setup().get();
        assertEquals("Alpha", ((EditText) tagging.findViewById(R.id.titleTextBox)).getText().toString());
        ((EditText) tagging.findViewById(R.id.titleTextBox)).setText("Gamma");
        ((FloatingActionButton) tagging.findViewById(R.id.buttonSave)).performClick();

        // Handing back the tagging screen's result as RESULT_OK must re-sort the list so that
        // Gamma follows Beta, and the title in the file on disk must change too.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, shadowOf(tagging).getResultIntent());
        assertEquals(list("Beta - Artist", "Gamma - Artist"), rows(activity));
        assertEquals("Gamma", new MP3(new File(music, "a.mp3")).getTitle());
    }

    @Test
    public void addedFolderAndFileAreScannedAndKept() throws Exception {
        File music = folder.newFolder("music");
        mp3(music, "a.mp3", null, null, null, null);
        // This file sits in the folder's root, outside music, so only adding it as a single file
        // can bring it into the list.
        File single = mp3(folder.getRoot(), "single.mp3", null, null, null, null);
        // With no folders stored, the list starts empty.
        InitActivity activity = startMain();
        assertEquals(list(), rows(activity));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_folder));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        // the folder picker answers with a tree of the shared storage
        File shared = android.os.Environment.getExternalStorageDirectory();
        java.nio.file.Files.move(music.toPath(), new File(shared, "music").toPath());
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3Amusic");
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
        waitForScan();
        assertEquals(list("a.mp3"), rows(activity));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_file));
        picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The file picker answers with a plain file URI.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(single)));
        waitForScan();
        assertEquals(list("a.mp3", "single.mp3"), rows(activity));

        // both are scanned again at the next start
        activity = Robolectric.buildActivity(InitActivity.class).setup().get();
        waitForScan();
        assertEquals(list("a.mp3", "single.mp3"), rows(activity));
    }

    @Test
    public void backOnTheLoadingDialogCancelsTheScanAndKeepsWhatWasFound() throws Exception {
        File music = folder.newFolder("music");
        mp3(music, "a.mp3", null, null, null, null);
        // b.mp3 sits in a second folder, more, which is only added later.
        mp3(folder.newFolder("more"), "b.mp3", null, null, null, null);
        InitActivity activity = startMain(music);

        // the next scan waits until the user has pressed back
        java.util.List<Runnable> waiting = new ArrayList<>();
        // The scan started by adding more is queued rather than run, so back can arrive first.
        ShadowPausedAsyncTask.overrideExecutor(waiting::add);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_folder));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(folder.getRoot(), "more"))));
        ((LoadingDialog) ShadowDialog.getLatestDialog()).onBackPressed();
        waiting.get(0).run();
        waitForScan();
        assertEquals(list("a.mp3"), rows(activity));
    }

    @Test
    public void renameFileGivesTheFormattedNameOnDisk() throws Exception {
        File music = folder.newFolder("music");
        // Track number 3/12 becomes the leading 3 in the expected name "3 Artist - Album - Title
        // (2001).mp3".
        File file = mp3(music, "x.mp3", "Title", "Artist", "Album", "3/12");
        startMain(music);
        // The rename format is set after the activity has started, so renameFile reads it from the
        // preferences when it is called.
        preferences().edit().putString("rename_format", string(R.string.rename_checkbox_more_format)).commit();
        MP3 mp3 = new MP3(file);
        // The year is set only on the in-memory MP3 passed to renameFile, yet it must appear in
        // the name, so renameFile takes the tags from that object and not from the file.
        mp3.setYear(2001);

        // renameFile returns the file under its new name in the same folder.
        File renamed = InitActivity.renameFile(file, mp3, org.robolectric.RuntimeEnvironment.getApplication());
        assertEquals(new File(music, "3 Artist - Album - Title (2001).mp3"), renamed);
        assertTrue(renamed.exists());
        // the name would not change a second time
        assertNull(InitActivity.renameFile(renamed, mp3, org.robolectric.RuntimeEnvironment.getApplication()));
    }
}
