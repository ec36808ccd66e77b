package com.belridex.extendedmp3tag;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.beaglebuddy.mp3.MP3;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import catalogue.CatalogueServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Steps the tests share: MP3 files, the catalogue stand-in, the main screen, waiting for tasks.
 */
class TestSupport {
    private static CatalogueServer server;

    /**
     * A playable MP3 of ten silent MPEG-1 Layer III frames, with the given tags (null leaves one
     * out).
     */
    static File mp3(File dir, String name, String title, String artist, String album, String track) throws Exception {
        byte[] bytes = new byte[417 * 10];
        for (int i = 0; i < bytes.length; i += 417) {
            bytes[i] = (byte) 0xFF;
            bytes[i + 1] = (byte) 0xFB;
            bytes[i + 2] = (byte) 0x90;
            bytes[i + 3] = (byte) 0x64;
        }
        File file = new File(dir, name);
        Files.write(file.toPath(), bytes);
        MP3 mp3 = new MP3(file);
        if (title != null) mp3.setTitle(title);
        if (artist != null) mp3.setLeadPerformer(artist);
        if (album != null) mp3.setAlbum(album);
        if (track != null) mp3.setTrack(track);
        mp3.save();
        return file;
    }

    static byte[] jpeg(int width, int height) throws Exception {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", os);
        return os.toByteArray();
    }

    static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Points the app at a catalogue stand-in on this machine, one for all tests.
     */
    static void useCatalogue() throws Exception {
        if (server == null) {
            server = new CatalogueServer(Paths.get("stubs/server/catalogue/catalogue.tsv"), 10000);
            server.start(0);
        }
        preferences().edit().putString("catalogue_url", server.getUrl()).commit();
    }

    /**
     * Starts the app on the given folders, as kept from an earlier start, and waits for the scan.
     */
    static InitActivity startMain(File... dirs) throws Exception {
        HashSet<String> paths = new HashSet<>();
        for (File dir : dirs)
            paths.add(dir.getPath());
        preferences().edit().putStringSet("added_dirs", paths).commit();
        grantStorage();
        InitActivity activity = Robolectric.buildActivity(InitActivity.class).setup().get();
        waitForScan();
        return activity;
    }

    /**
     * The user's "Allow" to the storage permissions the start asks for.
     */
    static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    static void waitForScan() throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Dialog dialog : ShadowDialog.getShownDialogs())
                    if (dialog instanceof LoadingDialog && dialog.isShowing())
                        return false;
                return true;
            }
        });
    }

    /**
     * Runs the main thread's queue until the condition holds, while background tasks go on.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    /**
     * The texts of the flat list's rows, top to bottom.
     */
    static List<String> rows(InitActivity activity) {
        ListView listView = activity.findViewById(R.id.mainListView);
        ListAdapter adapter = listView.getAdapter();
        List<String> rows = new LinkedList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, listView);
            rows.add(((TextView) row.findViewById(R.id.file)).getText().toString());
        }
        return rows;
    }

    static String text(Activity activity, int id) {
        return text(activity.findViewById(id));
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static List<String> list(String... items) {
        return Arrays.asList(items);
    }
}
