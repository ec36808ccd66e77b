/*
 * Robolectric tests for the settings screen, opened from the main screen's menu, and for the
 * rename format screen it starts. Display changes made in settings must reach the main list when
 * the settings result comes back. The rename format goes to RenameActivity as the
 * renameFormatString extra and is stored when that screen's result returns, whether it is left by
 * back or by the toolbar's up button.
 */
package com.belridex.extendedmp3tag;

import android.app.Activity;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;

import static com.belridex.extendedmp3tag.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Selects the settings menu item and builds the activity from the intent the main screen
     * started for a result, as the platform would.
     */
    private SettingsActivity openSettings(InitActivity main) {
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    @Test
    public void displayTypeAndOrderChangedOnTheScreenShowInTheList() throws Exception {
        File music = folder.newFolder("music");
        mp3(music, "1.mp3", "Alpha", "Zed", null, null);
        mp3(music, "2.mp3", "Beta", "Able", null, null);
        InitActivity main = startMain(music);
        assertEquals(list("1.mp3", "2.mp3"), rows(main));

        SettingsActivity settings = openSettings(main);
        ((ListPreference) settings.findPreference("display_type")).setValue("at");
        ((ListPreference) settings.findPreference("display_order")).setValue("desc");
        settings.finish();
        // The result comes back as cancelled with no data, yet the list must still show the new
        // settings.
        shadowOf(main).receiveResult(settings.getIntent(), Activity.RESULT_CANCELED, null);
        // In descending order "Zed - Alpha" comes before "Able - Beta".
        assertEquals(list("Zed - Alpha", "Able - Beta"), rows(main));
    }

    /**
     * Clicks the rename format, lets the rename screen change it, and hands its answer back.
     */
    private void renameFormat(SettingsActivity settings, boolean back, String text, int preset) {
        Preference preference = settings.findPreference("rename_format");
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        Intent intent = shadowOf(settings).getNextStartedActivityForResult().intent;
        // The intent must carry the currently stored format.
        assertEquals(SettingsActivity.getRenameFormat(), intent.getStringExtra("renameFormatString"));
        RenameActivity rename = Robolectric.buildActivity(RenameActivity.class, intent).setup().get();
        // Free text is typed into the field when given; otherwise the preset's radio button is
        // checked.
        if (text != null)
            ((EditText) rename.findViewById(R.id.editTextFormatString)).setText(text);
        else
            ((RadioGroup) rename.findViewById(R.id.radioGroupExamples)).check(preset);
        // back selects leaving by the back key; otherwise the toolbar's up button is clicked, and
        // the format must be stored either way.
        if (back)
            rename.onBackPressed();
        else
            navigationButton(rename.findViewById(R.id.toolbar)).performClick();
        // The rename screen's own result code and intent are handed to settings, so whatever that
        // screen set is what gets stored.
        shadowOf(settings).receiveResult(intent, shadowOf(rename).getResultCode(), shadowOf(rename).getResultIntent());
    }

    @Test
    public void afterDoneOnTheRenameScreenAPresetStillFillsTheText() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RenameActivity.class)
                .putExtra("renameFormatString", string(R.string.rename_checkbox_simple_format));
        RenameActivity rename = Robolectric.buildActivity(RenameActivity.class, intent).setup().get();
        EditText format = rename.findViewById(R.id.editTextFormatString);
        // Done is pressed on the field before the preset is picked, and the preset must still
        // replace the field's text afterwards.
        format.onEditorAction(EditorInfo.IME_ACTION_DONE);
        rename.findViewById(R.id.radioButtonExampleStandard).performClick();
        assertEquals(string(R.string.rename_checkbox_standard_format), text(format));
    }

    /**
     * The first ImageButton child of the toolbar is taken as its up button.
     */
    private static View navigationButton(View toolbar) {
        ViewGroup group = (ViewGroup) toolbar;
        for (int i = 0; ; i++)
            if (group.getChildAt(i) instanceof ImageButton)
                return group.getChildAt(i);
    }

    @Test
    public void theRenameFormatGoesToTheRenameScreenAndComesBackStored() throws Exception {
        InitActivity main = startMain();
        SettingsActivity settings = openSettings(main);
        // Before any change, the stored format is the simple preset.
        assertEquals(main.getString(R.string.rename_checkbox_simple_format), SettingsActivity.getRenameFormat());

        // Choosing the More preset and leaving by back still stores that preset.
        renameFormat(settings, true, null, R.id.radioButtonExampleMore);
        assertEquals(main.getString(R.string.rename_checkbox_more_format), SettingsActivity.getRenameFormat());

        // Typed text, confirmed with the up button, is stored exactly as typed.
        renameFormat(settings, false, "%year% %title%", 0);
        assertEquals("%year% %title%", SettingsActivity.getRenameFormat());
        // The preference summary shows the stored format.
        assertEquals("%year% %title%", settings.findPreference("rename_format").getSummary().toString());
    }
}
