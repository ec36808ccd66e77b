package com.belridex.extendedmp3tag;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belridex.extendedmp3tag.util.HelperFunctions;

/** UI component for {@link MP3Album} **/
public class CheckableListViewItemMp3Album extends RelativeLayout {
    private ImageView artwork;
    private CheckBox checkBox;
    private TextView displayText;
    private MP3Album mp3Album;
    private Context context;

    public CheckableListViewItemMp3Album(Context context) {
        super(context);
        this.context = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.item_main_list_grouped, this, true);
        artwork     = findViewById(R.id.entryArtwork);
        displayText = findViewById(R.id.displayText);
        checkBox    = findViewById(R.id.checkBox);
    }

    public void setMp3Album(MP3Album mp3Album, boolean dialogShown) {
        this.mp3Album = mp3Album;

        if (dialogShown) {
            checkBox.setVisibility(View.VISIBLE);
            artwork.setAlpha(mp3Album.checked ? 1.f : 0.2f);
            displayText.setAlpha(mp3Album.checked ? 1.f : 0.4f);
        } else {
            checkBox.setVisibility(View.GONE);
            artwork.setAlpha(1.f);
            displayText.setAlpha(1.f);
        }

        // The checkbox mirrors the album's own checked field rather than a Checkable state in this
        // view.
        checkBox.setChecked(mp3Album.checked);

        // if artwork is not null, then proceed to retrieve the image
        if (mp3Album.pictureList != null) {

            // only try to decode artwork if it actually exists,
            if (mp3Album.pictureList.size() > 0) {

                try {
                    // 1. Retrieve the image data
                    byte[] buffer = mp3Album.pictureList.get(0).getImage();

                    // 2. Decode the image data without allocating memory for the bitmap
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(buffer, 0, buffer.length, options);

                    // 3. Re-decode with inSampleSize specified
                    options.inSampleSize = HelperFunctions.calculateInSampleSize(options, 100, 100);
                    options.inJustDecodeBounds = false;
                    Bitmap bufferedImage = BitmapFactory.decodeByteArray(buffer, 0, buffer.length, options);

                    // 4. set the image to the image view
                    this.artwork.setImageBitmap(bufferedImage);
                } catch (RuntimeException e) {
                    Toast.makeText(context, context.getResources().getString(R.string.error_decode_artwork), Toast.LENGTH_SHORT).show();
                    this.artwork.setImageResource(R.drawable.ic_blank_artwork);
                }

            // in case there is no artwork to be displayed, show at least something on that special occurrence
            } else {
                this.artwork.setImageResource(R.drawable.ic_blank_artwork);
            }
        }

        // Shows, for example, "Album by Artist"; null fields appear as "null".
        displayText.setText(String.format("%s by %s", mp3Album.albumName, mp3Album.albumArtist));
    }
}
