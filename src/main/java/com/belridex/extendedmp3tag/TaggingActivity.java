/*
 * Shows the ID3 tags of the MP3 held in InitActivity.selectedMP3 in editable fields and an artwork
 * pager, and writes them back on save. The user can fill the fields from an iTunes search, and can
 * add or remove images. onCreate binds the views, copies the tags in through setTags(), loads the
 * embedded pictures into the CustomPagerAdapter, and wires the search, save and clear-lyrics
 * buttons. Results arrive in onActivityResult: an iTunes album or track pick overwrites only the
 * fields enabled in SettingsActivity, and a picked image file is downsampled and added to the
 * pager. Pager changes update the size and index labels and tint the status bar from the top of
 * the current image.
 */
package com.belridex.extendedmp3tag;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.beaglebuddy.id3.enums.Genre;
import com.beaglebuddy.mp3.MP3;
import com.belridex.extendedmp3tag.util.HelperFunctions;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class TaggingActivity extends AppCompatActivity
{
    EditText titleTextBox;
    EditText artistTextBox;
    EditText albumArtistTextBox;
    EditText albumTextBox;
    EditText yearTextBox;
    AutoCompleteTextView genreTextBox;
    EditText titleNoTextBox;
    EditText titleNoOfTextBox;
    EditText discNoTextBox;
    EditText lyricsTextBox;

    ImageView imageView;
    TextView sizeTextView;
    TextView numberTextView;
    WrapContentViewPager viewPager;
    CustomPagerAdapter pagerAdapter;

    Button clearLyrics;

    Toolbar toolbar;
    HorizontalScrollView horizontalScrollView;
    TextView toolbarText;
    /**
     * Search key handed to the iTunes search; setTags() builds it from the title and artist, or
     * from the file name.
     */
    private String toolbarTextString = "";

    /**
     * Request codes that let onActivityResult tell an iTunes pick from an image-file pick.
     */
    private static final int SELECT_FROM_ITUNES = 12;
    private static final int GET_IMAGE_FROM_FILE = 13;

    /**
     * Set when the iTunes search is launched, and cleared when that request's result comes back.
     */
    private boolean newIntent = false;

    /**
     * The file being edited, taken from InitActivity.selectedMP3; setTags() reads it and
     * saveID3Tags() passes it on for writing.
     */
    private MP3 mp3;

    /**
     * Screen width in pixels, passed to the adapter and also used as the target size when
     * downsampling picked images.
     */
    private int widthPixels;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_bar_tagging);

        // With no selected file there is nothing to edit, so the activity closes before any view
        // is bound; this check must stay ahead of the mp3 assignment below.
        if (InitActivity.selectedMP3 == null) {
            Toast.makeText(TaggingActivity.this, R.string.error_internal, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        widthPixels = displayMetrics.widthPixels;

        titleTextBox = findViewById(R.id.titleTextBox);
        artistTextBox = findViewById(R.id.artistTextBox);
        albumArtistTextBox = findViewById(R.id.albumArtistTextBox);
        albumTextBox = findViewById(R.id.albumTextBox);
        yearTextBox = findViewById(R.id.yearTextBox);
        genreTextBox = findViewById(R.id.genreTextBox);
        titleNoTextBox = findViewById(R.id.titleNoTextBox);
        titleNoOfTextBox = findViewById(R.id.titleNoOfTextBox);
        discNoTextBox = findViewById(R.id.discNoTextBox);
        lyricsTextBox = findViewById(R.id.lyricsTextBox);
        clearLyrics = findViewById(R.id.clearLyrics);

        imageView = findViewById(R.id.imageView);
        sizeTextView = findViewById(R.id.artworkSizeText);
        numberTextView = findViewById(R.id.artworkNumberText);
        viewPager = findViewById(R.id.viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // pagerAdapter is assigned later in onCreate, so a page event before then falls
                // back to a blank size label, "(n/n)" (position 0 gives "(1/1)") and the default
                // colours.
                if (pagerAdapter == null) {
                    sizeTextView.setText("");
                    numberTextView.setText(String.format(Locale.getDefault(), "(%d/%d)", position + 1, position + 1));
                    resetStatusBarColor();
                } else {
                    // Shows the current page's size and index; for example, the third of five
                    // pages shows "(3/5)".
                    sizeTextView.setText(pagerAdapter.getSize(position));
                    numberTextView.setText(String.format(Locale.getDefault(), "(%d/%d)", position + 1, pagerAdapter.getCount()));
                    setStatusBarColor(pagerAdapter.getBitmaps().get(position));
                }
            }
        });

        toolbar = findViewById(R.id.toolbar);
        horizontalScrollView = findViewById(R.id.horizontalScrollView);
        toolbarText = findViewById(R.id.toolbarText);
        setSupportActionBar(toolbar);
        // The up arrow and the toolbar context menu are set up only when an action bar exists;
        // long-pressing the toolbar opens the artwork menu handled in onContextItemSelected.
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            registerForContextMenu(toolbar);
        }

        mp3 = InitActivity.selectedMP3;

        // Fills the fields and toolbarTextString before the search button can read the key.
        setTags();
        // The adapter callbacks keep pager visibility, the labels and the status-bar tint in step
        // with the current set of pages; count is the number of pages after the change.
        pagerAdapter = new CustomPagerAdapter(this, widthPixels, new CustomPagerAdapterActions() {
            @Override
            public void onAddPage(int position, int count) {
                viewPager.setVisibility(View.VISIBLE);
                viewPager.setCurrentItem(position, true);

                sizeTextView.setText(pagerAdapter.getSize(position));
                numberTextView.setText(String.format(Locale.getDefault(), "(%d/%d)", position + 1, count));
                setStatusBarColor(pagerAdapter.getBitmaps().get(position));
            }

            @Override
            public void onRemovePage(int position, int count) {
                // With no pages left, the pager is hidden and the labels and colours are reset;
                // otherwise position is the page to show.
                if (count == 0) {
                    viewPager.setVisibility(View.GONE);
                    sizeTextView.setText("");
                    numberTextView.setText("");
                    resetStatusBarColor();
                } else {
                    viewPager.setVisibility(View.VISIBLE);
                    viewPager.setCurrentItem(position, true);

                    sizeTextView.setText(pagerAdapter.getSize(position));
                    numberTextView.setText(String.format(Locale.getDefault(), "(%d/%d)", position + 1, count));
                    setStatusBarColor(pagerAdapter.getBitmaps().get(position));
                }
            }
        });
        viewPager.setAdapter(pagerAdapter);
        // A CorruptFileException while reading the embedded pictures is ignored, which leaves the
        // pager without artwork while the text fields stay filled.
        try {
            pagerAdapter.addPictures(mp3.getPictures());
        } catch (CorruptFileException ignored) {}

        // Suggests ID3 genre names while the user types; free text is still accepted.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_dropdown_item_1line,
                Genre.toList());
        genreTextBox.setAdapter(adapter);

        FloatingActionButton fabSearch = findViewById(R.id.buttonSearch);
        fabSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The search needs a network connection; without one, only a toast is shown and
                // nothing is launched.
                if (!isOnline()) {
                    Toast.makeText(TaggingActivity.this, getString(R.string.inf_active_inet), Toast.LENGTH_LONG).show();
                    return;
                }

                newIntent = true;
                Intent intent = new Intent(TaggingActivity.this, iTunesSearchActivity.class);
                intent.putExtra("search_key", toolbarTextString);
                startActivityForResult(intent, SELECT_FROM_ITUNES);
            }
        });

        FloatingActionButton fabSave = findViewById(R.id.buttonSave);
        fabSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // RESULT_OK is sent even when saving fails; the caller learns of the failure only
                // from "refresh" being false.
                boolean refresh = saveID3Tags();

                Intent intent = new Intent();
                intent.putExtra("refresh", refresh);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });

        clearLyrics.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lyricsTextBox.setText("");
            }
        });
    }

    /**
     * Copies the MP3's tags into the form, shows nulls as empty text, and builds
     * toolbarTextString.
     */
    private void setTags()
    {
        String title = mp3.getTitle();
        titleTextBox.setText(title != null ? title : "");
        String artist = mp3.getLeadPerformer();
        artistTextBox.setText(artist != null ? artist : "");

        // For example, title "Song" and artist "Band" give "Song - Band"; with neither tag, the
        // last four characters of the file name are cut, so "track.mp3" gives "track".
        if(title == null && artist == null) {
            String name = mp3.getFileName();
            toolbarTextString = name.substring(0, name.length()-4);
        }
        else {
            if (title == null)
                toolbarTextString = artist;
            else if (artist == null)
                toolbarTextString = title;
            else
                toolbarTextString = String.format("%s - %s", title, artist);
        }
        if(toolbarText != null)
            toolbarText.setText(toolbarTextString);

        String albumArtist = mp3.getBand();
        albumArtistTextBox.setText(albumArtist != null ? albumArtist : "");

        String album = mp3.getAlbum();
        albumTextBox.setText(album != null ? album : "");

        int year = mp3.getYear();
        // A year of 0 counts as unset and shows as empty.
        yearTextBox.setText(year != 0 ? year + "" : "");

        String genre = mp3.getMusicType();
        // Genres of two characters or fewer are skipped; plain names are shown as stored.
        if(genre != null && genre.length() > 2) {
            try {
                if (!genre.contains("(") && !genre.contains(")")) {
                    genreTextBox.setText(genre);
                } else {
                    // Strips every non-digit, so "(17)Rock" also reduces to "17".
                    String number = genre.replaceAll("\\D+", "");
                    // A numeric genre reference such as "(17)" shows the name of that ID3 genre.
                    genreTextBox.setText(Genre.valueOf(Byte.parseByte(number)).getName());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        String track = mp3.getTrack();
        if(track != null) {
            // A track value of "3/12" fills number 3 and count 12; without a slash, only the
            // number field is set.
            if (track.contains("/")) {
                String number = track.substring(0, track.indexOf("/"));
                titleNoTextBox.setText(number);
                String count = track.substring(track.indexOf("/") + 1);
                titleNoOfTextBox.setText(count);
            } else {
                titleNoTextBox.setText(track);
            }
        }

        int disc = mp3.getDisc();
        // Disc numbers of 0 or below show as empty.
        discNoTextBox.setText(disc > 0 ? disc + "" : "");

        String lyrics = mp3.getLyrics();
        lyricsTextBox.setText(lyrics != null ? lyrics : "");
    }

    /**
     * Tints the status bar and the pager background with the average colour of the image's top 10
     * rows, darkened if bright and lightened if not; setStatusBarColor needs API 21, so older
     * devices keep their colours.
     */
    private void setStatusBarColor(Bitmap bitmap)
    {
        if(bitmap == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The strip is full width and 10 pixels tall, which matches the width * 10 pixel count
            // used as the divisor below.
            Bitmap topRect = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), 10);

            // Get average color at the top
            long red = 0;
            long green = 0;
            long blue = 0;
            // Sums each channel over every pixel of the strip in longs before averaging.
            for(int i = 0; i < topRect.getHeight(); i++){
                for(int j = 0; j < topRect.getWidth(); j++){
                    int color = topRect.getPixel(j, i);
                    red += Color.red(color);
                    green+=Color.green(color);
                    blue+=Color.blue(color);
                }
            }
            // Packs the three averages into an opaque ARGB int; for example, averages of red 200,
            // green 100 and blue 50 give 0xFFC86432.
            int color=(int) (0xff000000 |((red/(topRect.getWidth() * 10)&0xFF)<<16)|((green/(topRect.getWidth() * 10)&0xFF)<<8)|((blue/(topRect.getWidth() * 10)&0xFF)));

            // Bright averages are scaled by 0.8 and others by 1.2; for example, 200,100,50 has a
            // brightness of about 129, below 180, so it becomes 240,120,60.
            color = manipulateColor(color, isBrightColor(color) ? 0.8F : 1.2F);


            getWindow().setStatusBarColor(color);
            viewPager.setBackgroundColor(color);
        }
    }
    /**
     * Restores the theme's colorPrimaryDark on the status bar and a white pager background; it is
     * called when no artwork is shown.
     */
    private void resetStatusBarColor()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int color = ResourcesCompat.getColor(getResources(), R.color.colorPrimaryDark, null);

            getWindow().setStatusBarColor(color);
            viewPager.setBackgroundColor(Color.WHITE);
        }
    }
    /**
     * Scales each RGB channel by factor, rounds it, caps it at 255 and keeps alpha; for example,
     * 230 * 1.2 = 276 is capped to 255.
     */
    private int manipulateColor(int color, float factor)
    {
        int a = Color.alpha(color);
        int r = Math.round(Color.red(color) * factor);
        int g = Math.round(Color.green(color) * factor);
        int b = Math.round(Color.blue(color) * factor);
        return Color.argb(a,
                Math.min(r,255),
                Math.min(g,255),
                Math.min(b,255));
    }
    /**
     * Takes the square root of the weighted squared channels and truncates it; 180 or more counts
     * as bright, so white scores 255 and pure blue about 66.
     */
    private boolean isBrightColor(int color)
    {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        // perceived brightness of color
        return (int) Math.sqrt(0.241*(r*r) + 0.691*(g*g) + 0.068*(b*b)) >= 180;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A cancelled iTunes search changes nothing but still clears newIntent.
        if (requestCode == SELECT_FROM_ITUNES) {
            if (resultCode == Activity.RESULT_OK) {
                if(data == null)
                    return;

                iTunesAlbum album = (iTunesAlbum) data.getSerializableExtra("album");
                // -1 marks a missing trackNr, so a result with an album but no index falls through
                // to the track extra.
                int no = data.getIntExtra("trackNr", -1);
                iTunesTrack track = (iTunesTrack) data.getSerializableExtra("track");
                // An album with a track number takes precedence over a single track.
                if (album != null && no >= 0) {
                    setTags(album, no);
                } else if (track != null) {
                    setTags(track);
                } else {
                    Toast.makeText(this, getString(R.string.error_gen), Toast.LENGTH_SHORT).show();
                }
            }
            newIntent = false;
        }
        else if (requestCode == GET_IMAGE_FROM_FILE) {
            // The picked URI is turned into a file path; when FilePath returns null, the pick is
            // ignored without a message.
            if (data != null && data.getData() != null) {
                String path = FilePath.getPath(getApplicationContext(), data.getData());
                if(path != null) {
                    File file = new File(path);
                    if (file.exists()) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // The first decode reads only the dimensions; calculateInSampleSize then
                        // chooses a downsampling factor for a widthPixels square, and the second
                        // decode loads the reduced bitmap.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                        options.inSampleSize = HelperFunctions.calculateInSampleSize(options, widthPixels, widthPixels);
                        options.inJustDecodeBounds = false;
                        Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                        pagerAdapter.addBitmap(bm);
                    } else {
                        Toast.makeText(TaggingActivity.this, String.format("%s %s", getString(R.string.error_file_not_exists), file.getName()), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Resolves the track's album and reuses the album path with the track's number; any exception,
     * including one from resolveAlbum, shows a generic error.
     */
    private void setTags(iTunesTrack track)
    {
        try {
            iTunesAlbum album = track.resolveAlbum();
            setTags(album, track.getTrackNumber());
        } catch (Exception ex) {
            Toast.makeText(this, getString(R.string.error_gen), Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * no is 1-based, hence no - 1. Artwork and each field change only when enabled in
     * SettingsActivity, so the other fields keep their current text. An exception midway keeps the
     * changes made so far and shows a generic error.
     */
    private void setTags(iTunesAlbum album, int no)
    {
        try {
            iTunesTrack track = album.getTrack(no - 1);

            if(SettingsActivity.testRetrieveTag(RetrieveTag.ARTWORK)) {
                Bitmap bitmap = album.getArtwork(SettingsActivity.getArtworkSize());
                pagerAdapter.addBitmap(bitmap, SettingsActivity.getDeleteOldTags());
            }
            if(SettingsActivity.testRetrieveTag(RetrieveTag.TITLE)) {
                titleTextBox.setText(track.getTrackName());
            }
            if(SettingsActivity.testRetrieveTag(RetrieveTag.ARTIST)) {
                artistTextBox.setText(track.artistName);
            }
            if(SettingsActivity.testRetrieveTag(RetrieveTag.ALBUM_ARTIST)) {
                albumArtistTextBox.setText(album.artistName);
            }
            if(SettingsActivity.testRetrieveTag(RetrieveTag.ALBUM)) {
                albumTextBox.setText(album.getCollectionName());
            }
            if(SettingsActivity.testRetrieveTag(RetrieveTag.YEAR)) {
                yearTextBox.setText(String.format("%s", album.getYear()));
            }
            if(SettingsActivity.testRetrieveTag(RetrieveTag.GENRE)) {
                genreTextBox.setText(track.primaryGenreName);
            }
            if(SettingsActivity.testRetrieveTag(RetrieveTag.TRACK_TOTAL_COUNT)) {
                titleNoOfTextBox.setText(String.format("%d", album.getTrackCount()));
            }
            if(SettingsActivity.testRetrieveTag(RetrieveTag.TRACK_NUMBER)) {
                titleNoTextBox.setText(String.format("%d", track.getTrackNumber()));
            }
            if(SettingsActivity.testRetrieveTag(RetrieveTag.DISC_NUMBER)) {
                discNoTextBox.setText(String.format("%d", track.discNumber));
            }
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.error_gen), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns true only when iTunesEntryTagging.saveID3Tags completes. An IOException shows a
     * toast and a CorruptFileException shows its own dialog, and both return false.
     */
    private boolean saveID3Tags()
    {
        try {
            iTunesEntryTagging.saveID3Tags(this, mp3, titleTextBox.getText().toString(),
                    artistTextBox.getText().toString(), albumArtistTextBox.getText().toString(),
                    albumTextBox.getText().toString(), yearTextBox.getText().toString(), genreTextBox.getText().toString(),
                    titleNoTextBox.getText().toString(), titleNoOfTextBox.getText().toString(),
                    discNoTextBox.getText().toString(),
                    lyricsTextBox.getText().toString(),
                    pagerAdapter.getBitmaps()
            );
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.error_gen), Toast.LENGTH_SHORT).show();
        } catch (CorruptFileException e) {
            e.showDialog(this);
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            // The up arrow behaves like Back, so the activity closes without saving.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The same artwork menu serves both the toolbar and the singleImage view.
        if (v.getId() == R.id.singleImage || v.getId() == R.id.toolbar) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.artwork_contextmenu, menu);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            // Opens the system picker for any image type; the choice comes back to
            // onActivityResult as GET_IMAGE_FROM_FILE.
            case R.id.cm_from_file:
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, GET_IMAGE_FROM_FILE);
                break;
            case R.id.cm_remove:
                // Removes the artwork page currently shown in the pager.
                pagerAdapter.remove(viewPager.getCurrentItem());
                break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Returns true only when an active network reports itself connected; a null
     * ConnectivityManager or no active network gives false.
     */
    public boolean isOnline()
    {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = null;
        if (cm != null) {
            netInfo = cm.getActiveNetworkInfo();
        }
        return netInfo != null && netInfo.isConnected();
    }
}
