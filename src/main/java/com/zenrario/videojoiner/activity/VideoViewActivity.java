/*
 * Full-screen player for a local video file whose path arrives in the "videoPath" extra, with a
 * share button and an optional doctor name as the title. onCreate checks the file, wires the
 * controls and starts playback. shareVideo offers the same file to other apps through a
 * FileProvider content URI. The "isHome" extra, false when absent, makes back return to the doctor
 * list instead of the previous screen.
 */
package com.zenrario.videojoiner.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.zenrario.tazloc.R;
import com.zenrario.videojoiner.model.DoctorData;
import com.zenrario.videojoiner.utils.AppLogger;

import java.io.File;

public class VideoViewActivity extends AppCompatActivity {
    private static final String TAG = "VideoViewActivity";
    private File videoFile;
    private boolean isHome;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_view);
        getSupportActionBar().hide();
        String videoPath = getIntent().getStringExtra("videoPath");
        DoctorData doctorData = (DoctorData) getIntent().getSerializableExtra("doctorData");
        isHome = getIntent().getBooleanExtra("isHome", false);
        AppLogger.log(TAG, "videoPath:" + videoPath);
        // The return stops the rest of setup. Without it the screen would go on to play a file
        // that is not there, and share would later point at it too.
        if (TextUtils.isEmpty(videoPath) || !new File(videoPath).exists()) {
            finish();
            return;
        }
        videoFile = new File(videoPath);
        // The regex removes a leading "Dr." in any letter case, along with any spaces after it,
        // before the name goes into str_dr_name. For example, "dr.   Name" becomes "Name", so the
        // prefix is not shown twice.
        if (doctorData != null) {
            ((android.widget.TextView) findViewById(R.id.tv_title)).setText(String.format(getString(R.string.str_dr_name), doctorData.name.replaceFirst("(?i)^dr\\.\\s*", "")));
        }
        findViewById(R.id.iv_back).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.btn_share).setOnClickListener(v -> shareVideo());
        VideoView videoView = findViewById(R.id.video_view);
        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        videoView.setVideoURI(Uri.fromFile(videoFile));
        videoView.start();
    }

    private void shareVideo() {
        // The authority must match a FileProvider declared as the package name plus ".provider".
        // The file must also lie under a path that provider exposes, or getUriForFile throws
        // IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", videoFile);
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("video/mp4");
        share.putExtra(Intent.EXTRA_STREAM, uri);
        // The receiving app can then read the content URI without any storage permission of its
        // own.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(share, getString(R.string.share_video)));
    }

    @Override
    public void onBackPressed() {
        if (isHome) {
            // Made from a campaign screen: back leads home, to the doctor list.
            Intent home = new Intent(this, DoctorListActivity.class);
            // CLEAR_TOP closes the screens above an existing doctor list. SINGLE_TOP hands it this
            // intent instead of building a second copy.
            home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(home);
            // This closes the player even when no doctor list was in the task to clear back to.
            finish();
        } else {
            super.onBackPressed();
        }
    }
}
