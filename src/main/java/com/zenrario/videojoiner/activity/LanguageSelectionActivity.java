/*
 * Lets the user pick one language for a chosen video type, then opens the screen that builds that
 * video. onCreate reads a serialized doctor record and a video type from the launching Intent. It
 * finishes at once unless the record exists with a non-empty name and the type is non-empty.
 * Language names come from a JSON string array stored in preferences under a key picked by video
 * type, or fall back to a single English entry, and fill a two-column grid. Tapping an item
 * records its name, and the Next button passes the doctor record and that name to a frame activity
 * picked by video type.
 */
package com.zenrario.videojoiner.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zenrario.tazloc.R;
import com.zenrario.videojoiner.adapter.LanguageListAdapter;
import com.zenrario.videojoiner.model.DoctorData;
import com.zenrario.videojoiner.model.LanguageSelectionData;
import com.zenrario.videojoiner.utils.AppConstants;
import com.zenrario.videojoiner.utils.AppLogger;
import com.zenrario.videojoiner.utils.VideoJoinerUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class LanguageSelectionActivity extends AppCompatActivity {
    //Logger
    private final String TAG = this.getClass().getSimpleName();

    private RecyclerView recyclerView;
    private LanguageListAdapter adapter;
    /**
     * Filled by loadLanguages before the adapter is created and handed to it in onCreate; cleared
     * again in onDestroy.
     */
    private final ArrayList<LanguageSelectionData> languages
            = new ArrayList<>();
    private DoctorData doctorData;
    /**
     * selectedLanguage stays empty until an item is tapped, and the Next button will not continue
     * while it is empty; videoType decides both the preference key read in loadLanguages and the
     * activity launched from Next.
     */
    private String selectedLanguage = "", videoType = "";

    public AppCompatActivity getActivity() {
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language_selection);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        ImageView ivBack = findViewById(R.id.iv_back);
        ivBack.setOnClickListener(clickListener);
        ivBack.setVisibility(View.VISIBLE);
        Button btnNext = findViewById(R.id.btn_next);
        btnNext.setOnClickListener(clickListener);

        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(getString(R.string.str_language));

        if (getIntent() != null) {
            if (getIntent().hasExtra("doctorData")) {
                doctorData = (DoctorData) getIntent().getSerializableExtra("doctorData");
                AppLogger.log(TAG, "doctorData-" + new Gson().toJson(doctorData));
            }
        }

        // Each early finish returns so the rest of onCreate never runs with a missing doctor
        // record or an unnamed one.
        if (doctorData == null) {
            finish();
            return;
        }
        if (TextUtils.isEmpty(doctorData.name)) {
            finish();
            return;
        }

        if (getIntent() != null) {
            if (getIntent().hasExtra("video_type")) {
                videoType = getIntent().getStringExtra("video_type");
            }
        }

        // TextUtils.isEmpty covers both an absent extra (the field keeps "") and a null value, so
        // loadLanguages never calls equalsIgnoreCase on null.
        if (TextUtils.isEmpty(videoType)) {
            finish();
            return;
        }

        // Must run before setLanguages below, since the adapter receives the list as it stands
        // then.
        loadLanguages();

        recyclerView = findViewById(R.id.list_language_selection);
        // Two columns, vertical scrolling, not reversed.
        final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2, GridLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new LanguageListAdapter(getActivity());
        recyclerView.setAdapter(adapter);

        adapter.setLanguages(languages);
        // Taps are routed to onLanguageItemClick, which uses the view's tag rather than the
        // position.
        adapter.setListener((position, view) -> onLanguageItemClick(position, view));
    }

    private void onLanguageItemClick(int position, View view) {
        // The item comes from the tapped view's tag; a view without a tag is ignored, leaving the
        // previous choice in place.
        LanguageSelectionData language = (LanguageSelectionData) view.getTag();
        if (language != null) {
            AppLogger.log(TAG, "lang_name:" + language.lang_name);
            selectedLanguage = language.lang_name;
            // lang_id and lang_name hold the same string (see loadLanguages), so this selects by
            // the name just stored.
            adapter.selectLanguage(language.lang_id);
        }
    }

    @Override
    public void onDestroy() {
        // If onCreate finished early, adapter and recyclerView were never set and these calls
        // throw; the catch prints the error so super.onDestroy still runs.
        try {
            languages.clear();
            adapter.clearLanguages();
            recyclerView.removeAllViewsInLayout();
            recyclerView.setAdapter(null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onDestroy();
    }

    private void loadLanguages() {
        String json = null;
        // Only four video types have their own preference key, matched case-insensitively on the
        // whole string; every other type, including the others handled by the Next button, reads
        // the general LANGUAGE_DATA_KEY.
        if (videoType.equalsIgnoreCase("Meet Doctors Regularly")) {
            json = VideoJoinerUtils.getStringPref(getActivity(), AppConstants.LANGUAGE_DATA_MEET_DOCTORS_KEY);
        } else if (videoType.equalsIgnoreCase("Hospitals are Safe Place")) {
            json = VideoJoinerUtils.getStringPref(getActivity(), AppConstants.LANGUAGE_DATA_HOSPITALS_KEY);
        } else if (videoType.equalsIgnoreCase("Stay Connected to your loved ones")) {
            json = VideoJoinerUtils.getStringPref(getActivity(), AppConstants.LANGUAGE_DATA_STAY_CONNECTED_KEY);
        } else if (videoType.equalsIgnoreCase("Medicine Adherence in Elderly")) {
            json = VideoJoinerUtils.getStringPref(getActivity(), AppConstants.LANGUAGE_DATA_MEDICINE_ADHERENCE_KEY);
        } else {
            json = VideoJoinerUtils.getStringPref(getActivity(), AppConstants.LANGUAGE_DATA_KEY);
        }

        // A missing or empty preference gives the single English entry.
        if (TextUtils.isEmpty(json)) {
            addDefaultLanguage();
        } else {
            // The TypeToken keeps the generic List<String> type so Gson knows the element type.
            Type listType = new TypeToken<List<String>>() {
            }.getType();
            // A stored value such as ["English","Hindi"] yields two entries, each with id and name
            // equal to the string and isSelected false; a stored JSON null gives null and falls to
            // the default below.
            ArrayList<String> lang_names = new Gson().fromJson(json, listType);
            if (lang_names == null || lang_names.size() == 0) {
                addDefaultLanguage();
            } else {
                // Clearing first means a repeat call replaces the list instead of appending
                // duplicates.
                languages.clear();
                for (int i = 0; i < lang_names.size(); i++) {
                    LanguageSelectionData languageSelectionData = new LanguageSelectionData();
                    languageSelectionData.lang_id = lang_names.get(i);
                    languageSelectionData.lang_name = lang_names.get(i);
                    languageSelectionData.isSelected = false;
                    languages.add(languageSelectionData);
                }
            }
        }
    }

    /**
     * Replaces the list with one unselected English entry whose id equals its name, used when no
     * usable stored list exists.
     */
    private void addDefaultLanguage() {
        languages.clear();
        LanguageSelectionData languageSelectionData = new LanguageSelectionData();
        languageSelectionData.lang_id = "English";
        languageSelectionData.lang_name = "English";
        languageSelectionData.isSelected = false;
        languages.add(languageSelectionData);
    }

    /**
     * Handles the back arrow and the Next button, both wired in onCreate.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.iv_back) {
                onBackPressed();
            } else if (v.getId() == R.id.btn_next) {
                // Shows a prompt instead of navigating while no language has been tapped.
                if (TextUtils.isEmpty(selectedLanguage)) {
                    VideoJoinerUtils.showToast(getActivity(), getString(R.string.msg_select_language));
                } else {
                    // The first matching type wins, compared case-insensitively on the whole
                    // string; every branch sends the same two extras, doctorData and
                    // video_language, and starts for a result with AppConstants.REQUEST_CODE.
                    if (videoType.equalsIgnoreCase("HTN & Medication Adherence")) {
                        Intent intent = new Intent(getActivity(), HTNMedicationAdherenceFrameActivity.class);
                        intent.putExtra("doctorData", doctorData);
                        intent.putExtra("video_language", selectedLanguage);
                        startActivityForResult(intent, AppConstants.REQUEST_CODE);
                    } else if (videoType.equalsIgnoreCase("World Bicycle Month")) {
                        Intent intent = new Intent(getActivity(), WorldBicycleMonthFrameActivity.class);
                        intent.putExtra("doctorData", doctorData);
                        intent.putExtra("video_language", selectedLanguage);
                        startActivityForResult(intent, AppConstants.REQUEST_CODE);
                    } else if (videoType.equalsIgnoreCase("World Bicycle Month 2")) {
                        Intent intent = new Intent(getActivity(), WBM2FrameActivity.class);
                        intent.putExtra("doctorData", doctorData);
                        intent.putExtra("video_language", selectedLanguage);
                        startActivityForResult(intent, AppConstants.REQUEST_CODE);
                    } else if (videoType.equalsIgnoreCase("Hypertension Stress")) {
                        Intent intent = new Intent(getActivity(), HyStressFrameActivity.class);
                        intent.putExtra("doctorData", doctorData);
                        intent.putExtra("video_language", selectedLanguage);
                        startActivityForResult(intent, AppConstants.REQUEST_CODE);
                    } else if (videoType.equalsIgnoreCase("World Heart Day")) {
                        Intent intent = new Intent(getActivity(), WhdFrameActivity.class);
                        intent.putExtra("doctorData", doctorData);
                        intent.putExtra("video_language", selectedLanguage);
                        startActivityForResult(intent, AppConstants.REQUEST_CODE);
                    } else if (videoType.equalsIgnoreCase("Healthy Eating & Blood Pressure")) {
                        Intent intent = new Intent(getActivity(), HealthyEatingAndBloodPressureFrameActivity.class);
                        intent.putExtra("doctorData", doctorData);
                        intent.putExtra("video_language", selectedLanguage);
                        startActivityForResult(intent, AppConstants.REQUEST_CODE);
                    } else if (videoType.equalsIgnoreCase("Physical Fitness & Hypertension")) {
                        Intent intent = new Intent(getActivity(), PFHFrameActivity.class);
                        intent.putExtra("doctorData", doctorData);
                        intent.putExtra("video_language", selectedLanguage);
                        startActivityForResult(intent, AppConstants.REQUEST_CODE);
                    } else if (videoType.equalsIgnoreCase("Meet Doctors Regularly")) {
                        Intent intent = new Intent(getActivity(), MeetDoctorsRegularlyFrameActivity.class);
                        intent.putExtra("doctorData", doctorData);
                        intent.putExtra("video_language", selectedLanguage);
                        startActivityForResult(intent, AppConstants.REQUEST_CODE);
                    } else if (videoType.equalsIgnoreCase("Hospitals are Safe Place")) {
                        Intent intent = new Intent(getActivity(), HospitalsAreSafePlaceFrameActivity.class);
                        intent.putExtra("doctorData", doctorData);
                        intent.putExtra("video_language", selectedLanguage);
                        startActivityForResult(intent, AppConstants.REQUEST_CODE);
                    } else if (videoType.equalsIgnoreCase("Stay Connected to your loved ones")) {
                        Intent intent = new Intent(getActivity(), StayConnectedFrameActivity.class);
                        intent.putExtra("doctorData", doctorData);
                        intent.putExtra("video_language", selectedLanguage);
                        startActivityForResult(intent, AppConstants.REQUEST_CODE);
                    } else if (videoType.equalsIgnoreCase("Medicine Adherence in Elderly")) {
                        Intent intent = new Intent(getActivity(), MedicineAdherenceInElderlyFrameActivity.class);
                        intent.putExtra("doctorData", doctorData);
                        intent.putExtra("video_language", selectedLanguage);
                        startActivityForResult(intent, AppConstants.REQUEST_CODE);
                    } else {
                        // Any type not listed above, for example one only known by the general
                        // language key, opens BloodPressureFrameActivity.
                        Intent intent = new Intent(getActivity(), BloodPressureFrameActivity.class);
                        intent.putExtra("doctorData", doctorData);
                        intent.putExtra("video_language", selectedLanguage);
                        startActivityForResult(intent, AppConstants.REQUEST_CODE);
                    }
                }
            }
        }
    };
}
