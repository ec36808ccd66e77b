package com.belridex.extendedmp3tag;

import android.app.Activity;
import android.content.Intent;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.HashSet;

import static com.belridex.extendedmp3tag.TestSupport.*;

/**
 * Starts the app as a user does, on the music folder named by -Dmusic, with the storage
 * permissions allowed and the catalogue stand-in running, and prints what the main list shows. Not a test of its own: run it with
 * mvn -q test -Dtest=AppStart -Dmusic=/path/to/folder
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        File music = new File(System.getProperty("music", "music")).getAbsoluteFile();
        useCatalogue();
        HashSet<String> dirs = new HashSet<>();
        dirs.add(music.getPath());
        preferences().edit().putStringSet("added_dirs", dirs).commit();
        grantStorage();

        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        waitForScan();

        System.out.println("Main list of " + music + " (" + SettingsActivity.getDisplayType() + "):");
        ExpandableListView grouped = activity.findViewById(R.id.mainExpandableListView);
        if (grouped.isShown()) {
            ExpandableListAdapter adapter = grouped.getExpandableListAdapter();
            for (int i = 0; i < adapter.getGroupCount(); i++) {
                System.out.println(((TextView) adapter.getGroupView(i, true, null, grouped).findViewById(R.id.displayText)).getText());
                for (int j = 0; j < adapter.getChildrenCount(i); j++)
                    System.out.println("    " + ((TextView) adapter.getChildView(i, j, false, null, grouped).findViewById(R.id.trackTitleTextView)).getText());
            }
        } else {
            for (String row : rows((InitActivity) activity))
                System.out.println(row);
        }
    }
}
