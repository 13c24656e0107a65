/*
 * Lets the user start an editing flow: each of two items opens a single-video picker tagged with a
 * request code, and the picked Uri goes to the cut or cover screen under extra_data. onClick and
 * onActivityResult must agree on the two codes, the only state carried from tap to result.
 */
package com.meldatra.cut.main.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.meldatra.cut.R;
import com.meldatra.cut.cut.ui.activity.ChangeCoverActivity;
import com.meldatra.cut.cut.ui.activity.VideoCutActivity;
import com.meldatra.cut.remote.config.RemoteConfig;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;

/**
 * The launcher: one item per editing screen; a tap picks a video and opens that screen with it.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Distinct codes; onActivityResult uses them to tell which screen the picked video is for.
     */
    public static final int REQUEST_CODE_CUT = 1;
    public static final int REQUEST_CODE_COVER = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar(findViewById(R.id.toolbar));
        findViewById(R.id.function_cut).setOnClickListener(this);
        findViewById(R.id.function_cover).setOnClickListener(this);
        new RemoteConfig(this).update();
    }

    @Override
    public void onClick(View v) {
        // Only the two items carry this listener, so any click that is not function_cut is
        // function_cover; maxSelectable(1) is why the result reads only the first Uri.
        Matisse.from(this)
                .choose(MimeType.ofVideo())
                .showSingleMediaType(true)
                .maxSelectable(1)
                .forResult(v.getId() == R.id.function_cut ? REQUEST_CODE_CUT : REQUEST_CODE_COVER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and foreign request codes are ignored, so no screen opens without a
        // video.
        if (resultCode != RESULT_OK || (requestCode != REQUEST_CODE_CUT && requestCode != REQUEST_CODE_COVER)) {
            return;
        }
        Uri uri = Matisse.obtainResult(data).get(0);
        Intent intent = new Intent(this, requestCode == REQUEST_CODE_CUT
                ? VideoCutActivity.class : ChangeCoverActivity.class);
        intent.putExtra("extra_data", uri);
        startActivity(intent);
    }
}
