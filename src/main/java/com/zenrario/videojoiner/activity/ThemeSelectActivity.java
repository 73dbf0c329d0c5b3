/*
 * Shows a screen where a doctor's profile photo is set and a video theme is chosen, working on the
 * DoctorData passed in the launching intent. Clicking a theme tile stores the current profile
 * bitmap in the application-wide Globals object and starts a follow-up activity for a result. When
 * that chain returns RESULT_OK, this screen finishes with RESULT_OK too. The photo path runs from
 * a picker dialog through a storage-permission check to the camera or gallery, then a local file,
 * a media scan, a square uCrop crop and a Glide load into the profile view. After cropping, the
 * photo may be posted to a doctor add or update endpoint, whose response can save the doctor to a
 * JSON list in preferences, log out, or offer retry; the fields doctorData, photoFile and
 * profileBitmap carry state between these asynchronous callbacks.
 */
package com.zenrario.videojoiner.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zenrario.tazloc.R;
import com.zenrario.videojoiner.Globals;
import com.zenrario.videojoiner.model.AddDoctorData;
import com.zenrario.videojoiner.model.DoctorData;
import com.zenrario.videojoiner.model.DoctorImageData;
import com.zenrario.videojoiner.utils.AppLogger;
import com.zenrario.videojoiner.utils.AppConstants;
import com.zenrario.videojoiner.utils.VideoJoinerUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.yalantis.ucrop.UCrop;

