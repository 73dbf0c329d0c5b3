/*
 * Lists the merged video files stored in a per-doctor folder and lets the user open or delete
 * them. onCreate needs a DoctorData extra and finishes without it. It then builds the RecyclerView
 * and adapter and resolves the folder from the doctor's name and id. onResume calls loadVideos, so
 * the list is rebuilt each time the screen comes back to the foreground. loadVideos scans the
 * folder into the shared videoList, hands it to the adapter and switches between the list and the
 * empty-state text. Row taps start VideoViewActivity with the file path, and delete taps go
 * through a confirmation dialog, then removal and a fresh scan.
 */
package com.zenrario.videojoiner.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrario.tazloc.R;
import com.zenrario.videojoiner.adapter.MergedVideoAdapter;
import com.zenrario.videojoiner.model.DoctorData;
import com.zenrario.videojoiner.model.MergedVideoListData;
import com.zenrario.videojoiner.utils.AppLogger;
import com.zenrario.videojoiner.utils.VideoJoinerUtils;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;

public class MergedVideoListActivity extends AppCompatActivity {

    /**
     * Holds the delete confirmation currently on screen, if any; showDeleteDialog replaces it and
     * dismissDialog releases it.
     */
    private AlertDialog confirmDialog;
    private final String TAG = this.getClass().getSimpleName();
    private RecyclerView videoRecyclerView;
    private DoctorData doctorData;
    /**
     * Per-doctor folder set in onCreate; loadVideos reads it, and onCreate runs before onResume
     * triggers the first scan.
     */
    private File videoDirectory;
    private TextView noVideosText;
    private MergedVideoAdapter videoAdapter;
    /**
     * One list instance reused for every scan: loadVideos clears and refills it, then passes the
     * same instance to the adapter.
     */
    private final ArrayList<MergedVideoListData> videoList = new ArrayList<>();

