/*
 * Previews a video from a Uri extra on a SurfaceView, lets the user choose a start and end range
 * with a custom seek bar or fixed-length presets, and on save runs a VideoCutTask over that range
 * behind a progress dialog, then opens the output and has the media scanner index it. onCreate
 * starts asynchronous player preparation and binds the views. updateViews does its layout only
 * after both onPrepared and surfaceCreated have fired, in either order. mStart and mEnd are shared
 * by seeking, the progress loop and the cut task. A self-reposting handler runnable refreshes the
 * bar and time labels while playback runs.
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
import androidx.appcompat.widget.Toolbar;

import com.meldatra.cut.R;
import com.meldatra.cut.ad.SmartAd;
import com.meldatra.cut.cut.ui.widget.seekbar.MySeekBar;
import com.meldatra.cut.cut.ui.widget.seekbar.RangerBar;
import com.meldatra.cut.main.ui.dialog.ProgressDialog;
import com.evtelin.engine.task.VideoCutTask;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.Locale;

/**
 * The activity is its own listener for the surface, player, seek bar, range bar and cut task, so
 * every callback works on the same fields.
 */
public class VideoCutActivity extends AppCompatActivity implements SurfaceHolder.Callback,
    View.OnClickListener, MediaPlayer.OnPreparedListener, SeekBar.OnSeekBarChangeListener,
    MediaPlayer.OnCompletionListener, VideoCutTask.Listener, RangerBar.Listener {
  
  private static final String TAG = VideoCutActivity.class.getSimpleName();
  
  /**
   * Stays null if the activity was started without an intent.
   */
  private Uri mUri;
  
  /**
   * Each callback sets its own flag and then calls updateViews, so whichever of the two arrives
   * second does the layout.
   */
  private boolean mMediaPrepared = false;
  private boolean mSurfaceCreated = false;
  
  private MediaPlayer mMediaPlayer;
  private MySeekBar mMySeekBar;
  private SurfaceView mSurfaceView;
  private FrameLayout mVideoContainer;
  private TextView mCurrentTime;
  private TextView mEndTime;
  private TextView mRange;
  
  /**
   * Selected range in milliseconds of playback position: onPrepared sets it to 0..duration and
   * onRangerChanged replaces it. It clamps seeking and bounds the cut.
   */
  private int mStart;
  private int mEnd;
  
  private ImageView mPlayOrPause;
  
  private SmartAd mSmartAd = SmartAd.getInstance();
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    setContentView(R.layout.activity_video_cut);
    
    Intent intent = getIntent();
    if (intent != null) {
      mUri = intent.getParcelableExtra("extra_data");
    }
    
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    // The action bar exists here because the toolbar was installed on the line above.
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setDisplayShowHomeEnabled(true);
    
    // The cut task is given the application context rather than this activity.
    mContext = this.getApplicationContext();
    // Preparation starts before the views are bound, and the surface must exist before the player
    // is laid out.
    initData();
    initViews();
    mSmartAd.onCreate(this);
  }
  
  @Override
  protected void onDestroy() {
    mSmartAd.onDestroy();
    // Removes the self-reposting progress runnable before the player it polls is released.
    mHandler.removeCallbacks(mShowProgress);
    mMediaPlayer.release();
    // A running cut is cancelled and no longer reports to this screen.
    VideoCutTask task = mVideoCutTask;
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
    int action = event.getAction();
    // Non-up key events are consumed here.
    if (action != KeyEvent.ACTION_UP) {
      return true;
    }
    
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      // Back first offers the ad popup, and leaves the screen only when no popup is shown.
      if (!mSmartAd.showPopup()) {
        super.onBackPressed();
      }
      return true;
    }
    
    return super.onKeyUp(keyCode, event);
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.watermark, menu);
    return true;
  }
  
  @Override
  public void onTaskStart() {
    // All dialog work is posted to the UI thread, whichever thread reports the task's progress.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        mProgressDialog = new ProgressDialog();
        mProgressDialog.setListener(new ProgressDialog.Listener() {
          @Override
          public void onCanceled() {
            // The null check covers completion having already cleared the task.
            if (mVideoCutTask != null) {
              mVideoCutTask.canceleTask();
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
        // Relies on the runnable posted by onTaskStart having run first and created the dialog.
        mProgressDialog.updateProgress(progress);
      }
    });
  }
  
  @Override
  public void onTaskComplete(final int resultCode, final String outputPath) {
    // Cleared at once so that a new save is accepted; the dialog teardown still waits for the UI
    // thread.
    mVideoCutTask = null;
    // The viewer gets the path parsed as a Uri, while the scan broadcast builds a file Uri from
    // the same path.
    final Uri uri = Uri.parse(outputPath);
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        mProgressDialog.dismiss();
        mProgressDialog = null;
        // Only result code 0 opens and indexes the output; any other code just closes the dialog.
        if (resultCode == 0) {
          // open the cut video in a player and let the media scanner index it
          Intent intent = new Intent();
          intent.setAction(Intent.ACTION_VIEW);
          intent.setDataAndType(uri, "video/*");
          startActivity(intent);
          sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
              Uri.fromFile(new File(outputPath))));
        }
      }
    });
  }
  
  private Context mContext;
  /**
   * Non-null only while a cut runs; it blocks a second save and is what onDestroy cancels.
   */
  private VideoCutTask mVideoCutTask;
  private ProgressDialog mProgressDialog;
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        return true;
      
      case R.id.action_save:
        // A save while a cut is still running, or before the video is prepared, is ignored.
        if (mVideoCutTask != null || !mMediaPrepared) {
          return true;
        }
        
        // The range is passed as ints, so range changes made later do not affect this cut.
        mVideoCutTask = new VideoCutTask(mContext, mStart, mEnd);
        mVideoCutTask.setVideo(mUri);
        mVideoCutTask.setListener(this);
        
        mVideoCutTask.runTask();
        return true;
      
      default:
        return super.onOptionsItemSelected(item);
    }
  }
  
  private void initData() {
    mMediaPlayer = new MediaPlayer();
    mMediaPlayer.setOnPreparedListener(this);
    mMediaPlayer.setOnCompletionListener(this);
    try {
      // A failure is only logged and leaves mMediaPrepared false, so save and layout stay
      // disabled.
      mMediaPlayer.setDataSource(this, mUri);
      mMediaPlayer.prepareAsync();
    } catch (Exception e) {
      Log.e(TAG, "setup media player failed.", e);
    }
  }
  
  private void initViews() {
    mVideoContainer = findViewById(R.id.video_container);
    mSurfaceView = findViewById(R.id.surface_view);
    mSurfaceView.getHolder().addCallback(this);
    
    mMySeekBar = findViewById(R.id.my_seek_bar);
    mMySeekBar.setOnSeekBarChangeListener(this);
    
    mEndTime = findViewById(R.id.time);
    mCurrentTime = findViewById(R.id.time_current);
    mRange = findViewById(R.id.range);
    
    mPlayOrPause = findViewById(R.id.play);
    mPlayOrPause.setOnClickListener(this);
    
    // stringForTime reuses this one builder and formatter, clearing the builder on each call.
    mFormatBuilder = new StringBuilder();
    mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
    
    /** 初始化快截工（a, b, c, d) */
    findViewById(R.id.options_a).setOnClickListener(this);
    findViewById(R.id.options_b).setOnClickListener(this);
    findViewById(R.id.options_c).setOnClickListener(this);
    findViewById(R.id.options_d).setOnClickListener(this);
    
    findViewById(R.id.backtostart).setOnClickListener(this);
    findViewById(R.id.mute).setOnClickListener(this);
  }
  
  StringBuilder mFormatBuilder;
  Formatter mFormatter;
  
  private boolean mDragging;
  
  private Handler mHandler = new Handler();
  /**
   * Refreshes the bar and labels, then reposts itself to land near the next whole second: at
   * position 3400 ms the delay is 1000 - 400 = 600 ms. It stops reposting while the user drags or
   * the player is paused, so callers post it again after any change.
   */
  private final Runnable mShowProgress = new Runnable() {
    @Override
    public void run() {
      int pos = setProgress();
      if (!mDragging && mMediaPlayer.isPlaying()) {
        mHandler.postDelayed(mShowProgress, 1000 - (pos % 1000));
      }
    }
  };
  
  private int setProgress() {
    // While the user drags, the bar is left alone and 0 is returned.
    if (mDragging) {
      return 0;
    }
    int position = mMediaPlayer.getCurrentPosition();
    int duration = mMediaPlayer.getDuration();
    // Playback past the range end jumps back to its start, so the selected range repeats during
    // preview.
    if (position > mEnd) {
      position = mStart;
      mMediaPlayer.seekTo(position);
    }
    // Progress uses a 0..1000 scale, so 30000 ms of 120000 ms gives 250. The long arithmetic keeps
    // 1000 * position from overflowing int on long videos.
    long pos = 1000L * position / duration;
    mMySeekBar.setProgress((int) pos);
    
    mEndTime.setText(stringForTime(duration));
    mCurrentTime.setText(stringForTime(position));
    
    return position;
  }
  
  private String stringForTime(int timeMs) {
    // 3725000 ms gives 3725 s, hours 1, minutes 2, seconds 5, shown as 1:02:05; under an hour the
    // form is mm:ss, such as 02:05.
    int totalSeconds = timeMs / 1000;
    
    int seconds = totalSeconds % 60;
    int minutes = (totalSeconds / 60) % 60;
    int hours = totalSeconds / 3600;
    
    // Without this reset the formatter would append to the previous result.
    mFormatBuilder.setLength(0);
    if (hours > 0) {
      return mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
    } else {
      return mFormatter.format("%02d:%02d", minutes, seconds).toString();
    }
  }
  
  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    mSurfaceCreated = true;
    updateViews();
  }
  
  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    mSurfaceCreated = false;
  }
  
  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    
  }
  
  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    if (!fromUser) {
      // We're not interested in programmatically generated changes to
      // the progress bar's position.
      return;
    }
    
    // Reverses setProgress's scaling: progress 250 on a 120000 ms video gives 30000 ms. The result
    // is then clamped into mStart..mEnd.
    long duration = mMediaPlayer.getDuration();
    long newposition = (duration * progress) / 1000L;
    if (newposition < mStart) {
      newposition = mStart;
    }
    if (newposition > mEnd) {
      newposition = mEnd;
    }
    mMediaPlayer.seekTo((int) newposition);
    mCurrentTime.setText(stringForTime((int) newposition));
  }
  
  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {
    
    mDragging = true;
    
    // By removing these pending progress messages we make sure
    // that a) we won't update the progress while the user adjusts
    // the seekbar and b) once the user is done dragging the thumb
    // we will post one of these messages to the queue again and
    // this ensures that there will be exactly one message queued up.
    mHandler.removeCallbacks(mShowProgress);
  }
  
  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {
    mDragging = false;
    // Redraws once now, because the runnable was removed while the user dragged.
    setProgress();
    updatePausePlay();
    
    // Restart the periodic progress updates.
    mHandler.post(mShowProgress);
  }
  
  @Override
  public void onClick(View v) {
    if (v == null) {
      return;
    }
    
    switch (v.getId()) {
      case R.id.play:
        doPauseResume();
        break;
      
      case R.id.mute:
        doMuteUnmute();
        break;
      
      case R.id.backtostart:
        backToStart();
        break;
      
      case R.id.options_a:
        // The presets pass 10000, 15000 and 60000, the same thresholds updateViews uses to enable
        // each button; option d passes -1.
        mMySeekBar.setFixedRange(10000);
        updateOptionState(v.getId());
        break;
      
      case R.id.options_b:
        mMySeekBar.setFixedRange(15000);
        updateOptionState(v.getId());
        break;
      
      case R.id.options_c:
        mMySeekBar.setFixedRange(60000);
        updateOptionState(v.getId());
        break;
      
      case R.id.options_d:
        mMySeekBar.setFixedRange(-1);
        updateOptionState(v.getId());
        break;
      
      default:
        break;
    }
  }
  
  private void updateOptionState(int id) {
    // Leaves only the clicked option selected.
    ArrayList<Integer> list = new ArrayList<Integer>();
    list.add(R.id.options_a);
    list.add(R.id.options_b);
    list.add(R.id.options_c);
    list.add(R.id.options_d);
    
    for (int v : list) {
      View view = findViewById(v);
      view.setSelected(v == id);
    }
  }
  
  private void updatePausePlay() {
    if (mMediaPlayer.isPlaying()) {
      mPlayOrPause.setImageResource(R.drawable.pause);
    } else {
      mPlayOrPause.setImageResource(R.drawable.play);
    }
  }
  
  private void doPauseResume() {
    if (mMediaPlayer.isPlaying()) {
      mMediaPlayer.pause();
    } else {
      mMediaPlayer.start();
    }
    updatePausePlay();
    
    // After a resume this restarts the progress loop; after a pause it refreshes once, since the
    // runnable does not repost when the player is not playing.
    mHandler.post(mShowProgress);
  }
  
  /**
   * Tracks the mute state so that volume and icon toggle together.
   */
  boolean mMute = false;
  
  private void doMuteUnmute() {
    if (mMute) {
      mMediaPlayer.setVolume(1.0f, 1.0f);
      ((ImageView) findViewById(R.id.mute)).setImageResource(R.drawable.btn_unmute);
    } else {
      mMediaPlayer.setVolume(0.0f, 0.0f);
      ((ImageView) findViewById(R.id.mute)).setImageResource(R.drawable.btn_mute);
    }
    
    mMute = !mMute;
  }
  
  private void backToStart() {
    // Returns to the range start, not to zero.
    mMediaPlayer.seekTo(mStart);
    updatePausePlay();
    
    // in case it is paused
    mHandler.post(mShowProgress);
  }
  
  @Override
  public void onCompletion(MediaPlayer mp) {
    // Final redraw of the bar and labels, with the button set back to play.
    setProgress();
    updatePausePlay();
  }
  
  @Override
  public void onPrepared(MediaPlayer mp) {
    mMediaPrepared = true;
    // The whole video is selected until the range bar reports a change.
    mStart = 0;
    mEnd = mMediaPlayer.getDuration();
    
    updateViews();
  }
  
  private void updateViews() {
    if (!mMediaPrepared || !mSurfaceCreated) {
      return;
    }
    
    int containerWidth = mVideoContainer.getWidth();
    int containerHeight = mVideoContainer.getHeight();
    
    int videoWidth = mMediaPlayer.getVideoWidth();
    int videoHeight = mMediaPlayer.getVideoHeight();
    
    ViewGroup.LayoutParams layoutParams = mSurfaceView.getLayoutParams();
    // Fits the video inside the container at its aspect ratio, and the smaller scale wins. With a
    // 1080x1920 container and a 1920x1080 video the factors are 0.5625 and 1.78, giving width 1080
    // and height 1080*1080/1920 = 607.
    if (containerWidth / (double) videoWidth < containerHeight / (double) videoHeight) {
      layoutParams.width = containerWidth;
      layoutParams.height = (int) ((double) videoHeight * containerWidth / videoWidth);
    } else {
      layoutParams.height = containerHeight;
      layoutParams.width = (int) ((double) videoWidth * containerHeight / videoHeight);
    }
    mSurfaceView.setLayoutParams(layoutParams);
    
    // The display can only be attached here, once the surface exists.
    mMediaPlayer.setDisplay(mSurfaceView.getHolder());
    mMediaPlayer.seekTo(mMediaPlayer.getCurrentPosition());
    
    setProgress();
    updatePausePlay();
    mPlayOrPause.setEnabled(true);
    mMySeekBar.setEnabled(true);
    
    // The seek bar gets the source and full duration, and reports range changes back through
    // onRangerChanged.
    mMySeekBar.setUri(mUri);
    mMySeekBar.setMaxRange(mMediaPlayer.getDuration());
    mMySeekBar.setListener(this);
    // Each preset is enabled only if the video is longer than the preset, and option d starts
    // selected.
    boolean state = mMediaPlayer.getDuration() > 10000;
    findViewById(R.id.options_a).setEnabled(state);
    state = mMediaPlayer.getDuration() > 15000;
    findViewById(R.id.options_b).setEnabled(state);
    state = mMediaPlayer.getDuration() > 60000;
    findViewById(R.id.options_c).setEnabled(state);
    findViewById(R.id.options_d).setSelected(true);
  }
  
  @Override
  public void onRangerChanged(int start, int end) {
    // The incoming bounds are checked before mStart and mEnd are overwritten, so the playhead is
    // pulled into the new range.
    if (mMediaPlayer.getCurrentPosition() < start) {
      mMediaPlayer.seekTo(start);
      setProgress();
    }
    if (mMediaPlayer.getCurrentPosition() > end) {
      mMediaPlayer.seekTo(end);
      setProgress();
    }
    
    // For a 5 s to 20 s range the label reads "00:05 - 00:20".
    mRange.setText(String.format("%s - %s", stringForTime(start), stringForTime(end)));
    
    mStart = start;
    mEnd = end;
  }
}
