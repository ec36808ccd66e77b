// Stand-in for the ID3 library's genre enum, built from jaudiotagger's ID3v1/Winamp genre table.
package com.beaglebuddy.id3.enums;

import org.jaudiotagger.tag.reference.GenreTypes;

import java.util.ArrayList;
import java.util.List;

public final class Genre {
    private final String name;

    private Genre(String name) { this.name = name; }

    public String getName() { return name; }

    @Override
    public String toString() { return name; }

    /** All genre names, sorted. */
    public static List<String> toList() {
        return new ArrayList<>(GenreTypes.getInstanceOf().getAlphabeticalValueList());
    }

    /** The genre of this name (any case), or null. */
    public static Genre getByName(String name) {
        Integer id = name == null ? null : GenreTypes.getInstanceOf().getIdForName(name);
        return id == null ? null : valueOf(id.byteValue());
    }

    /** The genre of this ID3v1 number (0-191, read unsigned), or null. */
    public static Genre valueOf(byte id) {
        String n = GenreTypes.getInstanceOf().getValueForId(id & 0xFF);
        return n == null ? null : new Genre(n);
    }
}
