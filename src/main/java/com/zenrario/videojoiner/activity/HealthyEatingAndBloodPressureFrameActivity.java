/*
 * Builds a personalised video for one doctor. It shows a language-specific poster with the
 * doctor's photo and name, renders an on-screen panel to a 512x640 image, and turns that image
 * plus a bundled music track into a short intro clip with FFmpeg. It then joins the intro clip in
 * front of a stock video for the chosen language. The stock video is taken from an on-device
 * cache, the app's assets or a download, checked in that order. When both asynchronous FFmpeg runs
 * finish, the doctor's video count is posted to the server and the merged file opens in the
 * player. One progress-dialog slot, one HTTP client and the output file fields are shared state,
 * so each stage hands off to the next through callbacks rather than return values.
 */
package com.zenrario.videojoiner.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.api.config.ApiUrls;
import app.api.config.FfmpegArgs;
import app.ui.widget.progress.spinner.style.CircleProgressDrawable;
import app.ui.widget.progress.spinner.style.DownloadProgressDrawable;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zenrario.tazloc.R;
import com.zenrario.videojoiner.Globals;
import com.zenrario.videojoiner.model.DoctorData;
import com.zenrario.videojoiner.model.LogoutData;
import com.zenrario.videojoiner.utils.AppConstants;
import com.zenrario.videojoiner.utils.AppLogger;
import com.zenrario.videojoiner.utils.VideoJoinerUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

public class HealthyEatingAndBloodPressureFrameActivity extends AppCompatActivity {
    /**
     * Argument array of the most recent FFmpeg command; generateInitialVideo and startMergeVideo
     * each overwrite it before running, and it is only logged and passed on.
     */
    private String[] ffmpegArguments;
    /**
     * Single listener shared by the back arrow and the create-video button; it forwards to
     * onViewClicked, which dispatches by view id.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onViewClicked(view);
        }
    };
    private final String logTag = getClass().getSimpleName();
    /**
     * Doctor record from the launching intent; its name and id name the per-doctor folders, and
     * its id, consent, name and speciality feed the poster text and the server request.
     */
    private DoctorData doctorData;

    /**
     * Intro clip made from the panel image plus music, rewritten on each run in the doctor's
     * private folder.
     */
    private File initialVideoFile;
    /**
     * PNG snapshot of the intro panel, used as the still-image input of the intro clip.
     */
    private File initialImageFile;
    /**
     * Language-specific stock video appended after the intro clip; it lives in a shared
     * "DownloadS" folder and is reused across doctors.
     */
    private File middleVideoFile;

    /**
     * Final joined video with a timestamped name; its path is handed to the player.
     */
    private File mergedVideoFile;
    private ImageView mainForegroundView, posterView;
    private LinearLayout initialView;
    /**
     * Temporary snapshot of initialView; it is recycled and cleared right after the fitted copy is
     * saved.
     */
    private Bitmap initialBitmap;
    /**
     * Shared by the download and the count update; each new request cancels whatever the previous
     * client still had running for this activity.
     */
    private AsyncHttpClient httpClient;
    /**
     * One dialog slot shared by the download, preparing and update progress methods; each builds a
     * dialog only when the slot is empty, so the slot must be cleared before a different message
     * can appear.
     */
    private Dialog progressDialog;

    /**
     * Stays empty when no language extra is given, which falls through to the English poster and
     * the default video id.
     */
    private String videoLanguage = "";
    private TextView doctorNameView;

    /**
     * Called when the intro-clip FFmpeg run ends; only success continues to the merge, while
     * cancel and failure just log and close the preparing dialog, leaving the user on this screen.
     */
    private void onInitialVideoCommandResult(long executionId, int returnCode) {
        // 0: success, 255: cancelled
        if (returnCode == Config.RETURN_CODE_SUCCESS) {
            AppLogger.log(logTag, "Initial Video Path:" + initialVideoFile.getAbsolutePath());
            startMergeVideo();
        } else if (returnCode == Config.RETURN_CODE_CANCEL) {
            AppLogger.log(logTag, "Async command execution cancelled by user.");
            showPreparingProgress(false);
        } else {
            AppLogger.log(logTag, String.format("Async command execution failed with returnCode=%d.", returnCode));
            showPreparingProgress(false);
        }
    }

