// Stand-in for the ID3 library's MP3 file class; reading and writing are done by jaudiotagger.
package com.beaglebuddy.mp3;

import com.belridex.extendedmp3tag.CorruptFileException;
import com.beaglebuddy.id3.enums.Genre;
import com.beaglebuddy.id3.enums.PictureType;
import com.beaglebuddy.id3.pojo.AttachedPicture;

import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.audio.mp3.MP3File;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.TagException;
import org.jaudiotagger.tag.TagField;
import org.jaudiotagger.tag.id3.AbstractID3v2Frame;
import org.jaudiotagger.tag.id3.AbstractID3v2Tag;
import org.jaudiotagger.tag.id3.ID3v1Tag;
import org.jaudiotagger.tag.id3.ID3v22Tag;
import org.jaudiotagger.tag.id3.ID3v23Tag;
import org.jaudiotagger.tag.id3.framebody.AbstractFrameBodyNumberTotal;
import org.jaudiotagger.tag.id3.framebody.AbstractFrameBodyTextInfo;
import org.jaudiotagger.tag.id3.framebody.FrameBodyAPIC;
import org.jaudiotagger.tag.id3.valuepair.TextEncoding;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MP3 {
    // error codes of the CorruptFileExceptions thrown here
    private static final int ERROR_NO_AUDIO = 1, ERROR_BAD_TAG = 2, ERROR_BAD_PICTURE = 3;

    // kept in a field so the level is not lost when the logger is collected
    private static final Logger LOG = Logger.getLogger("org.jaudiotagger");
    static { LOG.setLevel(Level.OFF); }

    private File file;
    private MP3File mp3File;
    private AbstractID3v2Tag tag;

    public MP3(File file) throws IOException, CorruptFileException {
        reload(file);
    }

    /** Reads another file into this object. */
    public void reload(File file) throws IOException, CorruptFileException {
        MP3File m;
        try {
            m = new MP3File(file, MP3File.LOAD_ALL, false);
        } catch (CannotReadException | InvalidAudioFrameException e) {
            throw corrupt(file, e.getMessage(), ERROR_NO_AUDIO);
        } catch (TagException | RuntimeException e) {
            throw corrupt(file, String.valueOf(e), ERROR_BAD_TAG);
        } catch (ReadOnlyFileException e) {
            throw new IOException(e);
        }
        AbstractID3v2Tag t = m.getID3v2Tag();
        if (t == null)
            t = new ID3v23Tag();
        else if (t instanceof ID3v22Tag)  // v2.2 frame ids differ: work on a v2.3 copy
            t = new ID3v23Tag(t);
        this.file = file;
        mp3File = m;
        tag = t;
    }

    private static CorruptFileException corrupt(File file, String message, int code) {
        CorruptFileException e = new CorruptFileException(message);
        e.error_code = code;
        e.file = file;
        return e;
    }

    public String getFileName() { return file.getName(); }

    public String getPath() { return file.getAbsolutePath(); }

    public File getMp3File() { return file; }

    // raw text of a frame, null when missing
    private String getText(String id) {
        AbstractID3v2Frame frame = tag.getFirstField(id);
        Object body = frame == null ? null : frame.getBody();
        String s = body instanceof AbstractFrameBodyNumberTotal  // TRCK, TPOS: the whole "3/12"
                ? ((AbstractFrameBodyNumberTotal) body).getText() : tag.getFirst(id);
        return s == null || s.isEmpty() ? null : s;
    }

    // stores the text as given, replacing the frame
    private void setText(String id, String text) {
        AbstractID3v2Frame frame = tag.createFrame(id);
        Object body = frame.getBody();
        if (body instanceof AbstractFrameBodyNumberTotal)  // TRCK, TPOS
            ((AbstractFrameBodyNumberTotal) body).setText(text);
        else
            ((AbstractFrameBodyTextInfo) body).setText(text);
        tag.setFrame(frame);
    }

    public String getTitle() { return getText("TIT2"); }

    public void setTitle(String title) { setText("TIT2", title); }

    public String getLeadPerformer() { return getText("TPE1"); }

    public void setLeadPerformer(String performer) { setText("TPE1", performer); }

    public String getBand() { return getText("TPE2"); }

    public void setBand(String band) { setText("TPE2", band); }

    public String getAlbum() { return getText("TALB"); }

    public void setAlbum(String album) { setText("TALB", album); }

    /** The year, 0 when none. */
    public int getYear() { return leadingNumber(tag.getFirst(FieldKey.YEAR)); }

    public void setYear(int year) {
        try {
            tag.setField(FieldKey.YEAR, String.valueOf(year));
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The genre text as stored, e.g. "(17)" or "Rock". */
    public String getMusicType() { return getText("TCON"); }

    public void setMusicType(String genre) { setText("TCON", genre); }

    public void setMusicType(Genre genre) { setText("TCON", genre.getName()); }

    /** The track text as stored, e.g. "3/12". */
    public String getTrack() { return getText("TRCK"); }

    public void setTrack(String track) { setText("TRCK", track); }

    /** The disc number, 0 when none. */
    public int getDisc() { return leadingNumber(getText("TPOS")); }

    public void setDisc(int disc) { setText("TPOS", String.valueOf(disc)); }

    private static int leadingNumber(String s) {
        int n = 0;
        for (int i = 0; s != null && i < s.length() && i < 9 && s.charAt(i) >= '0' && s.charAt(i) <= '9'; i++)
            n = n * 10 + s.charAt(i) - '0';
        return n;
    }

    public String getLyrics() {
        String s = tag.getFirst(FieldKey.LYRICS);
        return s == null || s.isEmpty() ? null : s;
    }

    public void setLyrics(String lyrics) {
        try {
            tag.setField(FieldKey.LYRICS, lyrics);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** All attached pictures, in tag order. */
    public List<AttachedPicture> getPictures() throws CorruptFileException {
        List<AttachedPicture> list = new ArrayList<>();
        for (TagField field : tag.getFields("APIC")) {
            Object body = ((AbstractID3v2Frame) field).getBody();
            if (!(body instanceof FrameBodyAPIC))
                throw corrupt(file, "unreadable picture frame", ERROR_BAD_PICTURE);
            FrameBodyAPIC apic = (FrameBodyAPIC) body;
            list.add(new AttachedPicture(PictureType.valueOf(apic.getPictureType()), apic.getMimeType(),
                    apic.getDescription(), apic.getImageData()));
        }
        return list;
    }

    /** Adds one picture; the others stay. */
    public void setPicture(AttachedPicture picture) throws CorruptFileException {
        AbstractID3v2Frame frame = tag.createFrame("APIC");
        frame.setBody(new FrameBodyAPIC(TextEncoding.ISO_8859_1, picture.getMimeType(),
                (byte) picture.getPictureType().getValue(), picture.getDescription(), picture.getImage()));
        try {
            tag.addField(frame);
        } catch (Exception e) {
            throw corrupt(file, e.getMessage(), ERROR_BAD_PICTURE);
        }
    }

    public void removePictures() { tag.removeFrame("APIC"); }

    /** Removes every ID3v2 field. */
    public void clear() { tag = new ID3v23Tag(); }

    public boolean hasID3v1Tag() { return mp3File.hasID3v1Tag(); }

    public void removeID3v1Tag() { mp3File.setID3v1Tag((ID3v1Tag) null); }

    /** Writes the tags into the file. */
    public void save() throws IOException {
        mp3File.setID3v2Tag(tag);
        try {
            mp3File.save();
        } catch (TagException e) {
            throw new IOException(e);
        }
    }
}
