// Stand-in for the ID3 library's attached picture (APIC frame) holder.
package com.beaglebuddy.id3.pojo;

import com.beaglebuddy.id3.enums.PictureType;

import org.jaudiotagger.tag.id3.valuepair.ImageFormats;

public class AttachedPicture {
    private final PictureType pictureType;
    private final String mimeType;
    private final String description;
    private final byte[] image;

    /** The mime type is taken from the image bytes when they are a known format. */
    public AttachedPicture(PictureType pictureType, String mimeType, String description, byte[] image) {
        String sniffed = ImageFormats.getMimeTypeForBinarySignature(image);
        this.pictureType = pictureType;
        this.mimeType = sniffed != null ? sniffed : mimeType;
        this.description = description;
        this.image = image;
    }

    public PictureType getPictureType() { return pictureType; }

    public String getMimeType() { return mimeType; }

    public String getDescription() { return description; }

    public byte[] getImage() { return image; }
}
