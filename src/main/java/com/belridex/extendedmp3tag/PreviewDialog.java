/*
 * Plays an audio source in a dialog with a title and a seek bar showing progress in percent.
 * runPreview prepares the player synchronously and shows the dialog. onStart then starts playback
 * and a polling loop that moves the seek bar every half second while audio plays. Dragging the bar
 * pauses, seeks and resumes, and cancelling the dialog stops and releases the player. The host
 * calls onPause and onResume to pause and continue playback.
 */
package com.belridex.extendedmp3tag;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;

public class PreviewDialog extends Dialog {
    private Handler handler = new Handler();
    private MediaPlayer mediaPlayer;
    private TextView titleText;
    private SeekBar seekBarMedia;
    private long timeMilli;
    private String title = "";
    /**
     * Number of posted update runnables not yet run, kept at one at most.
     */
    private int pendingUpdates = 0;

    PreviewDialog(Context context) {
        super(context);
    }

    /**
     * Returns false without showing anything when source is null or the player cannot be prepared.
     * A null title becomes a fixed default.
     */
    boolean runPreview(String title, String source) {
        if(source == null)
            return false;

        if(title == null)
            title = "Audio Preview";

        this.title = title;

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            mediaPlayer.setDataSource(source);
            mediaPlayer.prepare();
            // Duration in milliseconds, read once and used for conversions in both directions.
            timeMilli = mediaPlayer.getDuration();
        } catch (IOException e) {
            e.printStackTrace();
            mediaPlayer.release();
            mediaPlayer = null;
            return false;
        }

        show();

        return true;
    }

    void onPause() {
        if(mediaPlayer == null)
            return;

        mediaPlayer.pause();
    }

    void onResume() {
        if(mediaPlayer == null)
            return;

        mediaPlayer.start();
        update();
    }

    private void update() {
        if(mediaPlayer == null)
            return;

        // Once playback pauses or ends, no new update is posted, so the loop stops until onResume,
        // onStart or a finished drag calls update again.
        if(mediaPlayer.isPlaying() && seekBarMedia != null) {
            // Percent played. For example, 30000 ms of 120000 ms gives 25.
            seekBarMedia.setProgress((int) (((float) mediaPlayer.getCurrentPosition() / timeMilli) * 100));
            // only one pending update loop at a time
            if (pendingUpdates < 1) {
                pendingUpdates++;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pendingUpdates--;
                        update();
                    }
                }, 500);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_media);

        titleText = findViewById(R.id.titleText);
        titleText.setText(title);

        seekBarMedia = findViewById(R.id.seekBarMedia);
        seekBarMedia.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser) {
                    // Maps a percentage back to milliseconds. For example, 50 of 120000 ms seeks
                    // to 60000. timeMilli is a long, so the product is computed as a long.
                    mediaPlayer.seekTo((int) (progress * timeMilli / 100));
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mediaPlayer.pause();
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mediaPlayer.start();
                update();
            }
        });

        // After cancel, mediaPlayer is null, which makes onPause, onResume and update return
        // early.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // onStart runs on each show, and the null check skips playback once the player has been
        // released.
        if(mediaPlayer != null)
            mediaPlayer.start();

        update();
    }
}
