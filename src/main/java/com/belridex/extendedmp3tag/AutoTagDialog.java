package com.belridex.extendedmp3tag;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.beaglebuddy.mp3.MP3;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs auto-tagging for the selected files, one background task per file. Unless the no-ads
 * purchase was made, each started file uses one reward point. When points run out, the user is
 * asked to watch a rewarded video. The dismiss reason decides the cleanup, and reward points are
 * saved on every dismiss.
 */
public class AutoTagDialog extends Dialog {
    private TextView textAutoTag;
    private ProgressBar progressBarAutoTag;
    private ProgressBar loadingSpinner;
    private Button buttonCancelAutoTag;
    /**
     * Counts finished tasks in the order they complete, not in index order. It is compared against
     * the progress bar maximum to detect the end of the run.
     */
    private AtomicInteger counter = new AtomicInteger(0);
    /**
     * -1 means the points are not loaded yet; getRewards replaces it with the stored value on
     * first use.
     */
    private AtomicInteger tempRewards = new AtomicInteger(-1);
    private LinkedList<AsyncAutoTag> asyncTasks = new LinkedList<>();
    private Context context;
    private LinkedList<Integer> selectedIndices;
    private AsyncRefreshListView asyncRefreshListView;
    /**
     * Fixed at construction while selectedIndices shrinks as tasks start. So listSize -
     * selectedIndices.size() is the number of files already started: with 10 selected and 6 left,
     * that gives 4.
     */
    private int listSize;
    private boolean cancelAdLoading = false;
    /** true while auto-tagging is in progress */
    private boolean running = false;

    private RewardedVideoAd mRewardedVideoAd;

    /**
     * Reason why dialog was dismissed
     */
    enum DismissReason {
        TooManySearches,
        Finish,
        VideoFailed,
        NoAdRewards,
        UserCancel
    }
    private DismissReason dismissReason;

