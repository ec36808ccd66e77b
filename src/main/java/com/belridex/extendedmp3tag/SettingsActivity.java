package com.belridex.extendedmp3tag;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.LinkedList;

/**
 * The settings screen, and the static getters through which the rest of the app reads the
 * settings. init must have run (InitActivity does it first) before any getter is called.
 */
public class SettingsActivity extends PreferenceActivity {
    /**
     * The no-ads purchase. Nothing in the app sells it, so it stays false.
     */
    static boolean hasPurchasedNoAds = false;

    private static final int RENAME_FORMAT = 1;
    private static SharedPreferences preferences;
    private static String defaultRenameFormat;

    static void init(Context context) {
        PreferenceManager.setDefaultValues(context, R.xml.preferences, false);
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        defaultRenameFormat = context.getString(R.string.rename_checkbox_simple_format);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        // The tags to retrieve are offered by their names; NONE and ALL are no choices of their own.
        LinkedList<String> names = new LinkedList<>(), values = new LinkedList<>();
        for (RetrieveTag tag : RetrieveTag.values()) {
            if (tag == RetrieveTag.NONE || tag == RetrieveTag.ALL)
                continue;
            names.add(tag.getName(this));
            values.add(String.valueOf(tag.value));
        }
        MultiSelectListPreference retrieveTags = (MultiSelectListPreference) findPreference("retrieve_tags");
        retrieveTags.setEntries(names.toArray(new String[0]));
        retrieveTags.setEntryValues(values.toArray(new String[0]));

        Preference renameFormat = findPreference("rename_format");
        renameFormat.setSummary(getRenameFormat());
        renameFormat.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(SettingsActivity.this, RenameActivity.class);
                intent.putExtra("renameFormatString", getRenameFormat());
                startActivityForResult(intent, RENAME_FORMAT);
                return true;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RENAME_FORMAT && resultCode == RESULT_OK && data != null) {
            String format = data.getStringExtra("renameFormatString");
            preferences.edit().putString("rename_format", format).apply();
            findPreference("rename_format").setSummary(format);
        }
    }

    static int getRewards() {
        return preferences.getInt("rewards", 5);
    }

    static void setRewards(int rewards) {
        preferences.edit().putInt("rewards", rewards).apply();
    }

    /**
     * Every how many searches an interstitial is shown.
     */
    static int getAdvertisement() {
        return preferences.getInt("advertisement", 3);
    }

    /**
     * The address the catalogue's /search and /lookup are asked at.
     */
    static String getCatalogueUrl() {
        return preferences.getString("catalogue_url", "https://itunes.apple.com");
    }

    static String getDisplayType() {
        return preferences.getString("display_type", "fn");
    }

    static String getDisplayOrder() {
        return preferences.getString("display_order", "asc");
    }

    static boolean getAutoRename() {
        return preferences.getBoolean("auto_rename", false);
    }

    static String getRenameFormat() {
        return preferences.getString("rename_format", defaultRenameFormat);
    }

    static String getSearchCountries() {
        return TextUtils.join(", ", preferences.getStringSet("search_countries", new HashSet<String>()));
    }

    static int getSearchLimit() {
        return Integer.parseInt(preferences.getString("search_limit", "25"));
    }

    static boolean getLoadCollections() {
        return preferences.getBoolean("load_collections", true);
    }

    static boolean getDataConsumption() {
        return preferences.getBoolean("data_consumption", false);
    }

    static boolean testRetrieveTag(RetrieveTag tag) {
        int mask = 0;
        for (String value : preferences.getStringSet("retrieve_tags", new HashSet<String>()))
            mask |= Integer.parseInt(value);
        return tag.test(mask);
    }

    static int getArtworkSize() {
        return Integer.parseInt(preferences.getString("artwork_size", "600"));
    }

    static boolean getDeleteOldTags() {
        return preferences.getBoolean("delete_old_tags", false);
    }

    static boolean getDiscardSearchResults() {
        return preferences.getBoolean("discard_search_results", false);
    }
}
