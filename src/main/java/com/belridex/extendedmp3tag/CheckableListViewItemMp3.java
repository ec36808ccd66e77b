/*
 * Shows one MP3 as a row of the main list: the constructor inflates the row layout and finds its
 * artwork, checkbox and text views, and setMp3 fills them from the file's first attached picture
 * and the configured display type. While a selection dialog is shown, setMp3 reveals the checkbox
 * and dims the row, and the Checkable methods then restore full opacity for checked rows and dim
 * unchecked ones. The checked state is kept in a field of its own, apart from the CheckBox view.
 */
package com.belridex.extendedmp3tag;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.beaglebuddy.id3.pojo.AttachedPicture;
import com.beaglebuddy.mp3.MP3;
import com.belridex.extendedmp3tag.util.HelperFunctions;

import java.util.List;

/** UI component for an element of the main ListView **/
public class CheckableListViewItemMp3 extends RelativeLayout implements Checkable {
    /**
     * Source for isChecked(); setChecked keeps it and the CheckBox in step.
     */
    private boolean isChecked = false;
    private ImageView artwork;
    private CheckBox checkBox;
    private TextView displayText;
    private Bitmap bufferedImage = null;
    private Context context;

    public CheckableListViewItemMp3(Context context) {
        super(context);
        this.context = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.listviewitem_mp3, this, true);
        artwork     = findViewById(R.id.albumArtwork);
        checkBox    = findViewById(R.id.checkBox);
        displayText = findViewById(R.id.file);
    }

    /**
     * With dialogShown the row gets the same 0.2 and 0.4 alphas that setChecked(false) uses, so it
     * starts out looking unchecked.
     */
    public void setMp3(MP3 mp3, boolean dialogShown) {
        if (dialogShown) {
            checkBox.setVisibility(View.VISIBLE);
            artwork.setAlpha(0.2f);
            displayText.setAlpha(0.4f);
        } else {
            checkBox.setVisibility(View.GONE);
            artwork.setAlpha(1.f);
            displayText.setAlpha(1.f);
        }

        // try to retrieve the pictures of the file
        List<AttachedPicture> pictures = null;
        try {
            // A corrupt file leaves pictures null, which leads to the blank artwork below.
            pictures = mp3.getPictures();
        } catch (CorruptFileException e) {}

        // if there is a picture, we can proceed
        if (pictures != null && pictures.size() > 0) {

            try {
                // 1. Retrieve the image data
                byte[] buffer = pictures.get(0).getImage();

                // 2. Decode the image data without allocating memory for the bitmap
                BitmapFactory.Options options = new BitmapFactory.Options();
                // This pass only fills options.outWidth and outHeight and returns no bitmap, so
                // the full image is never held in memory.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(buffer, 0, buffer.length, options);

                // 3. Re-decode with inSampleSize specified
                options.inSampleSize = HelperFunctions.calculateInSampleSize(options, 100, 100);
                // Must be reset, or the second decode would also return no bitmap.
                options.inJustDecodeBounds = false;
                bufferedImage = BitmapFactory.decodeByteArray(buffer, 0, buffer.length, options);

                // 4. set the image to the image view
                this.artwork.setImageBitmap(bufferedImage);
            } catch (RuntimeException e) {
                // Any runtime failure while decoding shows a short toast and falls back to the
                // blank artwork.
                Toast.makeText(context, context.getResources().getString(R.string.error_decode_artwork), Toast.LENGTH_SHORT).show();
                this.artwork.setImageResource(R.drawable.ic_blank_artwork);
            }

            // in case there is no artwork to be displayed, show at least something on that special occurrence
        } else {
            this.artwork.setImageResource(R.drawable.ic_blank_artwork);
        }

        // apply the specified displayed text
        switch (SettingsActivity.getDisplayType()) {
            case "fn":
                displayText.setText(mp3.getFileName());
                break;

            case "ta":
                // "ta" puts the title first and "at" the performer first, e.g. "Song - Band"
                // against "Band - Song".
                displayText.setText(String.format("%s - %s", mp3.getTitle(), mp3.getLeadPerformer()));
                break;

            case "at":
                displayText.setText(String.format("%s - %s", mp3.getLeadPerformer(), mp3.getTitle()));
                break;

            case "ga":
                break;
        }
    }

    @Override
    public void setChecked(boolean state) {
        isChecked = state;
        checkBox.setChecked(state);
        // Uses the same alpha levels as setMp3, so checking a row restores full opacity and
        // unchecking it dims it again.
        artwork.setAlpha(state ? 1.f : 0.2f);
        displayText.setAlpha(state ? 1.f : 0.4f);
    }

    @Override
    public boolean isChecked() {
        return isChecked;
    }

    @Override
    public void toggle() {
        setChecked(!isChecked);
    }
}