    /**
     * Called when the merge run ends; on success it records analytics, releases the intermediate
     * files and reports the count to the server, otherwise it only logs and closes the dialog.
     */
    private void onMergeCommandResult(long executionId, int returnCode) {
        // 0: success, 255: cancelled
        if (returnCode == Config.RETURN_CODE_SUCCESS) {
            // Closing and clearing the preparing dialog here lets updateVideoCount open its own
            // dialog with the update message instead of reusing this one.
            showPreparingProgress(false);
            try {
                // Analytics are skipped in debug builds, and any exception here is swallowed so
                // tracking never blocks the rest of the flow.
                if (!AppLogger.isDebug) {
                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getHostActivity());
                    Bundle params = new Bundle();
                    String videoId = "";

                    // Same language-to-id table as updateVideoCount; for example "hindi" matches
                    // Hindi case-insensitively and gives "14", while an empty or unknown language
                    // gives "13".
                    if (videoLanguage.equalsIgnoreCase("Marathi")) {
                        videoId = String.valueOf(24);
                    } else if (videoLanguage.equalsIgnoreCase("Assamese")) {
                        videoId = String.valueOf(23);
                    } else if (videoLanguage.equalsIgnoreCase("Telugu")) {
                        videoId = String.valueOf(22);
                    } else if (videoLanguage.equalsIgnoreCase("Kannada")) {
                        videoId = String.valueOf(21);
                    } else if (videoLanguage.equalsIgnoreCase("Malayalam")) {
                        videoId = String.valueOf(20);
                    } else if (videoLanguage.equalsIgnoreCase("Tamil")) {
                        videoId = String.valueOf(19);
                    } else if (videoLanguage.equalsIgnoreCase("Odia")) {
                        videoId = String.valueOf(18);
                    } else if (videoLanguage.equalsIgnoreCase("Bengali")) {
                        videoId = String.valueOf(17);
                    } else if (videoLanguage.equalsIgnoreCase("Punjabi")) {
                        videoId = String.valueOf(16);
                    } else if (videoLanguage.equalsIgnoreCase("Gujarati")) {
                        videoId = String.valueOf(15);
                    } else if (videoLanguage.equalsIgnoreCase("Hindi")) {
                        videoId = String.valueOf(14);
                    } else {
                        videoId = String.valueOf(13);
                    }


                    // Item id carries the doctor id, item name the video id and content type the
                    // user id.
                    params.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(doctorData.doctor_id));
                    params.putString(FirebaseAnalytics.Param.ITEM_NAME, videoId);
                    params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, String.valueOf(VideoJoinerUtils.getUserId(getHostActivity())));
                    mFirebaseAnalytics.logEvent("select_content", params);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Without a network the count cannot be sent, so the continue/retry dialog is shown
            // directly and the intermediate files are left in place.
            if (VideoJoinerUtils.isNetworkAvailable(getHostActivity())) {
                if (initialVideoFile != null && initialVideoFile.exists()) {
                    // The intro image and clip are no longer needed once merged; each is passed to
                    // removeFromDownloads only if it exists.
                    VideoJoinerUtils.removeFromDownloads(getHostActivity(), initialVideoFile.getAbsoluteFile());
                }

                if (initialImageFile != null && initialImageFile.exists()) {
                    VideoJoinerUtils.removeFromDownloads(getHostActivity(), initialImageFile.getAbsoluteFile());
                }
                // Posts the count; the response decides whether the player, the login screen or
                // the failure dialog comes next.
                updateVideoCount();
            } else {
                showUpdateFailedDialog();
            }


        } else if (returnCode == Config.RETURN_CODE_CANCEL) {
            AppLogger.log(logTag, "Async command execution cancelled by user.");
            showPreparingProgress(false);
        } else {
            AppLogger.log(logTag, String.format("Async command execution failed with returnCode=%d.", returnCode));
            showPreparingProgress(false);
        }
    }

    /**
     * Create-video shows the download dialog first, because prepareVideo may need to fetch the
     * stock video before any FFmpeg work starts.
     */
    private void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.btn_create_video:
                showDownloadProgress(true);
                prepareVideo();
                break;
            case R.id.iv_back:
                onBackPressed();
                break;
        }
    }

    /**
     * Path taken when the user picks continue after the count update failed: it still opens the
     * merged video, logging the choice to analytics first.
     */
    private void openVideoViewAfterContinue() {
        try {
            if (!AppLogger.isDebug) {
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getHostActivity());
                Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(doctorData.doctor_id));
                params.putString(FirebaseAnalytics.Param.ITEM_NAME, "HealthyEatingAndBloodPressure" + getString(R.string.str_continue));
                params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, String.valueOf(VideoJoinerUtils.getUserId(getHostActivity())));
                mFirebaseAnalytics.logEvent("select_content", params);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Extras match those sent after a successful count update, so the player gets the same
        // input either way.
        Intent intent = new Intent(getHostActivity(), VideoViewActivity.class);
        intent.putExtra("doctorData", doctorData);
        intent.putExtra("videoPath", mergedVideoFile.getAbsolutePath());
        intent.putExtra("isHome", true);
        startActivity(intent);
    }

    /**
     * Retry choice from the failure dialog: it logs the choice and posts the count again, which
     * can lead back to the same dialog if it fails once more.
     */
    private void retryVideoCountUpdate() {
        try {
            if (!AppLogger.isDebug) {
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getHostActivity());
                Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(doctorData.doctor_id));
                params.putString(FirebaseAnalytics.Param.ITEM_NAME, "HealthyEatingAndBloodPressure" + getString(R.string.str_retry));
                params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, String.valueOf(VideoJoinerUtils.getUserId(getHostActivity())));
                mFirebaseAnalytics.logEvent("select_content", params);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        AppLogger.log(logTag, "updateVideoCount");
        updateVideoCount();

    }

    /**
     * Joins the intro clip and the stock video into a new file through an FFmpeg concat list; if
     * the stock video was never set or any step throws, it only closes the dialog.
     */
    private void startMergeVideo() {

        if (middleVideoFile != null) {
            try {
                // Name is "Merge_" plus a yyyyMMdd_HHmmss stamp in the default locale, so two runs
                // within the same second target the same file.
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
                String videoFileName = "Merge_" + timeStamp;
                String saveFilePath = VideoJoinerUtils.getStoragePath(getHostActivity(), doctorData.name + doctorData.doctor_id);
                mergedVideoFile = new File(saveFilePath, videoFileName + ".mp4");

                //create folder if not exist
                String concatlistFile;
                // Creates the doctor's output folder if missing; the flag only feeds the log line
                // below, and createNewFile then reserves the empty output file.
                boolean mkdirs = !Objects.requireNonNull(mergedVideoFile.getParentFile()).exists() && mergedVideoFile.getParentFile().mkdirs();
                try {
                    mkdirs = mergedVideoFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                AppLogger.log(logTag, "mkdirs:" + mkdirs);


                AppLogger.log(logTag, "Selected Video Path:" + middleVideoFile.getAbsolutePath());
                // Order matters: the intro clip is listed first so it plays before the stock
                // video.
                concatlistFile = writeConcatListFile(new String[]{initialVideoFile.getAbsolutePath(), middleVideoFile.getAbsolutePath()});
                FfmpegArgs f = new FfmpegArgs();
                // "-y" lets FFmpeg overwrite the empty file just created; the merge options come
                // from FfmpegArgs and the output path is the last argument.
                ffmpegArguments = new String[]{
                        "-y",
                        f.getMergeOption1(),
                        f.getMergeOption2(),
                        f.getMergeOption3(),
                        f.getMergeOption4(),
                        "-i",
                        concatlistFile,
                        f.getMergeOption5(),
                        f.getMergeOption6(),
                        mergedVideoFile.getAbsolutePath()
                };
                AppLogger.log(logTag, "cmd:" + Arrays.toString(ffmpegArguments));
                execMergeVideoCommand(ffmpegArguments);
            } catch (Exception e) {
                e.printStackTrace();
                showPreparingProgress(false);
            }
        } else {
            showPreparingProgress(false);
        }

    }

    /**
     * Scales a bitmap to fit inside width x height while keeping its aspect ratio, then centres it
     * on a transparent canvas of exactly that size; a null bitmap or a non-positive size returns
     * the input unchanged.
     */
    public static Bitmap fitBitmapToSize(Bitmap bitmap, int width, int height) {
        if (height <= 0 || width <= 0 || bitmap == null) return bitmap;

        // These are the factors that would make the width or the height match exactly; the width
        // factor is tried first, and the height factor is used if the result overflows.
        float widthX = (float) width / bitmap.getWidth();
        float heightX = (float) height / bitmap.getHeight();

        int tempWidth = (int) Math.floor(bitmap.getWidth() * widthX);
        int tempHeight = (int) Math.floor(bitmap.getHeight() * widthX);
        // Example for a 512x640 target: a 1000x500 bitmap at the width factor 0.512 becomes
        // 512x256 and fits; a 500x1000 bitmap becomes 512x1024, which is too tall, so the height
        // factor 0.64 gives 320x640.
        if (tempWidth > width || tempHeight > height) {
            tempWidth = (int) Math.floor(bitmap.getWidth() * heightX);
            tempHeight = (int) Math.floor(bitmap.getHeight() * heightX);
        }

        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, tempWidth, tempHeight, true);

        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(output);
        Paint p = new Paint();
        p.setColor(Color.TRANSPARENT);
        p.setStyle(Paint.Style.FILL);
        // Fills the canvas with transparent so the bands around the scaled image stay see-through.
        c.drawRect(0, 0, c.getWidth(), c.getHeight(), p);

        // Images wider than the target ratio are pinned to the left edge and centred vertically,
        // others pinned to the top and centred horizontally; in the examples above, 512x256 is
        // drawn at y=192 and 320x640 at x=96.
        float scaledRatio = (float) tempWidth / tempHeight;
        float targetRatio = (float) width / (float) height;
        c.drawBitmap(scaledBitmap, (scaledRatio >= targetRatio) ? 0 : ((float) (width - tempWidth)) / 2, (scaledRatio < targetRatio) ? 0 : ((float) (height - tempHeight)) / 2, null);

        return output;
    }

    /**
     * Non-cancelable two-button alert, so the user must pick one of the buttons to close it.
     */
    private void showAlertDialog(String title, String msg, String positiveLbl, DialogInterface.OnClickListener positiveClick, String negativeLbl, DialogInterface.OnClickListener negativeClick) {
        AlertDialog.Builder a = new AlertDialog.Builder(getHostActivity());
        a.setTitle(title);
        a.setCancelable(false);
        a.setMessage(msg);
        a.setPositiveButton(positiveLbl, positiveClick);
        a.setNegativeButton(negativeLbl, negativeClick);
        a.create().show();
    }

    /**
     * Shows or clears the dialog used while the stock video is fetched; on hide the slot is
     * emptied even if it held no dialog, and any exception is only printed.
     */
    private void showDownloadProgress(boolean visible) {
        try {
            if (visible) {
                if (progressDialog == null) {
                    progressDialog = new Dialog(getHostActivity());
                    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    progressDialog.setContentView(R.layout.custom_dialog_progress);
                    progressDialog.setCancelable(false);
                    Window window = progressDialog.getWindow();
                    if (window != null) {
                        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        TextView txt_msg = window.findViewById(R.id.txt_message);
                        Spannable spannable = new SpannableStringBuilder(getString(R.string.preparing_video_download_msg));
                        // The bold-italic span uses fixed offsets 51 to 134 into the message
                        // resource, so every translation of that string must be at least 134
                        // characters long; otherwise setSpan throws, the outer catch swallows it
                        // and this call shows nothing.
                        spannable.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), 51, 134, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        txt_msg.setText(spannable);
                        ProgressBar progressBar = window.findViewById(R.id.custom_progress);
                        progressBar.setIndeterminateDrawable(new DownloadProgressDrawable());
                    }

                }
                // Skips show when the existing dialog is already visible.
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            } else {
                if (progressDialog != null) {
                    progressDialog.cancel();
                    progressDialog.hide();
                }
                progressDialog = null;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as the download dialog, but with the preparing message and a circular spinner;
     * it stays up while FFmpeg builds and merges the clips.
     */
    private void showPreparingProgress(boolean visible) {
        try {
            if (visible) {
                if (progressDialog == null) {
                    progressDialog = new Dialog(getHostActivity());
                    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    progressDialog.setContentView(R.layout.custom_dialog_progress);
                    progressDialog.setCancelable(false);
                    Window window = progressDialog.getWindow();
                    if (window != null) {
                        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        TextView txt_msg = window.findViewById(R.id.txt_message);
                        txt_msg.setText(getString(R.string.preparing_video_msg));
                        ProgressBar progressBar = window.findViewById(R.id.custom_progress);
                        progressBar.setIndeterminateDrawable(new CircleProgressDrawable());
                    }

                }
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            } else {
                // Unlike the download variant, the slot is cleared only when it held a dialog; the
                // end state is the same.
                if (progressDialog != null) {
                    progressDialog.cancel();
                    progressDialog.hide();
                    progressDialog = null;
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lets the user either open the merged video anyway or resend the count; used when offline,
     * when the request fails and when the response is unexpected.
     */
    private void showUpdateFailedDialog() {
        VideoJoinerUtils.showTwoButtonAlert(getHostActivity(), getString(R.string.title_video_count_update_fail), getString(R.string.msg_video_count_update_fail), getString(R.string.str_continue), getString(R.string.str_retry), () -> openVideoViewAfterContinue(), () -> retryVideoCountUpdate());

    }

    /**
     * Dialog that covers the count request: opened from onStart and closed in onFailure and
     * onFinish.
     */
    private void showUpdateProgress(boolean visible) {
        try {
            if (visible) {
                if (progressDialog == null) {
                    progressDialog = new Dialog(getHostActivity());
                    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    progressDialog.setContentView(R.layout.custom_dialog_progress);
                    progressDialog.setCancelable(false);
                    Window window = progressDialog.getWindow();
                    if (window != null) {
                        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        TextView txt_msg = window.findViewById(R.id.txt_message);
                        txt_msg.setText(getString(R.string.please_wait_update_count));
                        ProgressBar progressBar = window.findViewById(R.id.custom_progress);
                        progressBar.setIndeterminateDrawable(new CircleProgressDrawable());
                    }

                }
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            } else {
                if (progressDialog != null) {
                    progressDialog.cancel();
                    progressDialog.hide();
                    progressDialog = null;
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the doctor id, the language's video id and optional consent to the update-count
     * endpoint, then routes the user by the status code in the response.
     */
    private void updateVideoCount() {
        FfmpegArgs f = new FfmpegArgs();
        RequestParams params = new RequestParams();
        String videoId = "";

        if (videoLanguage.equalsIgnoreCase("Marathi")) {
            videoId = String.valueOf(24);
        } else if (videoLanguage.equalsIgnoreCase("Assamese")) {
            videoId = String.valueOf(23);
        } else if (videoLanguage.equalsIgnoreCase("Telugu")) {
            videoId = String.valueOf(22);
        } else if (videoLanguage.equalsIgnoreCase("Kannada")) {
            videoId = String.valueOf(21);
        } else if (videoLanguage.equalsIgnoreCase("Malayalam")) {
            videoId = String.valueOf(20);
        } else if (videoLanguage.equalsIgnoreCase("Tamil")) {
            videoId = String.valueOf(19);
        } else if (videoLanguage.equalsIgnoreCase("Odia")) {
            videoId = String.valueOf(18);
        } else if (videoLanguage.equalsIgnoreCase("Bengali")) {
            videoId = String.valueOf(17);
        } else if (videoLanguage.equalsIgnoreCase("Punjabi")) {
            videoId = String.valueOf(16);
        } else if (videoLanguage.equalsIgnoreCase("Gujarati")) {
            videoId = String.valueOf(15);
        } else if (videoLanguage.equalsIgnoreCase("Hindi")) {
            videoId = String.valueOf(14);
        } else {
            videoId = String.valueOf(13);
        }


        params.put(f.doctorIdKey(), doctorData.doctor_id);
        params.put(f.videoIdKey(), videoId);
        // Consent is sent only when present, so an empty value omits the key rather than sending a
        // blank.
        if (!TextUtils.isEmpty(doctorData.consent)) {
            params.put(f.consentKey(), doctorData.consent);
        }
        String url = ApiUrls.getBaseUrl() + ApiUrls.getUpdateVideoCountPath();
        AppLogger.log(logTag, "updateVideoCount url:" + url);
        AppLogger.log(logTag, "updateVideoCount params:" + params.toString());

        // Cancels any download or earlier count request still running in this activity before the
        // client is replaced.
        if (httpClient != null) {
            httpClient.cancelRequests(getHostActivity(), true);
        }
        // 80 and 443 are the plain and TLS ports the new client uses.
        httpClient = new AsyncHttpClient(false, 80, 443);
        VideoJoinerUtils.configureHttpClient(getHostActivity(), httpClient);
        httpClient.post(getHostActivity(),
                url, params,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onStart() {
                        super.onStart();
                        showUpdateProgress(true);
                    }

                    @Override
                    public void onFailure(final int statusCode, final Header[] headers, final byte[] responseBody, Throwable error) {
                        // A failed request closes the dialog and offers continue or retry.
                        AppLogger.log(logTag, "error:" + error.getMessage());
                        showUpdateProgress(false);
                        showUpdateFailedDialog();
                    }

                    @Override
                    public void onSuccess(final int statusCode, final Header[] headers, final byte[] responseBody) {
                        String responseString = null;
                        try {

                            // Charset name comes from a string resource; if it is not supported
                            // the string stays null and the failure dialog is shown.
                            responseString = new String(responseBody, getString(R.string.lbl_utf8));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        if (responseString != null && responseString.length() > 0) {
                            AppLogger.log(logTag, "updateVideoCount response:" + responseString);
                            Type type = new TypeToken<LogoutData>() {
                            }.getType();
                            LogoutData loResponse = VideoJoinerUtils.parseJson(responseString, type);
                            // Status 8 shows the server message if any, clears the login and opens
                            // the login screen; status 1 opens the merged video; any other code,
                            // an unparsable body or an empty body shows the failure dialog.
                            if (loResponse != null && loResponse.statuscode == 8) {
                                if (loResponse.msg != null) {
                                    VideoJoinerUtils.showToast(getHostActivity(), loResponse.msg);
                                }
                                logoutAndOpenLogin();
                            } else if (loResponse != null && loResponse.statuscode == 1) {
                                Intent intent = new Intent(getHostActivity(), VideoViewActivity.class);
                                intent.putExtra("doctorData", doctorData);
                                intent.putExtra("videoPath", mergedVideoFile.getAbsolutePath());
                                intent.putExtra("isHome", true);
                                startActivity(intent);
                            } else {
                                showUpdateFailedDialog();
                            }
                        } else {
                            showUpdateFailedDialog();
                        }
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        showUpdateProgress(false);
                    }
                });

    }

    /**
     * Sizes the poster to the full screen width at a 1080:1350 ratio, then, once laid out, places
     * the photo and the name text at positions scaled from a 1080x1350 reference design.
     */
    private void setupPosterLayout() {
        int width = Resources.getSystem().getDisplayMetrics().widthPixels;
        // Example: a 720-pixel-wide screen gives a height of 1350 * 720 / 1080 = 900.
        int height = (int) ((1350 * width) / 1080f);
        ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        posterView.setLayoutParams(params);


        posterView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed at once so the positioning runs only on the first layout pass and not on
                // later ones.
                posterView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int viewHeight = posterView.getHeight();
                int viewWidth = posterView.getWidth();

                float foregroundWidthPer = 252f;
                float foregroundHeightPer = 488f;
                float foregroundSizeWidthPer = 576f;
                float textHeightPer = 1174f;


                // With a 720x900 poster the photo goes to x = 720 * 252 / 1080 = 168 and y = 900 *
                // 488 / 1350 ≈ 325.3.
                float leftMargin = ((viewWidth * foregroundWidthPer) / 1080f);
                float topMargin = ((viewHeight * foregroundHeightPer) / 1350f);

                // The photo is a square whose side is scaled from the width alone: 720 * 576 /
                // 1080 = 384 pixels in both directions.
                ViewGroup.LayoutParams params = new FrameLayout.LayoutParams((int) ((viewWidth * foregroundSizeWidthPer) / 1080f), (int) ((viewWidth * foregroundSizeWidthPer) / 1080f));

                mainForegroundView.setX(leftMargin);
                mainForegroundView.setY(topMargin);
                mainForegroundView.setLayoutParams(params);

                // In the same example the name text starts at y = 900 * 1174 / 1350 ≈ 782.7.
                float textTopMargin = ((viewHeight * textHeightPer) / 1350f);

                doctorNameView.setY(textTopMargin);

                String doctorName = "";

                // A leading "Dr." in any letter case is stripped and the rest trimmed before
                // formatting, so "Dr. X" and "X" produce the same text.
                if (doctorData.name.toLowerCase().startsWith("dr.")) {
                    String name = doctorData.name.substring(3);
                    name = name.trim();
                    doctorName = String.format(getString(R.string.str_dr_name), name);
                } else {
                    doctorName = String.format(getString(R.string.str_dr_name), doctorData.name);
                }

                String text = "";
                if (!TextUtils.isEmpty(doctorData.speciality)) {
                    text = doctorName + "\n" + doctorData.speciality;
                } else {
                    text = doctorName;
                }

                // Only the formatted name is coloured; the speciality on the second line keeps the
                // view's default colour.
                Spannable spannable = new SpannableString(text);
                spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#e84c0a")), 0, doctorName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                doctorNameView.setText(spannable);

                Typeface typeface = VideoJoinerUtils.getMontserratBoldTypeface(getHostActivity());

                doctorNameView.setTypeface(typeface);

            }
        });
    }

    /**
     * Copies until read returns -1, using a 1 KB buffer; neither stream is closed here, so callers
     * must close both.
     */
    private void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }

    /**
     * Registers the library-wide FFmpeg log and statistics callbacks, then starts the intro
     * command asynchronously; the result arrives in onInitialVideoCommandResult.
     */
    @SuppressLint("DefaultLocale")
    private void execInitialVideoCommand(final String[] cmd) {
        Config.enableLogCallback(log -> AppLogger.log("mobile-ffmpeg", log.getText()));
        Config.enableStatisticsCallback(statistics ->
                AppLogger.log("mobile-ffmpeg", String.format("frame: %d, time: %d", statistics.getVideoFrameNumber(), statistics.getTime())));

        final long executionId = FFmpeg.executeAsync(cmd, (executionId1, returnCode) -> {
            onInitialVideoCommandResult(executionId1, returnCode);
        });

        AppLogger.log(logTag, "execFFmpegInitalVideo executionId-" + executionId);
    }

    /**
     * Same as execInitialVideoCommand, but the result is routed to onMergeCommandResult, which
     * continues the flow.
     */
    @SuppressLint("DefaultLocale")
    private void execMergeVideoCommand(final String[] cmd) {
        Config.enableLogCallback(log -> AppLogger.log("mobile-ffmpeg", log.getText()));
        Config.enableStatisticsCallback(statistics ->
                AppLogger.log("mobile-ffmpeg", String.format("frame: %d, time: %d", statistics.getVideoFrameNumber(), statistics.getTime())));

        final long executionId = FFmpeg.executeAsync(cmd, (executionId1, returnCode) -> {
            onMergeCommandResult(executionId1, returnCode);
        });

        AppLogger.log(logTag, "execFFmpegMergeVideo executionId-" + executionId);
    }

    /**
     * Writes an FFmpeg concat list with one file line per clip to a new temp file and returns its
     * absolute path, or "/" if the file cannot be created or written.
     */
    private String writeConcatListFile(String[] clips) {
        BufferedWriter writer = null;
        File path = null;
        try {
            path = File.createTempFile("ffmpeg-list", ".txt");
            FileOutputStream out = new FileOutputStream(path);
            writer = new BufferedWriter(new OutputStreamWriter(out));

            for (String clip : clips) {
                // Single quotes in a path are closed, escaped and reopened; for example /a/b'c.mp4
                // becomes file '/a/b'\''c.mp4'.
                String line = "file '" + clip.replace("'", "'\\''") + "'\n";
                writer.write(line);
                AppLogger.log(logTag, "Writing to list file: file '" + clip + "'");
            }
        } catch (IOException e) {
            e.printStackTrace();
            return "/";
        } finally {
            // Closing the writer flushes it and closes the underlying file stream.
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        AppLogger.log(logTag, "Wrote list file to " + path.getAbsolutePath());
        return path.getAbsolutePath();
    }

    /**
     * Copies the bundled music asset into the doctor's private folder, replacing any earlier copy,
     * and returns that file for the intro command.
     */
    private File prepareMusicFile() {
        String parentFilePath = VideoJoinerUtils.getPrivateFilePath(getHostActivity(), doctorData.name + doctorData.doctor_id
        );
        String name = "Healhy_Eating_Music.mp3";
        File file = new File(parentFilePath, name);
        boolean mkdirs = !Objects.requireNonNull(file.getParentFile()).exists() && file.getParentFile().mkdirs();

        if (file.exists()) {
            // A stale copy is deleted so a fresh one is written; if deletion fails, the existing
            // file is reused.
            mkdirs = file.delete();
        }
        AppLogger.log(logTag, "mkdirs:" + mkdirs);

        if (!file.exists()) {
            try {
                InputStream is = getAssets().open(name);
                FileOutputStream fos = new FileOutputStream(file);
                copyStream(is, fos);
                is.close();
                fos.close();
            } catch (Exception e) {
                // A copy failure is rethrown unchecked instead of being handled here.
                throw new RuntimeException(e);
            }
        }
        return file;
    }

    /**
     * Renders the intro panel to a PNG, builds the image-plus-music FFmpeg command and starts it;
     * the merge step later reads the initialVideoFile set here.
     */
    private void generateInitialVideo() {
        String parentFilePath = VideoJoinerUtils.getPrivateFilePath(getHostActivity(), doctorData.name + doctorData.doctor_id
        );
        String name = "InitialImage" + ".png";
        initialImageFile = new File(parentFilePath, name);
        boolean mkdirs = !Objects.requireNonNull(initialImageFile.getParentFile()).exists() && initialImageFile.getParentFile().mkdirs();

        // Removes the image left by an earlier run before a new one is written.
        if (initialImageFile.exists()) {
            mkdirs = initialImageFile.delete();
        }

        String videoParentPath = VideoJoinerUtils.getPrivateFilePath(getHostActivity(), doctorData.name + doctorData.doctor_id
        );
        String videoName = "InitialVideo" + ".mp4";
        initialVideoFile = new File(videoParentPath, videoName);
        // Both files share one folder, so this usually just carries over the image's flag; the
        // value is only logged.
        boolean videoMkdirs = !Objects.requireNonNull(initialVideoFile.getParentFile()).exists() ? initialVideoFile.getParentFile().mkdirs() : mkdirs;

        if (initialVideoFile.exists()) {
            videoMkdirs = initialVideoFile.delete();
        }


        AppLogger.log(logTag, "mkdirs:" + videoMkdirs);
        if (initialView != null) {
            // A view that was never measured has no size, so it is measured and laid out at its
            // own size from the origin before drawing; otherwise its current bounds are kept.
            if (initialView.getMeasuredHeight() <= 0) {
                initialView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                initialBitmap = Bitmap.createBitmap(initialView.getMeasuredWidth(), initialView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(initialBitmap);
                initialView.layout(0, 0, initialView.getMeasuredWidth(), initialView.getMeasuredHeight());
                initialView.draw(c);
            } else {
                initialBitmap = Bitmap.createBitmap(initialView.getMeasuredWidth(), initialView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(initialBitmap);
                initialView.layout(initialView.getLeft(), initialView.getTop(), initialView.getRight(), initialView.getBottom());
                initialView.draw(c);
            }
        }

        // Fits the snapshot into 512x640, the same size passed to FFmpeg with -s below.
        Bitmap newBitmap = fitBitmapToSize(initialBitmap, 512, 640);

        saveBitmapAsPng(newBitmap, initialImageFile);

        // The original snapshot is freed once saved; the fitted copy is a separate bitmap.
        if (initialBitmap != null) {
            initialBitmap.recycle();
            initialBitmap = null;
        }

        FfmpegArgs f = new FfmpegArgs();
        // Inputs are the still image and then the music track; the options from FfmpegArgs
        // surround them, and the output is sized to 512x640.
        ffmpegArguments = new String[]{
                "-y",
                f.getInitialOption1(),
                f.getInitialOption2(),
                "-i",
                initialImageFile.getAbsolutePath(),
                "-i",
                prepareMusicFile().getAbsolutePath(),
                f.getInitialOption1(),
                f.getInitialOption2(),
                f.getInitialOption3(),
                f.getInitialOption4(),
                f.getInitialOption5(),
                f.getInitialOption6(),
                f.getInitialOption7(),
                f.getInitialOption8(),
                f.getInitialOption9(),
                f.getInitialOption10(),
                f.getInitialOption11(),
                f.getInitialOption12(),
                f.getInitialOption13(),
                f.getInitialOption14(),
                f.getInitialOption15(),
                f.getInitialOption16(),
                f.getInitialOption17(),
                f.getInitialOption18(),
                "-s",
                "512x640",
                initialVideoFile.getAbsolutePath()
        };
        AppLogger.log(logTag, "cmd:" + Arrays.toString(ffmpegArguments));
        execInitialVideoCommand(ffmpegArguments);
    }

    /**
     * Clears the saved login data and the isLogin flag, then opens the login screen as a fresh
     * task so back navigation cannot return here.
     */
    private void logoutAndOpenLogin() {
        VideoJoinerUtils.saveLoginData(getHostActivity(), null);
        VideoJoinerUtils.saveBooleanPref(getHostActivity(), "isLogin", false);

        Intent intent = new Intent(getHostActivity(), LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Compresses the bitmap to PNG in memory, then writes the bytes to the file; PNG is lossless,
     * so the quality value has no effect.
     */
    public void saveBitmapAsPng(Bitmap bitmap, File file) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            if (!file.exists()) {
                boolean success = file.delete();
                AppLogger.log(logTag, "delete::" + success);
            }
            // Result is only logged; the FileOutputStream below creates or truncates the file
            // either way.
            boolean firleNewFile = file.createNewFile();
            AppLogger.log(logTag, "secondFileNewFile::" + firleNewFile);
            FileOutputStream fos;

            fos = new FileOutputStream(file);


            fos.write(out.toByteArray());
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
            // On any failure the passed bitmap is recycled, so callers must not use it afterwards.
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
    }

    /**
     * Reads and checks the intent extras, wires the buttons, picks the poster for the language and
     * shows the stored profile photo before laying out the poster.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_healthy_eating_and_blood_pressure_frame);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        if (getIntent() != null && getIntent().hasExtra("doctorData")) {
            doctorData = (DoctorData) getIntent().getSerializableExtra("doctorData");
            AppLogger.log(logTag, "doctorData-" + new Gson().toJson(doctorData));
        }

        // The screen cannot work without a doctor and a name, so it closes at once.
        if (doctorData == null) {
            finish();
            return;
        }

        if (TextUtils.isEmpty(doctorData.name)) {

            finish();
            return;
        }

        if (getIntent() != null && getIntent().hasExtra("video_language")) {
            videoLanguage = getIntent().getStringExtra("video_language");
        }

        ImageView iv_back = findViewById(R.id.iv_back);
        iv_back.setVisibility(View.VISIBLE);
        iv_back.setOnClickListener(clickListener);

        TextView tv_title = findViewById(R.id.tv_title);
        tv_title.setText(getString(R.string.title_page_preview));

        Button btn_create_video = findViewById(R.id.btn_create_video);
        btn_create_video.setOnClickListener(clickListener);

        mainForegroundView = findViewById(R.id.img_main_fg);
        posterView = findViewById(R.id.img_frm);
        initialView = findViewById(R.id.view_initial);


        doctorNameView = findViewById(R.id.tv_doctor_name);


        // Matching is case-insensitive; any other value, including the empty default, shows the
        // English poster.
        if (videoLanguage.equalsIgnoreCase("Marathi")) {
            posterView.setImageResource(R.drawable.he_blood_pressure_poster_final_marathi);
        } else if (videoLanguage.equalsIgnoreCase("Assamese")) {
            posterView.setImageResource(R.drawable.he_blood_pressure_poster_final_assame);
        } else if (videoLanguage.equalsIgnoreCase("Telugu")) {
            posterView.setImageResource(R.drawable.he_blood_pressure_poster_final_telagu);
        } else if (videoLanguage.equalsIgnoreCase("Kannada")) {
            posterView.setImageResource(R.drawable.he_blood_pressure_poster_final_kannada);
        } else if (videoLanguage.equalsIgnoreCase("Malayalam")) {
            posterView.setImageResource(R.drawable.he_blood_pressure_poster_final_malayalam);
        } else if (videoLanguage.equalsIgnoreCase("Tamil")) {
            posterView.setImageResource(R.drawable.he_blood_pressure_poster_final_tamil);
        } else if (videoLanguage.equalsIgnoreCase("Odia")) {
            posterView.setImageResource(R.drawable.he_blood_pressure_poster_final_odia);
        } else if (videoLanguage.equalsIgnoreCase("Bengali")) {
            posterView.setImageResource(R.drawable.he_blood_pressure_poster_final_bengali);
        } else if (videoLanguage.equalsIgnoreCase("Punjabi")) {
            posterView.setImageResource(R.drawable.he_blood_pressure_poster_final_punjabi);
        } else if (videoLanguage.equalsIgnoreCase("Gujarati")) {
            posterView.setImageResource(R.drawable.he_blood_pressure_poster_final_gujarati);
        } else if (videoLanguage.equalsIgnoreCase("Hindi")) {
            posterView.setImageResource(R.drawable.he_blood_pressure_poster_final_hindi);
        } else {
            posterView.setImageResource(R.drawable.he_blood_pressure_poster_final_english);
        }


        try {

            // The profile photo comes from the application object; a cast or lookup failure is
            // printed and leaves the photo view unset.
            Globals globals = ((Globals) getHostActivity().getApplicationContext());
            Bitmap bitmap = globals.getProfileBitmap();

            mainForegroundView.setImageBitmap(bitmap);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Called last because the layout listener reads doctorData and the views found above.
        setupPosterLayout();

    }

    /**
     * Downloads the stock video straight into the given file and, on a 200 response with the file
     * present, moves on to building the intro clip; every failure closes the dialog and shows the
     * download alert.
     */
    public void downloadVideo(String fileUrl, File file) {
        AppLogger.log(logTag, "file_url:" + fileUrl);
        if (!VideoJoinerUtils.isNetworkAvailable(getHostActivity())) {
            VideoJoinerUtils.showToast(getHostActivity(), getString(R.string.no_internet));
            showDownloadProgress(false);
            return;
        }
        // Only one request runs at a time; an earlier one is cancelled first.
        if (httpClient != null) {
            httpClient.cancelRequests(getHostActivity(), true);
        }
        httpClient = new AsyncHttpClient(false, 80, 443);
        VideoJoinerUtils.configureHttpClient(getHostActivity(), httpClient);
        httpClient.get(fileUrl, new FileAsyncHttpResponseHandler(file) {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                AppLogger.log(logTag, "FAILURE " + statusCode);
                throwable.printStackTrace();
                showDownloadProgress(false);
                // The partial file is deleted so prepareVideo does not treat it as a cached video
                // on the next attempt.
                file.delete();
                showAlertDialog(getString(R.string.download_alert), getString(R.string.download_error_msg), getString(R.string.btn_ok), (dialog, which) -> dialog.dismiss(), getString(R.string.btn_cancel), (dialog, which) -> dialog.dismiss());
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                AppLogger.log(logTag, "SUCCESS " + statusCode);
                // Any other success status, or a missing file, ends with the same alert as a
                // failure.
                if (statusCode == 200) {
                    if (file.exists()) {
                        showDownloadProgress(false);
                        // The download dialog is cleared first so the preparing dialog is built
                        // with its own message.
                        showPreparingProgress(true);
                        generateInitialVideo();
                    } else {
                        showDownloadProgress(false);
                        showAlertDialog(getString(R.string.download_alert), getString(R.string.download_error_msg), getString(R.string.btn_ok), (dialog, which) -> dialog.dismiss(), getString(R.string.btn_cancel), (dialog, which) -> dialog.dismiss());
                    }
                } else {
                    showDownloadProgress(false);
                    showAlertDialog(getString(R.string.download_alert), getString(R.string.download_error_msg), getString(R.string.btn_ok), (dialog, which) -> dialog.dismiss(), getString(R.string.btn_cancel), (dialog, which) -> dialog.dismiss());
                }
            }
        });
    }

    /**
     * Looks only at the top level of the assets folder; a name inside a subfolder, or a listing
     * error, gives false.
     */
    public boolean isAssetPresent(String fileName) {
        boolean found = false;
        try {
            found = Arrays.asList(Objects.requireNonNull(getResources().getAssets().list(""))).contains(fileName);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        return found;
    }

    /**
     * Chooses where the stock video comes from, in this order: an earlier cached copy, a bundled
     * asset copied into the cache, or a download from the video server; then it starts the intro
     * clip.
     */
    public void prepareVideo() {
        String downloadPrefix = VideoJoinerUtils.getAppStringPref(getHostActivity(), AppConstants.DOWNLOAD_PREFIX_KEY, "");

        // Example: with an empty prefix and language "Hindi" the name is
        // Convert_Healthy_Eating_And_Blood_Pressure_Hindi.mp4, and the same name is used for the
        // asset lookup and the download URL.
        String fileName = downloadPrefix + "Convert_Healthy_Eating_And_Blood_Pressure_" + videoLanguage + ".mp4";

        // Cached in one shared folder rather than per doctor, so any later run in the same
        // language reuses the file.
        String parentFolderPath = VideoJoinerUtils.getPrivateFilePath(getHostActivity(), "DownloadS");
        middleVideoFile = new File(parentFolderPath, fileName);
        if (!Objects.requireNonNull(middleVideoFile.getParentFile()).exists()) {
            boolean mkdirs = middleVideoFile.getParentFile().mkdirs();
            AppLogger.log(logTag, "mkdirs:" + mkdirs);
        }

        if (!middleVideoFile.exists()) {
            AppLogger.log(logTag, "midlleVideoFile exists:"+isAssetPresent(fileName));
            if (isAssetPresent(fileName)) {
                try (InputStream is = getAssets().open(fileName);
                     FileOutputStream fos = new FileOutputStream(middleVideoFile)) {

                    copyStream(is, fos);
                }

                catch (Exception e) {
                    e.printStackTrace();
                    // A half-copied file is removed so it is not taken for a valid cached copy
                    // later.
                    middleVideoFile.delete();
                    showDownloadProgress(false);
                    VideoJoinerUtils.showToast(getHostActivity(), getString(R.string.something_went_wrong));
                    return;
                }

                // Swaps the download dialog for the preparing dialog; clearing comes first because
                // both use the same slot.
                showDownloadProgress(false);
                showPreparingProgress(true);
                generateInitialVideo();
            } else {
                downloadVideo(ApiUrls.getVideoBaseUrl() + fileName, middleVideoFile);
            }
        } else {
            showDownloadProgress(false);
            showPreparingProgress(true);
            generateInitialVideo();
        }

    }


    /**
     * Returns this activity; used wherever the helpers need a context or an activity.
     */
    public AppCompatActivity getHostActivity() {
        return this;
    }
}