    @Override
    public void onDestroy() {
        // Any of these steps can throw if onCreate finished early before the adapter or
        // RecyclerView existed, so teardown is wrapped and super.onDestroy still runs.
        try {
            videoList.clear();
            videoAdapter.clearVideos();
            videoRecyclerView.removeAllViewsInLayout();
            videoRecyclerView.setAdapter(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rescans on every resume so files added or removed while another screen was open are
        // reflected.
        loadVideos();
    }

    /**
     * Returns the activity itself, used as the Context for dialogs, intents and the adapter.
     */
    public AppCompatActivity getActivityContext() {
        return this;
    }

    /**
     * Dismiss the confirmation dialog
     */
    private void dismissDialog() {
        try {
            if (confirmDialog != null) {
                // Dismiss only while showing, then cancel and drop the reference so the next
                // showDeleteDialog starts from a new dialog.
                if (confirmDialog.isShowing())
                    confirmDialog.dismiss();
                confirmDialog.cancel();
                confirmDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Delete the selected video file and reload the video list
     *
     * @param filePath The video path
     * @param dialog   The confirmation dialog
     * @param id       The clicked dialog button
     */
    private void deleteVideo(String filePath, DialogInterface dialog, int id) {
        try {
            if (dialog != null) {
                dialog.dismiss();
            }
            // Removal goes through VideoJoinerUtils.removeFromDownloads with the path captured by
            // the dialog, and the folder is then rescanned so the deleted entry disappears from
            // the list.
            File outputFile = new File(filePath);
            VideoJoinerUtils.removeFromDownloads(getActivityContext(), outputFile);
            loadVideos();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Perform UI click operation
     *
     * @param v Clicked view object
     */
    private void handleClick(View v) {
        // Only the back arrow is handled; any other view id is ignored.
        int id = v.getId();
        if (id == R.id.iv_back)
            onBackPressed();
    }

    /**
     * Listener attached to the back arrow in onCreate.
     */
    View.OnClickListener backClickListener = v -> handleClick(v);

    /**
     * Show delete confirmation dialog
     *
     * @param filePath The video path
     */
    public void showDeleteDialog(String filePath) {
        try {
            // Closes any previous confirmation first so two delete dialogs do not stack.
            dismissDialog();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivityContext());
            builder.setTitle(R.string.title_video_delete);
            builder.setMessage(R.string.msg_video_delete);
            builder.setCancelable(true);
            // filePath is captured by the lambda, so Delete removes the file this dialog was
            // opened for.
            builder.setPositiveButton(R.string.btn_del, (dialog, id) -> deleteVideo(filePath, dialog, id));
            builder.setNegativeButton(R.string.btn_cancel, (dialog, id) -> {
                if (dialog != null) {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            confirmDialog = builder.create();
            confirmDialog.show();
            // AlertDialog.getButton returns the buttons only after show(), which is why the
            // colours are set after showing.
            confirmDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getActivityContext(), R.color.dark_gray));
            confirmDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getActivityContext(), R.color.gray));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Check storage directory and load the merged videos
     */
    public void loadVideos() {
        videoList.clear();
        // If the folder is missing, only that last level is created (onCreate already made its
        // parents) and the list stays empty for this pass.
        if (!videoDirectory.exists() || !videoDirectory.isDirectory()) {
            boolean mkdir = videoDirectory.mkdir();
            AppLogger.log(TAG, "mkdir:" + mkdir);
        } else if (videoDirectory != null && videoDirectory.list() != null && videoDirectory.list().length > 0) {
            String[] tmpList = videoDirectory.list();
            if (tmpList != null && tmpList.length > 0) {
                for (String fileName : tmpList) {
                    File f = new File(videoDirectory.getAbsolutePath() + "/" + fileName);
                    if (!f.isDirectory()) {
                        // Zero-length files are deleted during the scan rather than listed, and
                        // only non-empty files whose names start with Merge_ are added. For
                        // example, a 2 MB Merge_1.mp4 is shown, a 0-byte Merge_2.mp4 is deleted
                        // and notes.txt is skipped.
                        if (f.length() <= 0) {
                            boolean delete = f.delete();
                            AppLogger.log(TAG, "delete:" + delete);
                        } else if (f.getName().startsWith("Merge_")) {
                            MergedVideoListData mergedVideoListData = new MergedVideoListData();
                            mergedVideoListData.videoFile = f;
                            // Every entry starts unselected.
                            mergedVideoListData.isSelected = false;
                            videoList.add(mergedVideoListData);
                        }
                    }
                }
            }
        }

        // Exactly one of the list and the empty-state text is visible; in the empty branch the
        // adapter is not updated, only the RecyclerView is hidden.
        if (videoList.size() > 0) {
            noVideosText.setVisibility(View.GONE);
            videoRecyclerView.setVisibility(View.VISIBLE);
            videoAdapter.setVideos(videoList);
        } else {
            noVideosText.setVisibility(View.VISIBLE);
            videoRecyclerView.setVisibility(View.GONE);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merged_video_list);
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        // The screen needs the doctor record; without it the activity finishes before any view
        // setup.
        if (getIntent() != null && getIntent().hasExtra("doctorData")) {
            doctorData = (DoctorData) getIntent().getSerializableExtra("doctorData");
            AppLogger.log(TAG, "doctorData-" + new Gson().toJson(doctorData));
        }

        if (doctorData == null) {
            finish();
            return;
        }
        ImageView backBtn = findViewById(R.id.iv_back);
        backBtn.setVisibility(View.VISIBLE);
        backBtn.setOnClickListener(backClickListener);
        TextView toolbarTitle = findViewById(R.id.tv_title);
        toolbarTitle.setText(getString(R.string.view_share_patient_movie));

        noVideosText = findViewById(R.id.txt_no_videos);
        noVideosText.setVisibility(View.GONE);

        videoRecyclerView = findViewById(R.id.list_merged_video);
        videoRecyclerView.setLayoutManager(new LinearLayoutManager(getActivityContext(), LinearLayoutManager.VERTICAL, false));
        videoRecyclerView.setItemAnimator(new DefaultItemAnimator());
        videoRecyclerView.setHasFixedSize(true);
        videoAdapter = new MergedVideoAdapter(getActivityContext(), doctorData);
        videoRecyclerView.setAdapter(videoAdapter);

        videoAdapter.setListener(new MergedVideoAdapter.MergedVideoClickListener() {
            @Override
            public void onItemClick(int position, View view) {
                // Each row view carries its MergedVideoListData as its tag; position is not used.
                MergedVideoListData mergedVideoListData = (MergedVideoListData) view.getTag();
                if (mergedVideoListData != null) {
                    AppLogger.log(TAG, "mergedVideoListData:" + mergedVideoListData.videoFile.getAbsolutePath());
                    Intent intent = new Intent(getActivityContext(), VideoViewActivity.class);
                    // VideoViewActivity receives the absolute path, the doctor record and isHome
                    // set to false.
                    intent.putExtra("videoPath", mergedVideoListData.videoFile.getAbsolutePath());
                    intent.putExtra("doctorData", doctorData);
                    intent.putExtra("isHome", false);
                    startActivity(intent);
                }
            }

            @Override
            public void onDeleteClick(int position, View view) {
                MergedVideoListData mergedVideoListData = (MergedVideoListData) view.getTag();
                if (mergedVideoListData != null) {
                    AppLogger.log(TAG, "mergedVideoListData:" + mergedVideoListData.videoFile.getAbsolutePath());
                    showDeleteDialog(mergedVideoListData.videoFile.getAbsolutePath());
                }
            }
        });

        // Folder name is the doctor's name followed directly by the doctor id, e.g. name A and id
        // 12 give A12, resolved through getStoragePath.
        String videoPath = VideoJoinerUtils.getStoragePath(getActivityContext(), doctorData.name + doctorData.doctor_id);
        videoDirectory = new File(videoPath);
        // Only the parent chain is created here; the video folder itself is made by loadVideos on
        // the first resume.
        if (!videoDirectory.getParentFile().exists()) {
            boolean mkdir = videoDirectory.getParentFile().mkdirs();
            AppLogger.log(TAG, "mkdirs:" + mkdir);
        }
    }
}
