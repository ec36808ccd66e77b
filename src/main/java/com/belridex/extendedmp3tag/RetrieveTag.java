/*
 * Names tag kinds as bit flags, so a set of them fits in one int mask, each with a display string
 * resource.
 */
package com.belridex.extendedmp3tag;

import android.content.Context;

enum RetrieveTag {
    NONE(0, R.string.NONE), TITLE(1, R.string.tagging_title), ARTIST(1 << 1, R.string.tagging_artist),
    ALBUM_ARTIST(1 << 2, R.string.tagging_albumartist), ALBUM(1 << 3, R.string.tagging_album),
    YEAR(1 << 4, R.string.tagging_year), GENRE(1 << 5, R.string.tagging_genre),
    TRACK_NUMBER(1 << 6, R.string.tagging_titleno), TRACK_TOTAL_COUNT(1 << 7, R.string.tagging_trackcount),
    DISC_NUMBER(1 << 8, R.string.tagging_discno), LYRICS(1 << 9, R.string.tagging_lyrics),
    /**
     * ALL is 1535: bits 0 to 8 and bit 10 are set, but bit 9 (LYRICS) is not, so
     * LYRICS.test(ALL.value) is false.
     */
    ARTWORK(1 << 10, R.string.ARTWORK), ALL(0b10111111111, R.string.ALL);

    public int value;
    private int resId;

    RetrieveTag(int value, int resId) {
        this.value = value;
        this.resId = resId;
    }

    public String getName(Context context) {
        return context.getString(resId);
    }

    /**
     * True if any bit is shared. For example, ALBUM.test(TITLE.value | ALBUM.value) computes 9 & 8
     * = 8, which is true. NONE.test always gives false.
     */
    public boolean test(int mask) {
        return (mask & value) != 0;
    }
}