    AutoTagDialog(final Context context, LinkedList<Integer> selectedIndices, AsyncRefreshListView asyncRefreshListView) {
        super(context);

        this.context = context;
        this.selectedIndices = selectedIndices;
        this.asyncRefreshListView = asyncRefreshListView;
        listSize = selectedIndices.size();
        dismissReason = DismissReason.Finish;

        // what to do when Dialog is closed
        this.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Every reason ends with saving the reward points and closing the list refresh
                // view.
                switch (dismissReason) {
                    case TooManySearches:
                        cancelAsyncTasks();
                        Toast.makeText(context, context.getResources().getString(R.string.error_too_many_searches), Toast.LENGTH_LONG).show();
                        break;
                    // Only set when no task was started, so there is nothing to cancel.
                    case NoAdRewards:
                        break;
                    case Finish:
                        // Do nothing, regular closing of the Dialog
                        break;
                    case UserCancel:
                        cancelAsyncTasks();
                        break;
                    case VideoFailed:
                        cancelAsyncTasks();
                        Toast.makeText(context, context.getResources().getString(R.string.video_ad_failed_to_load), Toast.LENGTH_LONG).show();
                        break;
                }
                saveRewards();
                asyncRefreshListView.dismiss();
            }
        });

        // Without an ad instance the reward branch in performAutoTag must stay unreachable; it
        // checks the same flag.
        if (!SettingsActivity.hasPurchasedNoAds) {
            mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(context);
            mRewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
                @Override
                public void onRewardedVideoAdLoaded() {
                    // A touch while the ad was loading sets cancelAdLoading, so the late ad is
                    // discarded instead of shown.
                    if (cancelAdLoading) {
                        mRewardedVideoAd.destroy(context);
                    } else {
                        mRewardedVideoAd.show();
                    }
                }

                @Override
                public void onRewardedVideoAdOpened() {
                    // Hidden rather than dismissed so the dismiss listener does not cancel tasks
                    // or end the run while the video plays.
                    AutoTagDialog.this.hide();
                    loadingSpinner.setVisibility(View.GONE);
                }

                @Override
                public void onRewardedVideoStarted() {

                }

                @Override
                public void onRewardedVideoAdClosed() {
                    progressBarAutoTag.setVisibility(View.VISIBLE);
                    textAutoTag.setVisibility(View.VISIBLE);
                    buttonCancelAutoTag.setVisibility(View.VISIBLE);
                }

                @Override
                public void onRewarded(RewardItem rewardItem) {
                    // Adds the earned points first, so the resumed performAutoTag sees a positive
                    // balance and continues with the remaining indices.
                    increaseRewards(rewardItem.getAmount());
                    AutoTagDialog.this.show();
                    performAutoTag();
                }

                @Override
                public void onRewardedVideoAdLeftApplication() {

                }

                @Override
                public void onRewardedVideoAdFailedToLoad(int errorCode) {
                    // A failed load ends the whole run; the dismiss listener cancels started tasks
                    // and shows a toast.
                    dismissReason = DismissReason.VideoFailed;
                    dismiss();
                }
            });
        }

        // The first show() triggers onCreate, which binds the views and starts tagging.
        this.show();
    }

    /**
     * Cancel currently running AsyncAutoTags
     */
    private void cancelAsyncTasks() {
        // stop every task that was started
        for (final AsyncAutoTag aat : asyncTasks) {
            aat.cancel(true);
        }
    }

    /**
     * Recursively starts auto-tagging for each selected index, asking the user to watch an ad when no reward points are left.
     */
    private void performAutoTag() {
        // if we dont have any reward points left
        if (getRewards().get() <= 0 && !SettingsActivity.hasPurchasedNoAds) {
            // hide the dialog
            Handler handler = new Handler();
            // Posted instead of called directly, so the hide runs after the current call stack,
            // such as the show() still in progress during onCreate.
            handler.postDelayed(new Runnable() {
                public void run() {
                    hide();
                }
            }, 0);

            // and then ask the user if he wants to watch an ad for getting tag searches
            new AskRewardsDialog(context, new AskRewardsDialogAction() {
                @Override
                public void onYes() {
                    // when user has agreed and clicked yes, load the ad and show the loading spinner
                    mRewardedVideoAd.loadAd("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", new AdRequest.Builder().build());
                    loadingSpinner.setVisibility(View.VISIBLE);
                    progressBarAutoTag.setVisibility(View.GONE);
                    textAutoTag.setVisibility(View.GONE);
                    buttonCancelAutoTag.setVisibility(View.GONE);
                    AutoTagDialog.this.show();
                }

                @Override
                public void onNo() {
                    // If files were already started, the dialog stays open for them. Otherwise
                    // there is nothing to wait for and it closes.
                    if (running) {
                        loadingSpinner.setVisibility(View.GONE);
                        progressBarAutoTag.setVisibility(View.VISIBLE);
                        textAutoTag.setVisibility(View.VISIBLE);
                        buttonCancelAutoTag.setVisibility(View.VISIBLE);
                        // The bar is shrunk to the files already started, so the run finishes when
                        // those are done. With 10 selected and 6 left, the max becomes 4.
                        progressBarAutoTag.setMax(listSize - selectedIndices.size());
                        // The started files may all be done by now: then nothing more ends the run.
                        if (finishIfAllDone(counter.get()))
                            return;

                        AutoTagDialog.this.show();
                    } else {
                        // if tagging has not started yet, then set dismiss reason to NoAdRewards
                        dismissReason = DismissReason.NoAdRewards;
                        dismiss();
                    }
                }
            }).show();
        } else {
            // Set before the first task starts, so onNo and touch handling know tagging is under
            // way.
            running = true;

            // take the next index out of the selection so it is only tagged once
            final int index = selectedIndices.remove(0);
            final MP3 mp3 = InitActivity.musicFiles.get(index);
            final AsyncAutoTag aat = new AsyncAutoTag(context, mp3, new AsyncAdapter() {
                @Override
                public void onPostExecute(IAsyncAutoTagResult result) {
                    int counterValue = counter.incrementAndGet();
                    progressBarAutoTag.setProgress(counterValue);

                    // set textAutoTag to filename
                    textAutoTag.setText(mp3.getFileName());

                    // if auto-renaming is enabled, rename the file and reload the MP3 object
                    if (SettingsActivity.getAutoRename()) {
                        File newFile = InitActivity.renameFile(mp3.getMp3File(), mp3, context);
                        if (newFile != null) {
                            try {
                                mp3.reload(newFile);
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (CorruptFileException e) {
                                e.showDialog(context);
                            }
                        }
                    }

                    // Refreshed after the optional rename and reload, so the row shows the updated
                    // file.
                    asyncRefreshListView.refresh(index);

                    // if result is AsyncAutoTagResult
                    if (result instanceof AsyncAutoTagResult) {
                        switch ((AsyncAutoTagResult) result) {
                            case TooManySearches:
                                dismissReason = DismissReason.TooManySearches;
                                dismiss();
                                return;
                            case InternalError:
                                Toast.makeText(context, context.getResources().getString(R.string.error_internal), Toast.LENGTH_LONG).show();
                                break;
                        }
                    } else {
                        // if result is something else than AsyncAutoTagResult (= Exception), we know that something is wrong with file
                        ((CorruptFileException) result).showDialog(context);
                    }

                    // A failed file counts too.
                    finishIfAllDone(counterValue);
                }
            });

            // run multiple instances of the AsyncTask right after each other
            aat.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            // keep log of started AsyncTasks
            asyncTasks.add(aat);

            // use up one reward point and continue with the remaining indices
            decreaseRewards();
            // Recursion depth grows with the number of files started in a row while points last.
            if (selectedIndices.size() > 0) {
                performAutoTag();
            }
        }
    }

    /**
     * Ends the run once the finished count has reached the maximum of the progress bar.
     * @return whether the run ended
     */
    private boolean finishIfAllDone(int finished) {
        if (finished < progressBarAutoTag.getMax())
            return false;
        dismissReason = DismissReason.Finish;
        running = false;
        dismiss();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // remove title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_autotag);

        textAutoTag         = findViewById(R.id.textAutoTag);
        buttonCancelAutoTag = findViewById(R.id.buttonCancelAutoTag);
        progressBarAutoTag  = findViewById(R.id.progressBarAutoTag);
        // The full selection size; it is only lowered if the run stops early.
        progressBarAutoTag.setMax(listSize);
        loadingSpinner      = findViewById(R.id.loadingSpinner);


        buttonCancelAutoTag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissReason = DismissReason.UserCancel;
                dismiss();
            }
        });

        // Started only after all views are bound, because the task callbacks and ad listener use
        // them.
        performAutoTag();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch ends a pending ad load and restores the progress view, sized to the files
        // already started. If no tagging is running, the touch closes the dialog.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (!cancelAdLoading) {
                cancelAdLoading = true;
                loadingSpinner.setVisibility(View.GONE);
                progressBarAutoTag.setVisibility(View.VISIBLE);
                textAutoTag.setVisibility(View.VISIBLE);
                buttonCancelAutoTag.setVisibility(View.VISIBLE);
                progressBarAutoTag.setMax(listSize - selectedIndices.size());
            }

            if (!running) {
                dismiss();
            }
        }

        // The event is not consumed.
        return false;
    }

    /**
     * Returns the rewards points.
     * If this is called for the first time, the points will be loaded from the settings
     * @return Reward points
     */
    private AtomicInteger getRewards() {
        // Loads from settings only while the value is still -1; later calls keep the in-memory
        // count.
        tempRewards.compareAndSet(-1, SettingsActivity.getRewards());
        return tempRewards;
    }

    /**
     * Saves the reward points via the settings to persist its value
     */
    private void saveRewards() {
        // The in-memory count is written back on every dismiss, whatever the reason.
        SettingsActivity.setRewards(tempRewards.get());
    }

    /**
     * Increases the rewards points
     */
    private void increaseRewards(int amount) {
        tempRewards.addAndGet(amount);
    }

    /**
     * Decreases the reward points
     */
    private void decreaseRewards() {
        tempRewards.decrementAndGet();
    }
}
