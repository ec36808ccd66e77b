// Stand-in for the ID3 library's picture type enum; values are the ID3v2 APIC picture type numbers.
package com.beaglebuddy.id3.enums;

public enum PictureType {
    OTHER(0), FRONT_COVER(3), BACK_COVER(4), BAND(8), BAND_LOGO(19);

    private final int value;

    PictureType(int value) { this.value = value; }

    public int getValue() { return value; }

    /** The type with this ID3 number, OTHER when it is none of these. */
    public static PictureType valueOf(int value) {
        for (PictureType t : values())
            if (t.value == value)
                return t;
        return OTHER;
    }
}