import app.api.config.ApiUrls;
import app.api.config.FfmpegArgs;
import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ThemeSelectActivity extends AppCompatActivity {

    /**
     * Simple name of the runtime class, used as the tag for every AppLogger call in this activity.
     */
    private final String logTag = this.getClass().getSimpleName();
    /**
     * Client of the most recent upload, kept so the next upload can cancel its pending requests
     * before replacing it.
     */
    private AsyncHttpClient httpClient;
    /**
     * Built lazily on the first showProgress(true) and reused afterwards; hiding it never clears
     * this field.
     */
    private Dialog progressDialog;
    /**
     * Holds the photo picker or the valentine dialog so dismissAlertDialog can close it before
     * another opens; dialogs built by showAlertDialog are not stored here.
     */
    private AlertDialog alertDialog;

    /**
     * Read from the intent in onCreate and non-null once onCreate returns normally, since the
     * activity finishes otherwise. Its photo and valentine fields are changed here and the object
     * is passed on to later activities; a successful upload replaces it with the server's record.
     */
    private DoctorData doctorData;
    /**
     * Assigned in onCreate only on the branch where the doctor name is non-empty; on the other
     * branch the activity finishes.
     */
    private CircularImageView profileImageView;
    private ProgressBar progressBar;
    /**
     * Bitmap currently shown in the profile view, set by the Glide callbacks or copied from
     * Globals. Theme and share clicks are refused while it is null.
     */
    private Bitmap profileBitmap;
    /**
     * Working image file: the camera's output target, or the JPEG copy of a picked image. Its file
     * name is reused as the name of the crop output.
     */
    private File photoFile;


    /**
     * Reads the JSON list stored under the "doctorData" preference and parses it with Gson. It
     * returns a mutable list, empty when nothing is stored, so saveDoctorData can add to it
     * directly.
     */
    private ArrayList<DoctorData> loadSavedDoctors() {
        ArrayList<DoctorData> savedDoctorsList = new ArrayList<>();
        String jsonSavedDoctorList = VideoJoinerUtils.getStringPref(getActivityContext(), "doctorData");
        AppLogger.log(logTag, "doctorData-" + jsonSavedDoctorList);
        if (!TextUtils.isEmpty(jsonSavedDoctorList)) {
            com.google.gson.Gson jsonParser = new com.google.gson.Gson();
            savedDoctorsList = jsonParser.fromJson(jsonSavedDoctorList, new com.google.gson.reflect.TypeToken<List<DoctorData>>() {
            }.getType());
            // Gson yields null for a JSON null, so that case and an empty array such as "[]" both
            // end as a fresh empty list.
            if (savedDoctorsList == null || savedDoctorsList.size() == 0) {
                savedDoctorsList = new ArrayList<>();
            }
        }
        return savedDoctorsList;
    }

    /**
     * Clears the stored login data and the isLogin flag, then starts LoginActivity with NEW_TASK
     * plus CLEAR_TASK, which removes this activity and the rest of its task so Back cannot return
     * here.
     */
    private void logout() {
        VideoJoinerUtils.saveLoginData(getActivityContext(), null);
        VideoJoinerUtils.saveBooleanPref(getActivityContext(), "isLogin", false);
        Intent intentLogin = new Intent(getActivityContext(), LoginActivity.class);
        intentLogin.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intentLogin);
    }

    /**
     * One listener shared by the back button, the camera button, the profile image and every theme
     * tile bound in onCreate; it dispatches on the clicked view's id.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        // Used by the positive button of the "select doctor image" alert: it closes that alert
        // before the picker opens, so the two dialogs do not overlap.
        private void dismissAndShowPhotoPicker(DialogInterface dialog, int which) {
            dialog.dismiss();
            showPhotoPickerDialog();
        }

        @Override
        public void onClick(View v) {
            // Back and the two photo controls work without a photo; every other id goes through
            // the profile-bitmap check below.
            if (v.getId() == R.id.iv_back) {
                onBackPressed();
            } else if (v.getId() == R.id.profile_image || v.getId() == R.id.btn_camera) {
                showPhotoPickerDialog();
            } else {
                // Theme tiles and share need a profile bitmap. Without one, the user gets an alert
                // whose OK button opens the photo picker and whose Cancel only closes it.
                if (profileBitmap != null) {
                    try {
                        // Hands the bitmap to the Application object so later activities can read
                        // it. The cast throws if the application class is not Globals; the catch
                        // prints the error and navigation still goes ahead.
                        Globals g = (Globals) getActivityContext().getApplicationContext();
                        g.setProfileBitmap(profileBitmap);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Each theme branch passes doctorData and usually a video_type label. Most go
                    // to LanguageSelectionActivity; a few go straight to a theme-specific frame
                    // activity. All use CONFIRMATION_RESULT_CODE, so onActivityResult can close
                    // this screen once the chain reports RESULT_OK.
                    if (v.getId() == R.id.view_theme_world_bicycle_month) {
                        Intent intent = new Intent(getActivityContext(), LanguageSelectionActivity.class);
                        intent.putExtra("doctorData", doctorData);
                        intent.putExtra("video_type", "World Bicycle Month");
                        startActivityForResult(intent, AppConstants.CONFIRMATION_RESULT_CODE);
                    } else if (v.getId() == R.id.view_theme_world_bicycle_month_2) {
                        Intent intent = new Intent(getActivityContext(), LanguageSelectionActivity.class);
                        intent.putExtra("doctorData", doctorData);
                        intent.putExtra("video_type", "World Bicycle Month 2");
                        startActivityForResult(intent, AppConstants.CONFIRMATION_RESULT_CODE);
                    } else if (v.getId() == R.id.view_theme_bp_ghar_ghar) {
                        // Same pattern as the other themes, but the target is BPFrameActivity
                        // rather than the language picker.
                        Intent intent = new Intent(getActivityContext(), BPFrameActivity.class);
                        intent.putExtra("doctorData", doctorData);
                        intent.putExtra("video_type", "BP Ghar Ghar");
                        startActivityForResult(intent, AppConstants.CONFIRMATION_RESULT_CODE);
                    } else if (v.getId() == R.id.view_theme_physical_activity) {
                        Intent intent = new Intent(getActivityContext(), PFHFrameActivity.class);
                        intent.putExtra("doctorData", doctorData);
                        intent.putExtra("video_type", "Physical Activity");
                        startActivityForResult(intent, AppConstants.CONFIRMATION_RESULT_CODE);
                    } else if (v.getId() == R.id.view_theme_stretching_in_elderly) {
                        Intent intent = new Intent(getActivityContext(), StretchingInElderlyFrameActivity.class);
                        intent.putExtra("doctorData", doctorData);
                        intent.putExtra("video_type", "Stretching in Elderly");
                        startActivityForResult(intent, AppConstants.CONFIRMATION_RESULT_CODE);
                    } else if (v.getId() == R.id.view_theme_meet_doctors_regularly) {
                        Intent intent = new Intent(getActivityContext(), LanguageSelectionActivity.class);
                        intent.putExtra("doctorData", doctorData);
                        intent.putExtra("video_type", "Meet Doctors Regularly");
                        startActivityForResult(intent, AppConstants.CONFIRMATION_RESULT_CODE);
                    } else if (v.getId() == R.id.view_theme_hospitals_are_safe_place) {
                        Intent intent = new Intent(getActivityContext(), LanguageSelectionActivity.class);
                        intent.putExtra("doctorData", doctorData);
                        intent.putExtra("video_type", "Hospitals are Safe Place");
                        startActivityForResult(intent, AppConstants.CONFIRMATION_RESULT_CODE);
                    } else if (v.getId() == R.id.view_theme_stay_connected) {
                        Intent intent = new Intent(getActivityContext(), LanguageSelectionActivity.class);
                        intent.putExtra("doctorData", doctorData);
                        intent.putExtra("video_type", "Stay Connected to your loved ones");
                        startActivityForResult(intent, AppConstants.CONFIRMATION_RESULT_CODE);
                    } else if (v.getId() == R.id.view_theme_medicine_adherence_in_elderly) {
                        Intent intent = new Intent(getActivityContext(), LanguageSelectionActivity.class);
                        intent.putExtra("doctorData", doctorData);
                        intent.putExtra("video_type", "Medicine Adherence in Elderly");
                        startActivityForResult(intent, AppConstants.CONFIRMATION_RESULT_CODE);
                    } else if (v.getId() == R.id.view_htn_medication_adherence) {
                        Intent intent = new Intent(getActivityContext(), LanguageSelectionActivity.class);
                        intent.putExtra("doctorData", doctorData);
                        intent.putExtra("video_type", "HTN & Medication Adherence");
                        startActivityForResult(intent, AppConstants.CONFIRMATION_RESULT_CODE);
                    } else if (v.getId() == R.id.view_doctor_day) {
                        Intent intent = new Intent(getActivityContext(), DoctorDayFrameActivity.class);
                        intent.putExtra("doctorData", doctorData);
                        startActivityForResult(intent, AppConstants.CONFIRMATION_RESULT_CODE);
                    } else if (v.getId() == R.id.view_theme_hy_stress) {
                        Intent intent = new Intent(getActivityContext(), LanguageSelectionActivity.class);
                        intent.putExtra("doctorData", doctorData);
                        intent.putExtra("video_type", "Hypertension Stress");
                        startActivityForResult(intent, AppConstants.CONFIRMATION_RESULT_CODE);
                    } else if (v.getId() == R.id.view_theme_hy_salt) {
                        Intent intent = new Intent(getActivityContext(), LanguageSelectionActivity.class);
                        intent.putExtra("doctorData", doctorData);
                        intent.putExtra("video_type", "Salt Awareness Week");
                        startActivityForResult(intent, AppConstants.CONFIRMATION_RESULT_CODE);
                    } else if (v.getId() == R.id.view_theme_world_heart_day) {
                        Intent intent = new Intent(getActivityContext(), LanguageSelectionActivity.class);
                        intent.putExtra("doctorData", doctorData);
                        intent.putExtra("video_type", "World Heart Day");
                        startActivityForResult(intent, AppConstants.CONFIRMATION_RESULT_CODE);
                    } else if (v.getId() == R.id.view_theme_healthy_eating_blood_pressure) {
                        Intent intent = new Intent(getActivityContext(), LanguageSelectionActivity.class);
                        intent.putExtra("doctorData", doctorData);
                        intent.putExtra("video_type", "Healthy Eating & Blood Pressure");
                        startActivityForResult(intent, AppConstants.CONFIRMATION_RESULT_CODE);
                    } else if (v.getId() == R.id.view_theme_pfh) {
                        Intent intent = new Intent(getActivityContext(), LanguageSelectionActivity.class);
                        intent.putExtra("doctorData", doctorData);
                        intent.putExtra("video_type", "Physical Fitness & Hypertension");
                        startActivityForResult(intent, AppConstants.CONFIRMATION_RESULT_CODE);
                    } else if (v.getId() == R.id.view_theme_blood_pressure_gauge) {
                        Intent intent = new Intent(getActivityContext(), LanguageSelectionActivity.class);
                        intent.putExtra("doctorData", doctorData);
                        intent.putExtra("video_type", "BP Measurement");
                        startActivityForResult(intent, AppConstants.CONFIRMATION_RESULT_CODE);
                    } else if (v.getId() == R.id.view_theme_valentines_day_gif_1) {
                        showValentineDialog(1);
                    } else if (v.getId() == R.id.view_theme_valentines_day_gif_2) {
                        showValentineDialog(2);
                    } else if (v.getId() == R.id.view_share) {
                        Intent intent = new Intent(getActivityContext(), MergedVideoListActivity.class);
                        intent.putExtra("doctorData", doctorData);
                        startActivity(intent);
                    }
                } else {
                    showAlertDialog(
                            getString(R.string.image_alert),
                            getString(R.string.select_doctor_image),
                            getString(R.string.btn_ok),
                            (dialog, which) -> dismissAndShowPhotoPicker(dialog, which),
                            getString(R.string.btn_cancel),
                            (dialog, which) -> {
                                dialog.dismiss();
                            }
                    );
                }
            }
        }
    };

    /**
     * Hides the progress dialog that processCapturedImage showed, then opens uCrop. photoFile must
     * be set by now, because its path names the crop output; any exception is printed and no crop
     * screen appears.
     */
    private void startCrop(Uri uri) {
        try{
            showProgress(false);
            launchUCrop(uri, photoFile.getAbsolutePath());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs from the media-scan callback with the scanned path and the content uri the scanner
     * reports. imagePath is only logged; the crop source is the reported uri, or a uri built from
     * photoFile when none was reported.
     */
    private void prepareCrop(String imagePath, Uri imageUri) {
        try {
            Uri selectedUri;
            if (imageUri == null) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    selectedUri = FileProvider.getUriForFile(getActivityContext(), getActivityContext().getPackageName() + ".provider", photoFile);
                } else {
                    selectedUri = Uri.fromFile(photoFile);
                }
            } else {
                selectedUri = imageUri;
            }
            final Uri cropUri = selectedUri;

            AppLogger.log(logTag, "Start_Crop_Image imagePath:" + imagePath);
            AppLogger.log(logTag, "Start_Crop_Image imageUri:" + cropUri);

            // Hops to the UI thread through runOnUiThread, because startCrop dismisses a dialog
            // and starts an activity.
            getActivityContext().runOnUiThread(() -> startCrop(cropUri));

        } catch (Exception e) {
            e.printStackTrace();
            // Hides the progress dialog so a failure here does not leave the non-cancelable
            // spinner on screen.
            showProgress(false);
        }
    }

    /**
     * The "continue" choice of the upload-failure alert. Outside debug builds it logs a
     * SELECT_CONTENT analytics event tagged with the doctor id and user id. Analytics errors are
     * caught, so the navigation below always runs.
     */
    private void onContinueClicked() {
        try {
            if (!AppLogger.isDebug) {
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivityContext());
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(doctorData.doctor_id));
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "ThemeSelection" + getString(R.string.str_continue));
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, String.valueOf(VideoJoinerUtils.getUserId(getActivityContext())));
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Opens a fresh instance of this screen with the current doctor data. It then reports
        // RESULT_OK to whichever activity started this instance and finishes it.
        Intent intentHome = new Intent(getActivityContext(), ThemeSelectActivity.class);
        intentHome.putExtra("doctorData", doctorData);
        startActivityForResult(intentHome, AppConstants.CONFIRMATION_RESULT_CODE);
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * The "retry" choice of the upload-failure alert: it logs the same analytics event with the
     * retry label, then repeats the upload with the current doctorData.
     */
    private void onRetryClicked() {
        try {
            if (!AppLogger.isDebug) {
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivityContext());
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(doctorData.doctor_id));
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "ThemeSelection" + getString(R.string.str_retry));
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, String.valueOf(VideoJoinerUtils.getUserId(getActivityContext())));
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        uploadDoctorDetails();
    }

    /**
     * Positive-button handler of the valentine dialog. The dialog is closed first, so when the
     * text is empty the user sees a toast and must tap the tile again.
     */
    private void onValentineTextConfirmed(EditText editText, int valentineGID, DialogInterface dialog, int which) {
        try {
            if (dialog != null) {
                dialog.dismiss();
            }
            try {
                // The text is trimmed before both the check and the save: "  Hi  " is stored as
                // "Hi", and input of spaces only counts as empty.
                if (editText.getText().toString().trim().length() > 0) {
                    doctorData.valentine = editText.getText().toString().trim();
                    // 2 selects the second GIF activity; any other value, including 1, selects the
                    // first.
                    if (valentineGID == 2) {
                        Intent intent = new Intent(getActivityContext(), ValentineGif2Activity.class);
                        intent.putExtra("doctorData", doctorData);
                        startActivityForResult(intent, AppConstants.CONFIRMATION_RESULT_CODE);
                    } else {
                        Intent intent = new Intent(getActivityContext(), ValentineGif1Activity.class);
                        intent.putExtra("doctorData", doctorData);
                        startActivityForResult(intent, AppConstants.CONFIRMATION_RESULT_CODE);
                    }
                } else {
                    VideoJoinerUtils.showToast(getActivityContext(), getString(R.string.val_enter_valentine_text));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens this app's system details page through a "package:" uri, where storage permission can
     * be granted after a permanent denial. onActivityResult has no OPEN_SETTING branch, so after
     * returning the user picks a photo again.
     */
    private void openAppSettingsRead(DialogInterface dialog, int which) {
        dialog.dismiss();
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getActivityContext().getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, AppConstants.OPEN_SETTING);
    }

    /**
     * Performs the same steps as openAppSettingsRead; the pre-Q branch of requestStoragePermission
     * calls this one.
     */
    private void openAppSettingsWrite(DialogInterface dialog, int which) {
        dialog.dismiss();
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getActivityContext().getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, AppConstants.OPEN_SETTING);
    }

    /**
     * Closes the picker and starts the camera flow through the permission check. The view argument
     * only lets this serve as a click-listener method reference.
     */
    private void onCameraOptionClicked(View v) {
        dismissAlertDialog();
        requestCameraPermission();
    }

    /**
     * Closes the picker and starts the gallery flow through the permission check.
     */
    private void onGalleryOptionClicked(View v) {
        dismissAlertDialog();
        requestGalleryPermission();
    }

    /**
     * Builds a non-cancelable dialog with one text field and keeps it in alertDialog, so a later
     * dismissAlertDialog closes it. Any text opened here earlier is restored from
     * doctorData.valentine.
     */
    private void showValentineDialog(int whichValentine) {
        try {
            dismissAlertDialog();
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivityContext());
            alertBuilder.setTitle(R.string.title_enter_valentine_text);
            alertBuilder.setCancelable(false);
            LayoutInflater inflater = getLayoutInflater();
            View newPickerView = inflater.inflate(R.layout.dialog_edit_valentines, null);
            alertBuilder.setView(newPickerView);
            final EditText editText = newPickerView.findViewById(R.id.edt_valentine);
            editText.setHint(R.string.hint_enter_valentine_text);
            final String text = doctorData.valentine;
            // append puts the saved text in the empty field with the cursor at its end; when no
            // text was saved yet, the field shows only the hint.
            if (text != null) {
                editText.append(text);
            }
            alertBuilder.setPositiveButton(R.string.btn_ok, (dialog, which) -> onValentineTextConfirmed(editText, whichValentine, dialog, which));
            alertBuilder.setNegativeButton(R.string.btn_cancel, (dialog, which) -> {
                if (dialog != null) {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            alertDialog = alertBuilder.create();
            alertDialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes any tracked dialog first, so at most one picker is open, then shows a cancelable
     * dialog whose camera and gallery rows lead to the permission helpers.
     */
    private void showPhotoPickerDialog() {
        try {
            dismissAlertDialog();
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivityContext());
            alertBuilder.setCancelable(true);
            LayoutInflater inflater = getLayoutInflater();
            View newPickerView = inflater.inflate(R.layout.dialog_photo_picker, null);
            alertBuilder.setView(newPickerView);

            LinearLayout lnrCamera = newPickerView.findViewById(R.id.lnrcamera);
            lnrCamera.setOnClickListener(this::onCameraOptionClicked);

            LinearLayout lnrGallery = newPickerView.findViewById(R.id.lnrgallery);
            lnrGallery.setOnClickListener(this::onGalleryOptionClicked);

            alertDialog = alertBuilder.create();
            alertDialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a non-cancelable message dialog. A button is added only when both its title and its
     * listener are non-null, so passing null leaves that button out. The dialog stays local and is
     * not stored in alertDialog, so dismissAlertDialog never closes it.
     */
    private void showAlertDialog(String mTitle, String mMessage, String mPositiveTitle, DialogInterface.OnClickListener PosListener, String mNegativeTitle, DialogInterface.OnClickListener NegListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivityContext());
        builder.setTitle(mTitle);
        builder.setCancelable(false);
        builder.setMessage(mMessage);

        if (mPositiveTitle != null && PosListener != null)
            builder.setPositiveButton(mPositiveTitle, PosListener);

        if (mNegativeTitle != null && NegListener != null)
            builder.setNegativeButton(mNegativeTitle, NegListener);

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * With true, shows the screen's own progress dialog, building it once and reusing it
     * afterwards; with false, cancels and hides it. The upload uses the separate dialog from
     * VideoJoinerUtils instead.
     */
    private void showProgress(boolean show) {
        if (show) {
            try {
                if (progressDialog == null) {
                    progressDialog = new Dialog(getActivityContext());
                    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    progressDialog.setContentView(R.layout.custom_dialog_progress);
                    progressDialog.setCancelable(false);
                    Window window = progressDialog.getWindow();
                    // When the dialog has no window, it is still shown, but without the
                    // transparent background, message or custom spinner drawable.
                    if (window != null) {
                        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        TextView progressTextView = window.findViewById(R.id.txt_message);
                        progressTextView.setText(getString(R.string.please_wait));
                        ProgressBar progressBar = window.findViewById(R.id.custom_progress);
                        app.ui.widget.progress.spinner.style.DownloadProgressDrawable downloadProgressDrawable = new app.ui.widget.progress.spinner.style.DownloadProgressDrawable();
                        progressBar.setIndeterminateDrawable(downloadProgressDrawable);
                    }
                }
                // The isShowing check avoids a second show call when progress is requested twice
                // in a row.
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }

            } catch (Exception e) {
                try {
                    e.printStackTrace();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } else {
            try {
                if (progressDialog != null) {
                    progressDialog.cancel();
                    progressDialog.hide();
                }
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Two-button alert used for no network, a failed request, an empty body or an unrecognised
     * response. Continue leads to onContinueClicked; retry leads to onRetryClicked, which uploads
     * again.
     */
    private void showUploadError() {
        VideoJoinerUtils.showTwoButtonAlert(getActivityContext(),
                getString(R.string.title_video_count_update_fail),
                getString(R.string.msg_video_count_update_details_fail),
                getString(R.string.str_continue),
                getString(R.string.str_retry),
                () -> onContinueClicked(),
                () -> onRetryClicked()
        );
    }

    /**
     * Builds multipart params and posts them. A doctor with a non-zero id goes to the update path
     * with its id, and one with id 0 goes to the add path with a formatted name. The photo is
     * attached in both cases when doctorData.photo is set.
     */
    private void uploadDoctorDetails() {
        FfmpegArgs ffmpegArgs = new FfmpegArgs();
        String url;
        RequestParams params = new RequestParams();
        try {
            // If the photo file cannot be opened, the exception is printed and the request goes on
            // without a photo.
            if (!TextUtils.isEmpty(doctorData.photo)) {
                File profilePhotoFile = new File(doctorData.photo);
                FileInputStream inputStream = new FileInputStream(profilePhotoFile);
                // The upload name is the text after the last '/', so "/cache/IMG_1.jpg" becomes
                // "IMG_1.jpg". The content type is always "image/jpg", and the final true lets the
                // library close the stream after sending.
                String fileName = profilePhotoFile.getAbsolutePath().substring(profilePhotoFile.getAbsolutePath().lastIndexOf('/') + 1);
                params.put(ffmpegArgs.getPhotoParam(), inputStream, fileName, "image/jpg", true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // doctor_id 0 marks a doctor the server has not stored yet; any other value is sent as the
        // update key.
        if (doctorData.doctor_id != 0) {
            url = ApiUrls.getBaseUrl() + ApiUrls.getUpdateDoctorPath();
            params.put(ffmpegArgs.doctorIdKey(),
                    doctorData.doctor_id
            );
        } else {
            url = ApiUrls.getBaseUrl() + ApiUrls.getAddDoctorPath();
            if (!TextUtils.isEmpty(doctorData.name)) {
                String doctorName;
                // A leading "dr." in any case is removed before formatting, so "DR. Name" becomes
                // "Name" and then gets the str_dr_name format. "Dr Name" without the dot keeps its
                // prefix.
                if (doctorData.name.toLowerCase().startsWith("dr.")) {
                    doctorName = doctorData.name.substring(3).trim();
                    doctorName = String.format(getString(R.string.str_dr_name), doctorName);
                } else {
                    doctorName = String.format(getString(R.string.str_dr_name), doctorData.name);
                }
                params.put(ffmpegArgs.getNameParam(), doctorName);
            }
        }
        AppLogger.log(logTag, "addDoctorDetails params:" + params.toString());
        AppLogger.log(logTag, "addDoctorDetails url:" + url);
        // Passing true also interrupts requests already running, so a quick retry does not leave
        // two posts for this screen in flight.
        if (httpClient != null) {
            httpClient.cancelRequests(getActivityContext(), true);
        }
        // Arguments: no NoHttpResponseException workaround, port 80 for HTTP and port 443 for
        // HTTPS.
        httpClient = new AsyncHttpClient(false, 80, 443);
        VideoJoinerUtils.configureHttpClient(getActivityContext(), httpClient);
        httpClient.post(getActivityContext(), url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                super.onStart();
                // The shared progress dialog stays up for the whole request; onFinish dismisses
                // it.
                VideoJoinerUtils.showProgressDialog(getActivityContext(), false);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                VideoJoinerUtils.dismissProgressDialog();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String str = null;
                try {
                    // The body is decoded with the charset named by a string resource. If that
                    // name is unsupported, str stays null and the user gets the upload-error
                    // dialog.
                    str = new String(responseBody, getString(R.string.lbl_utf8));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                if (str != null && str.length() > 0) {
                    AppLogger.log(logTag, "addDoctorDetails response:" + str);
                    Type type = new com.google.gson.reflect.TypeToken<AddDoctorData>() {
                    }.getType();
                    AddDoctorData data = VideoJoinerUtils.parseJson(str, type);
                    // Status 8 shows the server message and logs out; 1 with a data record saves
                    // and adopts it; 4 shows the server message or a generic one. Any other code,
                    // or a body that does not parse (data null), opens the retry dialog.
                    if (data != null && data.statuscode == 8) {
                        if (data.msg != null) {
                            VideoJoinerUtils.showToast(getActivityContext(), data.msg);
                        }
                        logout();
                    } else if (data != null && data.statuscode == 1 && data.data != null) {
                        // The record is saved to preferences before doctorData is replaced.
                        // loadProfileImage then reads the photo field of the returned record.
                        saveDoctorData(data.data);
                        doctorData = data.data;
                        loadProfileImage();
                    } else if (data != null && data.statuscode == 4) {
                        if (data.msg != null) {
                            VideoJoinerUtils.showToast(getActivityContext(), data.msg);
                        } else {
                            VideoJoinerUtils.showToast(getActivityContext(), getString(R.string.something_went_wrong));
                        }
                    } else {
                        showUploadError();
                    }
                } else {
                    showUploadError();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                AppLogger.log(logTag, "error:" + error.getMessage());
                // The request also dismisses the shared dialog from onFinish; this earlier call
                // clears it before the error alert opens.
                VideoJoinerUtils.dismissProgressDialog();
                showUploadError();
            }
        });
    }

    /**
     * Adds or replaces a doctor's photo path in the JSON list under "doctorImagePath". Every entry
     * with the same doctor_id is replaced, and the record is appended only when none matched.
     * Example: with [id 5, id 7] stored, id 7 replaces index 1 and id 9 is added as a third entry.
     */
    private void saveDoctorImage(DoctorImageData newDoctorData) {
        ArrayList<DoctorImageData> savedDoctorImageList = new ArrayList<>();
        String jsonSavedDoctorList = VideoJoinerUtils.getStringPref(getActivityContext(), "doctorImagePath");
        AppLogger.log(logTag, "doctorImagePath-" + jsonSavedDoctorList);
        if (!TextUtils.isEmpty(jsonSavedDoctorList)) {
            com.google.gson.Gson jsonParser = new com.google.gson.Gson();
            savedDoctorImageList.addAll(jsonParser.fromJson(jsonSavedDoctorList, new com.google.gson.reflect.TypeToken<List<DoctorImageData>>() {
            }.getType()));
            if (savedDoctorImageList.size() != 0) {
                boolean isAdded = false;
                for (int i = 0; i < savedDoctorImageList.size(); i++) {
                    if (savedDoctorImageList.get(i).doctor_id == newDoctorData.doctor_id) {
                        savedDoctorImageList.set(i, newDoctorData);
                        isAdded = true;
                    }
                }
                if (!isAdded) {
                    savedDoctorImageList.add(newDoctorData);
                }
            } else {
                savedDoctorImageList.add(newDoctorData);
            }
        } else {
            savedDoctorImageList.add(newDoctorData);
        }
        VideoJoinerUtils.saveStringPref(getActivityContext(), "doctorImagePath", new com.google.gson.Gson().toJson(savedDoctorImageList));
    }

    /**
     * Adds or replaces a doctor in the "doctorData" preference list with the same rule: all
     * matches on doctor_id are overwritten, otherwise the record is appended. When the stored list
     * is empty, a one-element list is written.
     */
    private void saveDoctorData(DoctorData newDoctorData) {
        ArrayList<DoctorData> savedDoctorsList = loadSavedDoctors();
        if (savedDoctorsList.size() > 0) {
            boolean isAdded = false;
            for (int i = 0; i < savedDoctorsList.size(); i++) {
                if (savedDoctorsList.get(i).doctor_id == newDoctorData.doctor_id) {
                    savedDoctorsList.set(i, newDoctorData);
                    isAdded = true;
                }
            }
            if (!isAdded) {
                savedDoctorsList.add(newDoctorData);
            }
            VideoJoinerUtils.saveStringPref(getActivityContext(), "doctorData", new com.google.gson.Gson().toJson(savedDoctorsList));
        } else {
            ArrayList<DoctorData> doctorList = new ArrayList<>();
            doctorList.add(newDoctorData);
            VideoJoinerUtils.saveStringPref(getActivityContext(), "doctorData", new com.google.gson.Gson().toJson(doctorList));
        }
    }

    /**
     * The crop output goes to the app cache dir under the working file's name; for example
     * ".../IMG_1.jpg" becomes cacheDir/IMG_1.jpg, and a later crop of a same-named file overwrites
     * it. uCrop returns under UCrop.REQUEST_CROP.
     */
    private void launchUCrop(Uri sourceUri, String path) {
        String fileName = path.substring(path.lastIndexOf('/') + 1);
        AppLogger.log(logTag, "cropImage filename>>" + fileName);

        Uri destinationUri = Uri.fromFile(new File(getCacheDir(), fileName));
        AppLogger.log(logTag, "cropImage sourceUri>>" + sourceUri);
        AppLogger.log(logTag, "cropImage destinationUri>>" + destinationUri);
        UCrop.Options options = new UCrop.Options();
        // Compression quality 80 applies to the saved crop. The 1:1 ratio and the 1024 by 1024 cap
        // make, for example, a crop from a 3000 by 2000 photo come out square and no larger than
        // 1024 on a side.
        options.setCompressionQuality(80);
        options.setToolbarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        options.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        options.setActiveControlsWidgetColor(ContextCompat.getColor(this, R.color.clr_white));
        options.setToolbarWidgetColor(ContextCompat.getColor(this, R.color.clr_white));
        options.setRootViewBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        options.withAspectRatio(1, 1);
        options.withMaxResultSize(1024, 1024);
        UCrop.of(sourceUri, destinationUri)
                .withOptions(options)
                .start(this);
    }

    /**
     * Closes the tracked dialog if it is showing, cancels it, and clears the field, so later calls
     * do nothing until a new dialog is stored. Errors such as a window that is already gone are
     * printed and ignored.
     */
    private void dismissAlertDialog() {
        try {
            if (alertDialog != null) {
                if (alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                alertDialog.cancel();
                alertDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When doctorData.photo is set, Glide loads it as a bitmap while a spinner shows. On success
     * the bitmap is shown and kept; on failure a no-internet toast appears and the Globals bitmap,
     * if any, is used. With no photo, only the Globals bitmap is tried, so profileBitmap may stay
     * null.
     */
    private void loadProfileImage() {
        if (doctorData != null) {
            if (!TextUtils.isEmpty(doctorData.photo)) {
                AppLogger.log(logTag, "photo : " + doctorData.photo);
                progressBar.setVisibility(View.VISIBLE);
                // The activity is the Glide context, so the request follows this activity's
                // lifecycle.
                com.bumptech.glide.Glide.with(ThemeSelectActivity.this)
                        .asBitmap()
                        .load(doctorData.photo)
                        .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.AUTOMATIC)
                        .into(new com.bumptech.glide.request.target.CustomTarget<Bitmap>() {
                            @Override
                            public void onLoadCleared(Drawable errorDrawable) {
                                progressBar.setVisibility(View.GONE);
                                profileImageView.setImageResource(R.drawable.profile_photo);
                            }

                            @Override
                            public void onLoadFailed(Drawable placeholder) {
                                // The base class implementation does nothing; the fallback below
                                // does the real work.
                                super.onLoadFailed(placeholder);
                                progressBar.setVisibility(View.GONE);
                                VideoJoinerUtils.showToast(getActivityContext(),
                                        getString(R.string.no_internet));
                                try {
                                    Globals globals = (Globals) getActivityContext().getApplicationContext();
                                    profileBitmap = globals.getProfileBitmap();
                                    if (profileBitmap != null) {
                                        profileImageView.setImageBitmap(profileBitmap);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                                progressBar.setVisibility(View.GONE);
                                profileImageView.setImageBitmap(resource);
                                profileBitmap = resource;
                            }
                        });
            } else {
                try {
                    Globals globals = (Globals) getActivityContext().getApplicationContext();
                    profileBitmap = globals.getProfileBitmap();
                    if (profileBitmap != null) {
                        profileImageView.setImageBitmap(profileBitmap);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Opens the camera at once if storage access is held. Otherwise it requests access with
     * REQUEST_CODE_CAMERA, and onRequestPermissionsResult calls this method again once access is
     * granted.
     */
    public void requestCameraPermission() {
        if (!hasStoragePermission()) {
            requestStoragePermission(AppConstants.REQUEST_CODE_CAMERA);
        } else {
            openCamera();
        }
    }

    /**
     * Gallery counterpart of requestCameraPermission, using REQUEST_CODE_GALLERY so the permission
     * result returns here.
     */
    public void requestGalleryPermission() {
        if (!hasStoragePermission()) {
            requestStoragePermission(AppConstants.REQUEST_CODE_GALLERY);
        } else {
            openGallery();
        }
    }

    /**
     * Creates the target file before launching, so the camera writes the full-size image straight
     * into photoFile. The request code 222 is matched in onActivityResult. If file creation
     * throws, the exception is printed and no camera starts.
     */
    public void openCamera() {
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            // EXCLUDE_FROM_RECENTS keeps the capture screen out of the recent-apps list, and
            // EXTRA_FINISH_ON_COMPLETION asks the camera to close after one shot.
            intent.putExtra(MediaStore.EXTRA_FINISH_ON_COMPLETION, true);
            photoFile = VideoJoinerUtils.createImageFile(getActivityContext());
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                AppLogger.log(logTag, "SDK >= N " + Build.VERSION_CODES.N);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getActivityContext(), getActivityContext().getPackageName() + ".provider", photoFile));
            } else {
                AppLogger.log(logTag, "SDK: " + Build.VERSION.SDK_INT);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
            }
            startActivityForResult(intent, 222);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for any image through ACTION_GET_CONTENT under request code 333. The result is a uri
     * that onActivityResult copies into a local JPEG file.
     */
    public void openGallery() {
        try {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivityForResult(intent, 333);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * From Q only read access is requested; below Q read and write are requested. The flow asks
     * again when the system would show a rationale, asks once more on the very first attempt, and
     * otherwise treats access as permanently denied and offers the settings page.
     */
    public void requestStoragePermission(int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The "first time" flag defaults to true and is cleared just before the first request.
            // Example: first tap has no rationale and the flag is true, so it asks; after one
            // denial the rationale is true and it asks again; after "don't ask again" both are
            // false and the settings alert appears.
            boolean firstTimeReadPermission = VideoJoinerUtils.getAppBooleanPref(getActivityContext(), "firstTimeReadPermission", Boolean.TRUE);
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivityContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(getActivityContext(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        requestCode);
            } else if (firstTimeReadPermission) {
                VideoJoinerUtils.saveAppBooleanPref(getActivityContext(), "firstTimeReadPermission", Boolean.FALSE);
                ActivityCompat.requestPermissions(getActivityContext(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        requestCode);
            } else {
                showAlertDialog(getString(R.string.permission_alert),
                        getString(R.string.apply_permission_setting),
                        getString(R.string.goto_setting),
                        (dialog, which) -> openAppSettingsRead(dialog, which),
                        getString(R.string.no),
                        (dialog, which) -> dialog.dismiss()
                );

            }

        } else {
            boolean firstTimeWritePermission = VideoJoinerUtils.getAppBooleanPref(getActivityContext(), "firstTimeWritePermission", Boolean.TRUE);
            // Below Q the read rationale is checked before the write rationale, and each of those
            // cases asks only for that single permission. Only the first-time case asks for both.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivityContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(getActivityContext(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        requestCode);
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivityContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(getActivityContext(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            } else if (firstTimeWritePermission) {
                VideoJoinerUtils.saveAppBooleanPref(getActivityContext(), "firstTimeWritePermission", Boolean.FALSE);
                ActivityCompat.requestPermissions(getActivityContext(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                        requestCode);
            } else {
                showAlertDialog(getString(R.string.permission_alert),
                        getString(R.string.apply_permission_setting),
                        getString(R.string.goto_setting),
                        (dialog, which) -> openAppSettingsWrite(dialog, which),
                        getString(R.string.no),
                        (dialog, which) -> dialog.dismiss()
                );
            }
        }
    }


    /**
     * Needs an existing photoFile. It shows progress, then scans the file so the media store
     * indexes it. The scan callback passes the path and the reported uri to prepareCrop, which
     * hides the progress once the crop starts.
     */
    public void processCapturedImage() {
        if (photoFile != null && photoFile.exists()) {
            AppLogger.log(logTag, "Start_Crop_Image image_path::" + photoFile.getAbsolutePath());
            if (photoFile.isFile()) {
                showProgress(true);

                // The MIME type comes from the extension: "/x/IMG_1.jpg" gives ".jpg", the dot is
                // removed, and the result is "image/jpg".
                String mineType = "image/" + photoFile.getAbsolutePath().substring(photoFile.getAbsolutePath().lastIndexOf("."))
                        .replace(".", "");
                AppLogger.log(logTag, "Start_Crop_Image mineType : " + mineType);
                MediaScannerConnection.scanFile(getActivityContext(),
                        new String[]{photoFile.getAbsolutePath()},
                        new String[]{mineType},
                        (path, uri) -> {
                            prepareCrop(path, uri);
                        }
                );
            }
        } else {
            // No usable file: hides any spinner and tells the user no image was found.
            showProgress(false);
            VideoJoinerUtils.showToast(getActivityContext(), getString(R.string.msg_no_images_found));
        }
    }

    /**
     * Writes the bitmap as a JPEG at quality 90 into a new file from createImageFile, starts a
     * media scan without waiting for it, and returns the absolute path. On an IOException it
     * returns an empty path.
     */
    public String saveBitmapToFile(Bitmap b) {
        if (b == null) return "";   // not a decodable image: the caller finds no file and says so
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Compression happens in memory before any file exists, so a failure to create the file
        // loses only these bytes.
        b.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        try {
            File file = VideoJoinerUtils.createImageFile(getActivityContext());
            try (FileOutputStream fo = new FileOutputStream(file)) {
                fo.write(bytes.toByteArray());
            }
            String mineType = "image/" + file.getAbsolutePath().substring(file.getAbsolutePath().lastIndexOf(".")).replace(".", "");
            AppLogger.log(logTag, "saveImage mineType : " + mineType);
            MediaScannerConnection.scanFile(this, new String[]{file.getAbsolutePath()}, new String[]{mineType}, null);
            AppLogger.log(logTag, "File Saved::--->" + file.getAbsolutePath());
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Dispatches the theme chain, the camera (222), the gallery (333) and uCrop. Other request
     * codes, including OPEN_SETTING, are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK from the chain is passed up and closes this screen; any other result leaves
        // the user here to pick another theme.
        if (requestCode == AppConstants.CONFIRMATION_RESULT_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        } else if (requestCode == 222) {
            if (resultCode == Activity.RESULT_OK) {
                // When the camera wrote nothing to the target file but the result carries a data
                // uri, the image is read from that uri and saved again as a JPEG.
                if (photoFile == null || !photoFile.exists()) {
                    if (data != null && data.getData() != null) {
                        Uri selectedImage = data.getData();
                        try (InputStream imageStream = getContentResolver().openInputStream(selectedImage)) {

                            final Bitmap bitmap = BitmapFactory.decodeStream(imageStream);
                            String realPath = saveBitmapToFile(bitmap);
                            photoFile = new File(realPath);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (photoFile != null && photoFile.exists()) {
                    processCapturedImage();
                } else {
                    VideoJoinerUtils.showToast(getActivityContext(), getString(R.string.msg_no_images_found));
                }
            }
        } else if (requestCode == 333) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null && data.getData() != null) {
                    Uri selectedImage = data.getData();
                    try (InputStream imageStream = getContentResolver().openInputStream(selectedImage)) {
                        final Bitmap bitmap = BitmapFactory.decodeStream(imageStream);
                        String realPath = saveBitmapToFile(bitmap);
                        photoFile = new File(realPath);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (photoFile != null && photoFile.exists()) {
                    processCapturedImage();
                } else {
                    VideoJoinerUtils.showToast(getActivityContext(), getString(R.string.msg_no_images_found));
                }
            }
        } else if (requestCode == UCrop.REQUEST_CROP) {
            if (resultCode == Activity.RESULT_OK) {
                // A crop that was cancelled or produced no output leaves the current photo
                // untouched.
                if (data != null && UCrop.getOutput(data) != null) {
                    try {
                        progressBar.setVisibility(View.VISIBLE);
                        com.bumptech.glide.Glide.with(ThemeSelectActivity.this)
                                .asBitmap()
                                .load(UCrop.getOutput(data))
                                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                                .skipMemoryCache(true)
                                .into(new com.bumptech.glide.request.target.CustomTarget<Bitmap>() {
                                    @Override
                                    public void onLoadCleared(Drawable errorDrawable) {
                                        progressBar.setVisibility(View.GONE);
                                        profileImageView.setImageResource(R.drawable.profile_photo);
                                    }

                                    @Override
                                    public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                                        progressBar.setVisibility(View.GONE);
                                        profileImageView.setImageBitmap(resource);
                                        profileBitmap = resource;
                                        // The cropped file in the cache dir becomes the doctor's
                                        // photo path, which the upload and the next activities
                                        // use.
                                        doctorData.photo = Objects.requireNonNull(UCrop.getOutput(data)).getPath();
                                        // When the "is_uploaded_file" flag is set, the photo is
                                        // uploaded, or the retry dialog opens if there is no
                                        // network. Otherwise, an existing doctor's path is saved
                                        // locally by id; a new doctor's photo is kept only in
                                        // doctorData.
                                        if (!TextUtils.isEmpty(doctorData.photo) && VideoJoinerUtils.getBooleanPref(getActivityContext(), "is_uploaded_file")) {
                                            if (VideoJoinerUtils.isNetworkAvailable(getActivityContext())) {
                                                uploadDoctorDetails();
                                            } else {
                                                showUploadError();
                                            }
                                        } else if (!TextUtils.isEmpty(doctorData.photo) && doctorData.doctor_id != 0) {
                                            DoctorImageData doctorImageData = new DoctorImageData();
                                            doctorImageData.doctor_id = doctorData.doctor_id;
                                            doctorImageData.photo = doctorData.photo;
                                            saveDoctorImage(doctorImageData);
                                        }
                                    }
                                });

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Requires a DoctorData extra with a non-empty name and finishes otherwise. It binds the
     * shared listener to every tile, hides a fixed group, shows the rest according to preference
     * flags, and then loads the profile image.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theme_select);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        if (getIntent() != null && getIntent().hasExtra("doctorData")) {
            doctorData = (DoctorData) getIntent().getSerializableExtra("doctorData");
            AppLogger.log(logTag, "doctorData-" + new com.google.gson.Gson().toJson(doctorData));
        }
        // The early return stops the code below from reading fields of a missing doctor.
        if (doctorData == null) {
            finish();
            return;
        }
        ImageView iv_back = findViewById(R.id.iv_back);
        iv_back.setVisibility(View.VISIBLE);
        iv_back.setOnClickListener(clickListener);

        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(getString(R.string.theme));

        TextView tv_doctor_name = findViewById(R.id.tv_doctor_name);
        if (!TextUtils.isEmpty(doctorData.name)) {
            String doctorName;
            // Applies the same "dr." removal as the upload, so "dr. Name" becomes "Name". The
            // result goes into str_dr_name, then into str_video_associate.
            if (doctorData.name.toLowerCase().startsWith("dr.")) {
                doctorName = doctorData.name.substring(3).trim();
                doctorName = String.format(getString(R.string.str_dr_name), doctorName);
            } else {
                doctorName = String.format(getString(R.string.str_dr_name), doctorData.name);
            }
            tv_doctor_name.setText(String.format(getString(R.string.str_video_associate), doctorName));

            ImageView btn_camera = findViewById(R.id.btn_camera);
            btn_camera.setOnClickListener(clickListener);

            profileImageView = findViewById(R.id.profile_image);
            profileImageView.setOnClickListener(clickListener);
            progressBar = findViewById(R.id.progress_bar_profile_image);

            // The next nine tiles get the listener but are always hidden, whatever the preferences
            // say.
            RelativeLayout view_theme_blood_pressure_gauge = findViewById(R.id.view_theme_blood_pressure_gauge);
            view_theme_blood_pressure_gauge.setOnClickListener(clickListener);
            view_theme_blood_pressure_gauge.setVisibility(View.GONE);
            RelativeLayout view_theme_healthy_eating_blood_pressure = findViewById(R.id.view_theme_healthy_eating_blood_pressure);
            view_theme_healthy_eating_blood_pressure.setOnClickListener(clickListener);
            view_theme_healthy_eating_blood_pressure.setVisibility(View.GONE);
            RelativeLayout view_theme_world_heart_day = findViewById(R.id.view_theme_world_heart_day);
            view_theme_world_heart_day.setOnClickListener(clickListener);
            view_theme_world_heart_day.setVisibility(View.GONE);
            RelativeLayout view_theme_pfh = findViewById(R.id.view_theme_pfh);
            view_theme_pfh.setOnClickListener(clickListener);
            view_theme_pfh.setVisibility(View.GONE);
            RelativeLayout view_theme_valentines_day_gif_1 = findViewById(R.id.view_theme_valentines_day_gif_1);
            view_theme_valentines_day_gif_1.setOnClickListener(clickListener);
            view_theme_valentines_day_gif_1.setVisibility(View.GONE);
            RelativeLayout view_theme_valentines_day_gif_2 = findViewById(R.id.view_theme_valentines_day_gif_2);
            view_theme_valentines_day_gif_2.setOnClickListener(clickListener);
            view_theme_valentines_day_gif_2.setVisibility(View.GONE);
            RelativeLayout view_theme_hy_salt = findViewById(R.id.view_theme_hy_salt);
            view_theme_hy_salt.setOnClickListener(clickListener);
            view_theme_hy_salt.setVisibility(View.GONE);
            RelativeLayout view_theme_hy_stress = findViewById(R.id.view_theme_hy_stress);
            view_theme_hy_stress.setOnClickListener(clickListener);
            view_theme_hy_stress.setVisibility(View.GONE);
            RelativeLayout view_theme_world_bicycle_month = findViewById(R.id.view_theme_world_bicycle_month);
            view_theme_world_bicycle_month.setOnClickListener(clickListener);
            view_theme_world_bicycle_month.setVisibility(View.GONE);
            // From here on, each tile is shown only when its own boolean preference key is true.
            RelativeLayout view_theme_bp_ghar_ghar = findViewById(R.id.view_theme_bp_ghar_ghar);
            view_theme_bp_ghar_ghar.setOnClickListener(clickListener);
            if (VideoJoinerUtils.getBooleanPref(getActivityContext(), "is_bp_ghar_ghar")) {
                view_theme_bp_ghar_ghar.setVisibility(View.VISIBLE);
            } else {
                view_theme_bp_ghar_ghar.setVisibility(View.GONE);
            }

            RelativeLayout view_theme_stretching_in_elderly = findViewById(R.id.view_theme_stretching_in_elderly);
            view_theme_stretching_in_elderly.setOnClickListener(clickListener);
            if (VideoJoinerUtils.getBooleanPref(getActivityContext(), "is_stretching_in_elderly")) {
                view_theme_stretching_in_elderly.setVisibility(View.VISIBLE);
            } else {
                view_theme_stretching_in_elderly.setVisibility(View.GONE);
            }

            RelativeLayout view_theme_physical_activity = findViewById(R.id.view_theme_physical_activity);
            view_theme_physical_activity.setOnClickListener(clickListener);
            if (VideoJoinerUtils.getBooleanPref(getActivityContext(), "is_physical_activity")) {
                view_theme_physical_activity.setVisibility(View.VISIBLE);
            } else {
                view_theme_physical_activity.setVisibility(View.GONE);
            }

            RelativeLayout view_theme_world_bicycle_month_2 = findViewById(R.id.view_theme_world_bicycle_month_2);
            view_theme_world_bicycle_month_2.setOnClickListener(clickListener);
            if (VideoJoinerUtils.getBooleanPref(getActivityContext(), "is_world_bicycle_month")) {
                view_theme_world_bicycle_month_2.setVisibility(View.VISIBLE);
            } else {
                view_theme_world_bicycle_month_2.setVisibility(View.GONE);
            }

            RelativeLayout view_htn_medication_adherence = findViewById(R.id.view_htn_medication_adherence);
            view_htn_medication_adherence.setOnClickListener(clickListener);
            if (VideoJoinerUtils.getBooleanPref(getActivityContext(), "is_htn_medication_adherence")) {
                view_htn_medication_adherence.setVisibility(View.VISIBLE);
            } else {
                view_htn_medication_adherence.setVisibility(View.GONE);
            }

            RelativeLayout view_doctor_day = findViewById(R.id.view_doctor_day);
            view_doctor_day.setOnClickListener(clickListener);
            if (VideoJoinerUtils.getBooleanPref(getActivityContext(), "is_doctor_day")) {
                view_doctor_day.setVisibility(View.VISIBLE);
            } else {
                view_doctor_day.setVisibility(View.GONE);
            }

            RelativeLayout view_theme_meet_doctors_regularly = findViewById(R.id.view_theme_meet_doctors_regularly);
            view_theme_meet_doctors_regularly.setOnClickListener(clickListener);
            if (VideoJoinerUtils.getBooleanPref(getActivityContext(), "is_meet_doctors_regularly")) {
                view_theme_meet_doctors_regularly.setVisibility(View.VISIBLE);
            } else {
                view_theme_meet_doctors_regularly.setVisibility(View.GONE);
            }

            RelativeLayout view_theme_hospitals_are_safe_place = findViewById(R.id.view_theme_hospitals_are_safe_place);
            view_theme_hospitals_are_safe_place.setOnClickListener(clickListener);
            if (VideoJoinerUtils.getBooleanPref(getActivityContext(), "is_hospitals_are_safe_place")) {
                view_theme_hospitals_are_safe_place.setVisibility(View.VISIBLE);
            } else {
                view_theme_hospitals_are_safe_place.setVisibility(View.GONE);
            }

            RelativeLayout view_theme_stay_connected = findViewById(R.id.view_theme_stay_connected);
            view_theme_stay_connected.setOnClickListener(clickListener);
            if (VideoJoinerUtils.getBooleanPref(getActivityContext(), "is_stay_connected")) {
                view_theme_stay_connected.setVisibility(View.VISIBLE);
            } else {
                view_theme_stay_connected.setVisibility(View.GONE);
            }

            RelativeLayout view_theme_medicine_adherence_in_elderly = findViewById(R.id.view_theme_medicine_adherence_in_elderly);
            view_theme_medicine_adherence_in_elderly.setOnClickListener(clickListener);
            if (VideoJoinerUtils.getBooleanPref(getActivityContext(), "is_medicine_adherence_in_elderly")) {
                view_theme_medicine_adherence_in_elderly.setVisibility(View.VISIBLE);
            } else {
                view_theme_medicine_adherence_in_elderly.setVisibility(View.GONE);
            }

            // The share tile gets only the listener; its visibility is left as the layout sets it.
            RelativeLayout view_share = findViewById(R.id.view_share);
            view_share.setOnClickListener(clickListener);

            // Must run after profileImageView and progressBar are assigned above, because the load
            // callbacks use both.
            loadProfileImage();
        } else {
            // A doctor with no name cannot fill the title text, so the screen closes.
            finish();
        }
    }


    /**
     * Ignores grantResults and checks the current permission state again. Once access is held, it
     * re-enters the matching request method, which now opens the camera or gallery; a denial or an
     * unknown request code does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (hasStoragePermission()) {
            if (requestCode == AppConstants.REQUEST_CODE_GALLERY) {
                requestGalleryPermission();
            } else if (requestCode == AppConstants.REQUEST_CODE_CAMERA) {
                requestCameraPermission();
            }
        }
    }

    /**
     * Below M, permissions are granted at install time, so this returns true. From M to P it needs
     * both read and write access; from Q, read access alone is enough. Example: API 28 with only
     * read granted returns false.
     */
    public boolean hasStoragePermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Pre-Marshmallow
            return true;
        } else {
            // Marshmallow+
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    return true;
                } else {
                    if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        return true;
                    } else {
                        return false;
                    }
                }
            } else {
                return false;
            }
        }

    }

    /**
     * Returns this activity typed as AppCompatActivity; lambdas and inner classes call it wherever
     * a context or activity is needed.
     */
    public AppCompatActivity getActivityContext() {
        return this;
    }
}
