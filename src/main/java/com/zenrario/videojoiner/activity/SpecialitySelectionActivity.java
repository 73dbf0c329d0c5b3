/*
 * Lets the user pick a speciality for a doctor, then saves the doctor on the server. onCreate
 * needs a DoctorData extra with a non-empty name, then fills the list from a JSON array of names
 * in shared preferences, always ending with a free-text Other row. Tapping a row selects it; the
 * Other row instead opens a dialog whose text is inserted at the top and selected. Next copies the
 * selection into doctorData and posts it with addOrUpdateDoctor. A successful reply is cached in
 * the stored doctor list before moving on to ThemeSelectActivity, while failures offer Continue
 * (move on anyway) or Retry (post again).
 */
package com.zenrario.videojoiner.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zenrario.tazloc.R;
import com.zenrario.videojoiner.adapter.SpecialityListAdapter;
import com.zenrario.videojoiner.model.AddDoctorData;
import com.zenrario.videojoiner.model.DoctorData;
import com.zenrario.videojoiner.model.SpecialitySelectionData;
import com.zenrario.videojoiner.utils.AppConstants;
import com.zenrario.videojoiner.utils.AppLogger;
import com.zenrario.videojoiner.utils.VideoJoinerUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import app.api.config.ApiUrls;
import app.api.config.FfmpegArgs;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class SpecialitySelectionActivity extends AppCompatActivity {

    /**
     * Rows shown by the adapter: loadSpecialities fills it and addCustomSpeciality prepends to it.
     */
    private final ArrayList<SpecialitySelectionData> specialityItems = new ArrayList<>();
    /**
     * Client of the latest request; addOrUpdateDoctor cancels the previous request before
     * replacing it.
     */
    private AsyncHttpClient httpClient;
    private final String TAG = this.getClass().getSimpleName();
    private DoctorData doctorData;
    private RecyclerView specialityList;
    private SpecialityListAdapter specialityAdapter;
    private AlertDialog dialog;
    /**
     * Name of the chosen speciality; while empty, Next only shows a toast.
     */
    private String selectedSpeciality = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speciality_selection);
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        ImageView backBtn = findViewById(R.id.iv_back);
        backBtn.setOnClickListener(clickListener);
        backBtn.setVisibility(View.VISIBLE);

        Button nextBtn = findViewById(R.id.btn_next);
        nextBtn.setOnClickListener(clickListener);

        TextView toolbarTitle = findViewById(R.id.tv_title);
        toolbarTitle.setText(getString(R.string.str_speciality));

        if (getIntent() != null && getIntent().hasExtra("doctorData")) {
            doctorData = (DoctorData) getIntent().getSerializableExtra("doctorData");
            AppLogger.log(TAG, "doctorData-" + new Gson().toJson(doctorData));
        }

        if (doctorData == null) {
            finish();
            return;
        }

        // A doctor record with an empty name is rejected the same way as a missing one.
        if (TextUtils.isEmpty(doctorData.name)) {
            finish();
            return;
        }

        // Rows are loaded before the adapter is built, so the first setSpecialities call already
        // has every row.
        loadSpecialities();

        specialityList = findViewById(R.id.list_speciality_selection);

        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 1, GridLayoutManager.VERTICAL, false);
        specialityList.setLayoutManager(gridLayoutManager);
        specialityList.setItemAnimator(new DefaultItemAnimator());
        specialityAdapter = new SpecialityListAdapter(getActivity());
        specialityList.setAdapter(specialityAdapter);
        specialityAdapter.setSpecialities(specialityItems);

        specialityAdapter.setListener((position, view) -> onSpecialityClicked(position, view));
    }

    private void showUpdateFailDialog() {
        // Continue moves on to ThemeSelectActivity with the data as sent; Retry posts the same
        // doctor data again.
        VideoJoinerUtils.showTwoButtonAlert(getActivity(), getString(R.string.title_video_count_update_fail), getString(R.string.msg_video_count_update_details_fail), getString(R.string.str_continue), getString(R.string.str_retry),
                () -> onContinueClicked(), () -> onRetryClicked());
    }

    /**
     * Upserts item into the doctor list cached under the doctorData preference and writes the
     * whole list back as JSON. For example, stored ids [3, 7] with item id 7 stay two entries with
     * the second replaced, while item id 9 gives [3, 7, 9].
     */
    private void saveDoctorData(DoctorData item) {
        ArrayList<DoctorData> doctors = loadSavedDoctors();
        if (doctors.size() > 0) {
            boolean isUpdated = false;
            for (int i = 0; i < doctors.size(); i++) {
                DoctorData tmp = doctors.get(i);
                // The loop does not stop at the first match, so every entry sharing the id is
                // replaced.
                if (tmp.doctor_id == item.doctor_id) {
                    doctors.set(i, item);
                    isUpdated = true;
                }
            }
            if (!isUpdated) {
                doctors.add(item);
            }
            VideoJoinerUtils.saveStringPref(getActivity(), "doctorData", new Gson().toJson(doctors));
        } else {
            // With nothing stored, a one-element list is written.
            ArrayList<DoctorData> dataList = new ArrayList<>();
            dataList.add(item);
            VideoJoinerUtils.saveStringPref(getActivity(), "doctorData", new Gson().toJson(dataList));
        }

    }

    /**
     * Send the doctor details, with the photo if uploaded, to the server
     */
    private void addOrUpdateDoctor() {
        String url;
        String doctorName;
        FfmpegArgs ffmpegArgs = new FfmpegArgs();
        RequestParams requestParams = new RequestParams();

        // The name is sent through the str_dr_name format; a leading dr. in any letter case is
        // stripped and trimmed first, so Dr.  X and X produce the same string.
        if (!TextUtils.isEmpty(doctorData.name)) {
            if (doctorData.name.toLowerCase().startsWith("dr.")) {
                String tmpName = doctorData.name.substring(3).trim();
                doctorName = String.format(getString(R.string.str_dr_name), tmpName);
            } else {
                doctorName = String.format(getString(R.string.str_dr_name), doctorData.name);
            }
            requestParams.put(ffmpegArgs.getNameParam(), doctorName);
        }
        if (!TextUtils.isEmpty(doctorData.speciality)) {
            requestParams.put(ffmpegArgs.getSpecialityParam(), doctorData.speciality);
        }
        try {
            // The photo is attached only when the is_uploaded_file flag is set; if the file cannot
            // be opened, the exception is caught and the request goes out without it.
            if (!TextUtils.isEmpty(doctorData.photo) && VideoJoinerUtils.getBooleanPref(getActivity(), "is_uploaded_file")) {
                File file = new File(doctorData.photo);
                FileInputStream fileInputStream = new FileInputStream(file);
                // Takes the last path segment, e.g. /a/b/p.jpg gives p.jpg.
                String fileName = file.getAbsolutePath().substring(file.getAbsolutePath().lastIndexOf('/') + 1);
                requestParams.put(ffmpegArgs.getPhotoParam(), fileInputStream, fileName, "image/jpg", true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A doctor_id of 0 selects the add endpoint and sends no id; any other id is sent as a
        // parameter to the update endpoint.
        if (doctorData.doctor_id == 0) {
            url = ApiUrls.getBaseUrl() + ApiUrls.getAddDoctorPath();
        } else {
            requestParams.put(ffmpegArgs.doctorIdKey(), doctorData.doctor_id);
            url = ApiUrls.getBaseUrl() + ApiUrls.getUpdateDoctorPath();
        }
        AppLogger.log(TAG, "addUpdateDoctorDetails url:" + url);
        AppLogger.log(TAG, "addUpdateDoctorDetails params:" + requestParams.toString());
        // Cancels any earlier in-flight request from this activity before a new client is created,
        // so a retry does not leave two replies pending.
        if (httpClient != null)
            httpClient.cancelRequests(getActivity(), true);
        // Keep the default certificate validation for HTTPS
        httpClient = new AsyncHttpClient(false, 80, 443);
        VideoJoinerUtils.configureHttpClient(getActivity(), httpClient);
        httpClient.post(getActivity(), url, requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                // A progress dialog is shown on start and dismissed in onFinish.
                VideoJoinerUtils.showProgressDialog(getActivity(), false);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                VideoJoinerUtils.dismissProgressDialog();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {


                String response = null;
                try {
                    // The body is decoded with the charset named by lbl_utf8; if decoding fails,
                    // response stays null and the fail dialog is shown.
                    response = new String(responseBody, getString(R.string.lbl_utf8));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                if (response != null && response.length() > 0) {
                    AppLogger.log(TAG, "AddDoctorData response:" + response);
                    Type type = new TypeToken<AddDoctorData>() {
                    }.getType();
                    AddDoctorData addDoctorResponse = VideoJoinerUtils.parseJson(response, type);
                    // statuscode 8 clears login and opens LoginActivity; 1 with data caches the
                    // returned doctor and moves on; 4 only shows the server message; anything
                    // else, including JSON that does not parse, shows the Continue/Retry dialog.
                    if (addDoctorResponse != null && addDoctorResponse.statuscode == 8) {
                        if (addDoctorResponse.msg != null) {
                            VideoJoinerUtils.showToast(getActivity(), addDoctorResponse.msg);
                        }
                        navigateToLogin();
                    } else if (addDoctorResponse != null && addDoctorResponse.statuscode == 1 && addDoctorResponse.data != null) {
                        DoctorData doctorData = addDoctorResponse.data;
                        if (doctorData != null) {
                            saveDoctorData(doctorData);
                            // The field takes the returned record, so ThemeSelectActivity receives
                            // the server's copy rather than the one sent.
                            SpecialitySelectionActivity.this.doctorData = addDoctorResponse.data;
                            Intent intent = new Intent(getActivity(), ThemeSelectActivity.class);
                            intent.putExtra("doctorData", SpecialitySelectionActivity.this.doctorData);
                            startActivityForResult(intent, AppConstants.REQUEST_CODE);
                            // RESULT_OK is set before finish so the caller receives it.
                            setResult(Activity.RESULT_OK);
                            finish();
                        }
                    } else if (addDoctorResponse != null && addDoctorResponse.statuscode == 4) {
                        if (addDoctorResponse.msg != null) {
                            VideoJoinerUtils.showToast(getActivity(), addDoctorResponse.msg);
                        }
                    } else {
                        showUpdateFailDialog();
                    }
                } else {
                    showUpdateFailDialog();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable error) {

                AppLogger.log(TAG, "error:" + error.getMessage());
                // The progress dialog is dismissed here as well as in onFinish.
                VideoJoinerUtils.dismissProgressDialog();
                showUpdateFailDialog();
            }
        });
    }

    /**
     * Dismiss the speciality input dialog
     */
    private void dismissDialog() {
        try {
            if (dialog != null) {
                if (dialog.isShowing())
                    dialog.dismiss();
                // Dismiss, cancel and clear, so showSpecialityInputDialog always builds a new
                // dialog.
                dialog.cancel();
                dialog = null;
            }}catch (Exception e){e.printStackTrace();}
    }


    /**
     * Load the stored doctor details from the shared pref
     */
    private ArrayList<DoctorData> loadSavedDoctors() {
        // Never returns null: nothing stored, a JSON null or an empty array all yield a new empty
        // list.
        ArrayList<DoctorData> doctorArrayList = new ArrayList<>();
        String tmp = VideoJoinerUtils.getStringPref(getActivity(), "doctorData");
        AppLogger.log(TAG, "doctorData-" + tmp);
        if (TextUtils.isEmpty(tmp)) {
            return doctorArrayList;
        }
        Type listType = new TypeToken<List<DoctorData>>() {
        }.getType();
        Gson gson = new Gson();
        doctorArrayList = gson.fromJson(tmp, listType);
        if (doctorArrayList == null || doctorArrayList.size() == 0) {
            doctorArrayList = new ArrayList<>();
        }
        return doctorArrayList;
    }

    /**
     * Clear the login data and navigate to the login screen
     */
    private void navigateToLogin() {
        // Login data is cleared and isLogin set false before the new-task and clear-task flags
        // empty the back stack.
        VideoJoinerUtils.saveLoginData(getActivity(), null);
        VideoJoinerUtils.saveBooleanPref(getActivity(), "isLogin", false);
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    private void onSpecialityClicked(int position, View view) {
        SpecialitySelectionData item = (SpecialitySelectionData) view.getTag();
        if (item != null) {
            AppLogger.log(TAG, "speciality_name:" + item.speciality_name);
            // The sentinel row added by addOtherOption is matched by its text, ignoring case, and
            // opens the free-text dialog instead of being selected.
            if (item.speciality_name.equalsIgnoreCase("Other...Typing option")) {
                showSpecialityInputDialog();
            } else {
                selectedSpeciality = item.speciality_name;
                specialityAdapter.selectSpeciality(selectedSpeciality);
            }
        }
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Next needs a selection and stores it on doctorData before posting.
            if (v.getId() == R.id.iv_back)
                onBackPressed();
            else if (v.getId() == R.id.btn_next) {
                if (TextUtils.isEmpty(selectedSpeciality)) {
                    VideoJoinerUtils.showToast(getActivity(), getString(R.string.msg_select_speciality));
                } else {
                    doctorData.speciality = selectedSpeciality;
                    addOrUpdateDoctor();
                }
            }
        }

    };

    /**
     * Trimmed text becomes a new unselected row at index 0 and is selected at once; blank or
     * whitespace-only input only shows a toast. Entering the same text twice gives two rows.
     */
    private void addCustomSpeciality(EditText specialityText, DialogInterface dialog, int id) {
        try {
            if (dialog != null) {
                dialog.dismiss();
            }
            try {
                if (specialityText.getText().toString().trim().length() > 0) {
                    SpecialitySelectionData newData = new SpecialitySelectionData();
                    newData.speciality_name = specialityText.getText().toString().trim();
                    newData.isSelected = false;
                    specialityItems.add(0, newData);
                    specialityAdapter.setSpecialities(specialityItems);
                    selectedSpeciality = newData.speciality_name;
                    specialityAdapter.selectSpeciality(selectedSpeciality);
                } else {
                    VideoJoinerUtils.showToast(getActivity(), getString(R.string.val_enter_speciality_text));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }catch (Exception e){e.printStackTrace();}
    }

    private void onContinueClicked() {
        try {
            // The analytics event is sent only when AppLogger.isDebug is false, and any failure
            // there is caught so navigation still happens.
            if(!AppLogger.isDebug) {
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(doctorData.doctor_id));
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "SpecialitySelection" + getString(R.string.str_continue));
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, String.valueOf(VideoJoinerUtils.getUserId(getActivity())));
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            }}catch (Exception e){e.printStackTrace();}
        Intent intent = new Intent(getActivity(), ThemeSelectActivity.class);
        intent.putExtra("doctorData", doctorData);
        // Same hand-off as a successful reply, but with doctorData as it was sent.
        startActivityForResult(intent, AppConstants.REQUEST_CODE);
        setResult(Activity.RESULT_OK);
        finish();
    }
    private void onRetryClicked() {
        try {
            if(!AppLogger.isDebug) {
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(doctorData.doctor_id));
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "SpecialitySelection" + getString(R.string.str_retry));
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, String.valueOf(VideoJoinerUtils.getUserId(getActivity())));
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            }}catch (Exception e){e.printStackTrace();}
        // Retry repeats the whole request, including reopening the photo file.
        addOrUpdateDoctor();
    }

    private void addOtherOption() {
        SpecialitySelectionData item = new SpecialitySelectionData();
        // This text must match the check in onSpecialityClicked.
        item.speciality_name = "Other...Typing option";
        item.isSelected = false;
        specialityItems.add(item);
    }

    private void showSpecialityInputDialog() {
        try {
            dismissDialog();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.title_enter_speciality_text);
            // Not cancelable, so the back key and outside touches do not close it; only OK or
            // Cancel does.
            builder.setCancelable(false);
            LayoutInflater inflater = this.getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.dialog_edit_comment, null);
            builder.setView(dialogView);
            EditText specialityText = dialogView.findViewById(R.id.edt_speciality);
            specialityText.setHint(R.string.hint_enter_speciality_text);
            // The field is pre-filled with the doctor's current speciality when one is set.
            if (doctorData.speciality != null) {
                specialityText.append(doctorData.speciality);
            }
            builder.setPositiveButton(R.string.btn_ok, (dialog, id) -> addCustomSpeciality(specialityText, dialog, id));
            builder.setNegativeButton(R.string.btn_cancel, (dialog, id) -> {
                if (dialog != null) {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            dialog = builder.create();
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadSpecialities() {
        // The stored value is a JSON array of plain strings, e.g. ["A","B"] gives rows A, B, then
        // Other; missing, empty or null data gives only Other.
        String tmp = VideoJoinerUtils.getStringPref(getActivity(), AppConstants.SPECIALITY_DATA_KEY);
        AppLogger.log(TAG, "specialityData-" + tmp);
        specialityItems.clear();
        if (TextUtils.isEmpty(tmp)) {
            addOtherOption();
        } else {
            Type listType = new TypeToken<List<String>>() {
            }.getType();
            Gson gson = new Gson();
            ArrayList<String> specialityDataArrayList = gson.fromJson(tmp, listType);
            if (specialityDataArrayList != null && specialityDataArrayList.size() != 0) {
                AppLogger.log(TAG, "specialityDataArrayList.size()-" + specialityDataArrayList.size());
                for (int i = 0; i < specialityDataArrayList.size(); i++) {
                    SpecialitySelectionData specialitySelectionData = new SpecialitySelectionData();
                    specialitySelectionData.speciality_name = specialityDataArrayList.get(i);
                    specialitySelectionData.isSelected = false;
                    specialityItems.add(specialitySelectionData);
                }
                addOtherOption();
            } else {
                addOtherOption();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Same guarded teardown as loading may have stopped before the adapter or list view were
        // created, and super.onDestroy still runs.
        try {
            specialityItems.clear();
            specialityAdapter.clearSpecialities();
            specialityList.removeAllViewsInLayout();
            specialityList.setAdapter(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Returns the activity itself as the Context for dialogs, preferences, requests and intents.
     */
    public AppCompatActivity getActivity() {
        return this;
    }

}
