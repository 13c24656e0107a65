/*
 * Plays a video passed in the launching intent on a SurfaceView, with play/pause, seek, mute and
 * back-to-start controls, and lets the user pick one image as the new cover. On save, it hands the
 * video and cover URIs to a ChangeCoverTask, shows a progress dialog while the task runs, and
 * opens the finished file. The MediaPlayer is prepared asynchronously. Sizing, surface attachment
 * and enabling the controls wait in updateViews until both onPrepared and surfaceCreated have
 * fired, in either order. While the video plays and the user is not dragging, a Handler-posted
 * runnable refreshes the seek bar and time labels once per second.
 */
package com.meldatra.cut.cut.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.meldatra.cut.R;
import com.meldatra.cut.ad.SmartAd;
import com.meldatra.cut.cut.ui.widget.sticker.Sticker;
import com.meldatra.cut.main.ui.dialog.ProgressDialog;
import com.evtelin.engine.task.ChangeCoverTask;
import com.umeng.analytics.MobclickAgent;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.GlideEngine;

import java.io.File;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Locale;

public class ChangeCoverActivity extends AppCompatActivity implements
        SurfaceHolder.Callback, View.OnClickListener,
        MediaPlayer.OnPreparedListener, SeekBar.OnSeekBarChangeListener,
        MediaPlayer.OnCompletionListener,
        ChangeCoverTask.Listener {
    private static final String TAG = ChangeCoverActivity.class.getSimpleName();

    public static final int REQUEST_CODE_CHOOSE_IMAGE = 1;

    private Context mContext;
    private MediaPlayer mMediaPlayer;
    private FrameLayout mVideoContainer;
    private SurfaceView mSurfaceView;
    private ImageView mCoverImage;
    private ImageView mPlayOrPause;
    private SeekBar mSeekBar;
    private TextView mEndTime, mCurrentTime;

    private Uri mUri;
    private Uri mCoverUri;

    private boolean mDragging;
    private boolean mMediaPrepared = false;
    private boolean mSurfaceCreated = false;

    private SmartAd mSmartAd = SmartAd.getInstance();

    private ChangeCoverTask mChangeCoverTask = null;
    private ProgressDialog mProgressDialog;
    private Handler mHandler = new Handler();
    /**
     * Refreshes the progress UI and schedules itself again only while playing and not dragging.
     * Paths that change playback state (pause/resume, rewind, end of a drag) post it again to
     * restart the loop.
     */
    private final Runnable mShowProgress = new Runnable() {
        @Override
        public void run() {
            int pos = setProgress();
            if (!mDragging && mMediaPlayer.isPlaying()) {
                // Aligns the next tick to the next whole second of playback. For example, at pos
                // 2350 the delay is 650 ms, so the next run lands near 3000.
                mHandler.postDelayed(mShowProgress, 1000 - (pos % 1000));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_cover);
        final Intent intent = getIntent();
        if (intent != null) {
            // The video to edit arrives as a Uri under the "extra_data" key. initData passes it to
            // the player.
            mUri = intent.getParcelableExtra("extra_data");
        }
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        mContext = getApplicationContext();
        initData();
        initViews();
        mSmartAd.onCreate(this);
    }

    @Override
    protected void onDestroy() {
        mSmartAd.onDestroy();
        // Pending refreshes are dropped before the player is released, because the runnable calls
        // into mMediaPlayer.
        mHandler.removeCallbacks(mShowProgress);
        mMediaPlayer.release();
        // A running task is cancelled and no longer reports to this screen.
        ChangeCoverTask task = mChangeCoverTask;
        if (task != null) {
            task.setListener(null);
            task.canceleTask();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Any key event that is not an up action is consumed here without further handling.
        if (event.getAction() != KeyEvent.ACTION_UP) {
            return true;
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back first offers the ad popup. The activity goes back only when no popup is
                // shown, and the key counts as handled either way.
                if (!mSmartAd.showPopup()) {
                    super.onBackPressed();
                }
                return true;
            default:
                break;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.watermark, menu);
        return true;
    }

    @Override
    public void onTaskStart() {
        // The dialog is created and shown through runOnUiThread, so it is touched on the UI thread
        // whichever thread calls this listener.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressDialog = new ProgressDialog();
                mProgressDialog.setListener(new ProgressDialog.Listener() {
                    @Override
                    public void onCanceled() {
                        // Cancelling the dialog cancels the task that is currently stored, if any.
                        if (mChangeCoverTask != null) {
                            mChangeCoverTask.canceleTask();
                        }
                    }
                });
                mProgressDialog.show(getSupportFragmentManager(), "dialog");
            }
        });
    }

    @Override
    public void onTaskUpdate(final int progress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Relies on onTaskStart having already created mProgressDialog.
                mProgressDialog.updateProgress(progress);
            }
        });
    }

    @Override
    public void onTaskComplete(final int resultCode, final String outputFilename) {
        // Cleared right away so a later save can start a new task. Save ignores taps while this
        // field is non-null.
        mChangeCoverTask = null;
        final Uri uri = Uri.parse(outputFilename);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressDialog.dismiss();
                mProgressDialog = null;
                // A resultCode of 0 counts as success. The output is then opened in a video
                // viewer, and a media-scan broadcast registers the file. For any other code the
                // dialog is only dismissed.
                if (resultCode == 0) {
                    Intent openIntent = new Intent();
                    openIntent.setAction(Intent.ACTION_VIEW);
                    openIntent.setDataAndType(uri, "video/*");
                    startActivity(openIntent);
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(outputFilename))));
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_save:
                // Save does nothing until a cover has been picked, and nothing while a task is
                // still running. This prevents a second task from starting on repeated taps.
                if (mCoverUri == null) {
                    return true;
                }
                if (mChangeCoverTask != null) {
                    return true;
                }
                mChangeCoverTask = new ChangeCoverTask(mContext);
                mChangeCoverTask.setVideo(mUri);
                mChangeCoverTask.setCover(mCoverUri);
                mChangeCoverTask.setListener(this);
                mChangeCoverTask.runTask();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void initData() {
        // prepareAsync returns at once, and onPrepared follows later. If setup throws, the error
        // is only logged, and updateViews never runs because mMediaPrepared stays false.
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        try {
            mMediaPlayer.setDataSource(this, mUri);
            mMediaPlayer.prepareAsync();
        } catch (Exception ex) {
            Log.e(TAG, "setup media player failed.", ex);
        }
    }

    private void initViews() {
        mVideoContainer = findViewById(R.id.video_container);
        mSurfaceView = findViewById(R.id.surface_view);
        mSurfaceView.getHolder().addCallback(this);

        mCoverImage = findViewById(R.id.cover_image);

        mSeekBar = findViewById(R.id.seekbar);
        mSeekBar.setOnSeekBarChangeListener(this);
        // The seek bar uses a 0 to 1000 per-mille scale. setProgress and onProgressChanged convert
        // between this scale and milliseconds.
        mSeekBar.setMax(1000);

        mEndTime = findViewById(R.id.time);
        mCurrentTime = findViewById(R.id.time_current);
        mPlayOrPause = findViewById(R.id.play);
        mPlayOrPause.setOnClickListener(this);

        // One builder and formatter pair is reused by every stringForTime call.
        mFormatBuilder = new StringBuilder();
        mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());

        findViewById(R.id.add_image).setOnClickListener(this);
        findViewById(R.id.backtostart).setOnClickListener(this);
        findViewById(R.id.mute).setOnClickListener(this);
    }

    /**
     * @return current playback position in ms, or 0 while dragging
     */
    private int setProgress() {
        if (mDragging) {
            return 0;
        }

        int position = mMediaPlayer.getCurrentPosition();
        int duration = mMediaPlayer.getDuration();

        // The long math keeps 1000 * position from overflowing int on videos longer than about 35
        // minutes. For example, position 45000 with duration 180000 gives 250.
        long pos = 1000L * position / duration;
        mSeekBar.setProgress((int) pos);
        mEndTime.setText(stringForTime(duration));
        mCurrentTime.setText(stringForTime(position));

        // The picked cover is overlaid only while the position reads exactly 0.
        mCoverImage.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
        return position;
    }

    StringBuilder mFormatBuilder;
    Formatter mFormatter;

    /**
     * Formats milliseconds as H:MM:SS when there is at least one hour, otherwise as MM:SS. For
     * example, 3725000 becomes 1:02:05 and 65000 becomes 01:05.
     */
    private String stringForTime(int timeMs) {
        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        // The Formatter appends to mFormatBuilder, so the buffer is emptied before each format.
        mFormatBuilder.setLength(0);
        if (hours > 0) {
            return mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
        } else {
            return mFormatter.format("%02d:%02d", minutes, seconds).toString();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
        // Only user drags seek the player. Without this check, every programmatic setProgress call
        // would trigger a seekTo.
        if (!fromUser) return;
        // Maps the per-mille value back to milliseconds. For example, progress 250 on a 180000 ms
        // video seeks to 45000.
        long newposition = ((long) mMediaPlayer.getDuration() * progress);
        newposition = newposition / 1000L;
        mMediaPlayer.seekTo((int) newposition);
        mCurrentTime.setText(stringForTime((int) newposition));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Stops the periodic refresh so it does not move the thumb under the user's finger.
        // setProgress also returns early while mDragging is set.
        mDragging = true;
        mHandler.removeCallbacks(mShowProgress);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        mDragging = false;
        setProgress();
        updatePausePlay();
        // Restarts the refresh loop, which keeps going only if the player is playing.
        mHandler.post(mShowProgress);
    }

    private void updatePausePlay() {
        if (mMediaPlayer.isPlaying())
            mPlayOrPause.setImageResource(R.drawable.pause);
        else
            mPlayOrPause.setImageResource(R.drawable.play);
    }

    /**
     * Holds the current mute state. doMuteUnmute sets the volume and icon for the opposite state,
     * then flips the flag.
     */
    boolean mMute = false;
    private void doMuteUnmute() {
        if (mMute) {
            mMediaPlayer.setVolume(1, 1);
            ((ImageView)findViewById(R.id.mute)).setImageResource(R.drawable.btn_unmute);
        } else {
            mMediaPlayer.setVolume(0, 0);
            ((ImageView)findViewById(R.id.mute)).setImageResource(R.drawable.btn_mute);
        }
        mMute = !mMute;
    }

    private void backToStart() {
        // Rewinds without changing play or pause state. The posted refresh then updates the labels
        // and cover overlay.
        mMediaPlayer.seekTo(0);
        updatePausePlay();
        mHandler.post(mShowProgress);
    }

    private void doPauseResume() {
        if (mMediaPlayer.isPlaying())
            mMediaPlayer.pause();
        else
            mMediaPlayer.start();

        updatePausePlay();
        mHandler.post(mShowProgress);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The refresh loop stopped rescheduling once playback ended, so the UI is refreshed here
        // one last time.
        setProgress();
        updatePausePlay();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mMediaPrepared = true;
        updateViews();
    }

    private void updateViews() {
        // Whichever of onPrepared or surfaceCreated arrives second does the work.
        if (!mMediaPrepared || !mSurfaceCreated) {
            return;
        }

        int containerWidth = mVideoContainer.getWidth();
        int containerHeight = mVideoContainer.getHeight();
        int videoWidth = mMediaPlayer.getVideoWidth();
        int videoHeight = mMediaPlayer.getVideoHeight();

        ViewGroup.LayoutParams lp = mSurfaceView.getLayoutParams();
        // Fits the video inside the container while keeping its aspect ratio. For example, a
        // 1080x1920 container with 1920x1080 video gives 0.5625 < 1.78, so the surface becomes
        // 1080 wide and 1080*1080/1920 = 607 high.
        if (containerWidth / ((double) videoWidth) < containerHeight / ((double) videoHeight)) {
            // first try with container full width
            lp.width = containerWidth;
            lp.height = (int) ((double) videoHeight * containerWidth / videoWidth);
        } else {
            // first try with container full height
            lp.height = containerHeight;
            lp.width = (int) ((double) videoWidth * containerHeight / videoHeight);
        }

        mSurfaceView.setLayoutParams(lp);

        // The cover image gets the same size as the surface, so it lines up exactly over the video
        // frame.
        lp = mCoverImage.getLayoutParams();
        lp.width = mSurfaceView.getLayoutParams().width;
        lp.height = mSurfaceView.getLayoutParams().height;
        mCoverImage.setLayoutParams(lp);

        // Attaches the player to the surface, then seeks to the current position so the player
        // renders the frame there onto it.
        mMediaPlayer.setDisplay(mSurfaceView.getHolder());
        mMediaPlayer.seekTo(mMediaPlayer.getCurrentPosition());

        setProgress();
        updatePausePlay();

        // These controls are enabled here, once the player and surface are both ready.
        mPlayOrPause.setEnabled(true);
        mSeekBar.setEnabled(true);
        findViewById(R.id.add_image).setEnabled(true);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceCreated = true;
        updateViews();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Reset so that the next surfaceCreated runs the layout and reattaches the display again.
        mSurfaceCreated = false;
    }

    private HashMap<Sticker, Uri> mHashMap = new HashMap<Sticker, Uri>();

    @Override
    public void onClick(final View v) {
        if (v == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.play:
                doPauseResume();
                break;
            case R.id.backtostart:
                backToStart();
                break;
            case R.id.mute:
                doMuteUnmute();
                break;
            case R.id.add_image:
                pickImage();
                break;
        }
    }

    public void pickImage() {
        // Opens a single-selection image picker. The chosen image comes back in onActivityResult
        // under REQUEST_CODE_CHOOSE_IMAGE.
        Matisse.from(this)
                .choose(MimeType.ofImage())
                .showSingleMediaType(true)
                .showPreview(false)
                .maxSelectable(1)
                .imageEngine(new GlideEngine())
                .theme(R.style.MyMatisse)
                .forResult(REQUEST_CODE_CHOOSE_IMAGE);
    }

    @Override
    protected void onActivityResult(
            int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == ChangeCoverActivity.REQUEST_CODE_CHOOSE_IMAGE && resultCode == RESULT_OK) {
            // maxSelectable(1) means the first entry is the only one picked.
            final Uri uri = Matisse.obtainResult(data).get(0);
            if (uri != null) {
                addImage(uri);
            }
        }
    }

    /**
     * Stores the cover for save and previews it, replacing any earlier choice. It then pauses and
     * rewinds so that setProgress sees position 0 and shows the cover overlay.
     */
    private void addImage(Uri uri) {
        mCoverUri = uri;
        mCoverImage.setImageURI(uri);

        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
        if (mMediaPlayer.getCurrentPosition() != 0) {
            mMediaPlayer.seekTo(0);
        }
        updatePausePlay();
        setProgress();
    }

}
