/*
 * Shows one string passed under the "extra_data" intent extra, both as text and as the path loaded
 * into a video view that has a media controller attached. onCreate reads the extra and installs
 * the toolbar, then initView binds the views before updateView fills them, so that order must
 * hold.
 */
package com.meldatra.cut.cut.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.meldatra.cut.R;

public class ResultActivity extends AppCompatActivity {
  private static final int REQUEST_CODE_PICK_VIDEO = 1;
  
  private VideoView mVideoView;
  
  private MediaController mMediaController;
  
  private TextView mTextView;
  
  private String mData;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_result);
    
    Intent intent = getIntent();
    // Without a launching intent the screen closes at once, before any view is bound.
    if (intent == null) {
      finish();
      return;
    }
    
    // An absent extra leaves mData null, and updateView passes it on unchanged.
    mData = intent.getStringExtra("extra_data");
    
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    
    initView();
    updateView();
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Reports the menu as shown without inflating any items.
    return true;
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    return super.onOptionsItemSelected(item);
  }
  
  private void initView() {
    mVideoView = findViewById(R.id.video_viewer);
    mTextView = findViewById(R.id.message);
    
    mMediaController = new MediaController(this);
    // Anchoring places the controller's on-screen controls relative to the video view.
    mMediaController.setAnchorView(mVideoView);
    mVideoView.setMediaController(mMediaController);
  }
  
  private void updateView() {
    mTextView.setText(mData);
    mVideoView.setVideoPath(mData);
  }
}
