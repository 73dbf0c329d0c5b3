/*
 * Shows the user's list of doctor entries, keeps it cached in preferences, and sends the user on
 * to add a new doctor, reopen an existing one, open a dashboard, clear cached files or log out.
 * onCreate wires the views and the shared click handler, then calls fetchDoctorList. On success,
 * fetchDoctorList writes the doctor list and many flags, prefixes and language lists into
 * preferences, and refreshDoctorView then reloads the list from that cache into the adapter.
 * Failure paths also go through refreshDoctorView, so the rows on screen come from the
 * "doctorData" preference, not straight from a response. Screens started for a result use
 * DOCTOR_DETAIL_REQUEST, and an OK result triggers a refetch, or a cache reload when offline.
 */
package com.zenrario.videojoiner.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.config.ApiUrls;
import app.api.config.FfmpegArgs;

import com.google.android.gms.tasks.Task;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.zenrario.tazloc.R;
import com.zenrario.videojoiner.Globals;
import com.zenrario.videojoiner.adapter.DoctorListAdapter;
import com.zenrario.videojoiner.model.DoctorData;
import com.zenrario.videojoiner.model.DoctorDataList;
import com.zenrario.videojoiner.model.LogoutData;
import com.zenrario.videojoiner.utils.AppConstants;
import com.zenrario.videojoiner.utils.AppLogger;
import com.zenrario.videojoiner.utils.VideoJoinerUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class DoctorListActivity extends AppCompatActivity {
    /**
     * Tag passed to AppLogger and Log; it is the runtime class's simple name.
     */
    private final String logTag = getClass().getSimpleName();

    private EditText doctorNameField;

    private RecyclerView doctorListView;
    private DoctorListAdapter doctorAdapter;
    /**
     * Backing list handed to the adapter through setDoctors; refreshDoctorView clears and refills
     * it from the cache, and onDestroy empties it.
     */
    private final ArrayList<DoctorData> doctorList = new ArrayList<>();

    /**
     * One client is shared by the doctor fetch and the logout call. Each request cancels whatever
     * is pending on the previous client before it replaces it, so a fetch and a logout never run
     * together from this screen.
     */
    private AsyncHttpClient httpClient;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for DOCTOR_DETAIL_REQUEST that come back with RESULT_OK reload anything; a
        // cancelled return leaves the list as it is.
        if(requestCode == AppConstants.DOCTOR_DETAIL_REQUEST){
            if (resultCode == RESULT_OK) {
                // Offline, the list is rebuilt from the cached JSON alone, without a request that
                // would fail.
                if(VideoJoinerUtils.isNetworkAvailable(getActivityContext())) {
                    fetchDoctorList();
                }else{
                    refreshDoctorView();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctor_list);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // Tags crash reports with the stored user id; any exception is only printed, so screen
        // setup goes on.
        try {
            FirebaseCrashlytics.getInstance().setUserId(String.valueOf(VideoJoinerUtils.getUserId(getActivityContext())));
        }catch (Exception e){
            e.printStackTrace();
        }

        TextView privacy_policy = findViewById(R.id.txt_privacy_policy);
        try {
            String privacyPolicyText = getString(R.string.privacy_policy);
            SpannableString content = new SpannableString(privacyPolicyText);
            // Underlines the whole privacy-policy label, from index 0 to its full length.
            content.setSpan(new UnderlineSpan(), 0, privacyPolicyText.length(), 0);
            privacy_policy.setText(content);
        }catch (Exception e){e.printStackTrace();}
        privacy_policy.setOnClickListener(this::openPrivacyPolicy);

        TextView title = findViewById(R.id.tv_title);
        title.setText(getString(R.string.doctor_name));

        doctorNameField = findViewById(R.id.et_doctor_name);

        // The header's right icon becomes the logout button, iv_back shows the clear-cache icon
        // and iv_add opens the dashboard. All three and the next button share clickListener, which
        // branches on the view id.
        ImageView iv_right = findViewById(R.id.iv_right);
        iv_right.setImageResource(R.drawable.ic_logout);
        iv_right.setOnClickListener(clickListener);
        iv_right.setVisibility(View.VISIBLE);

        ImageView iv_back = findViewById(R.id.iv_back);
        iv_back.setImageResource(R.drawable.icn_clean_cache);
        iv_back.setOnClickListener(clickListener);
        iv_back.setVisibility(View.VISIBLE);

        ImageView iv_add = findViewById(R.id.iv_add);
        iv_add.setImageResource(R.drawable.ic_baseline_analytics_24);
        iv_add.setOnClickListener(clickListener);
        iv_add.setVisibility(View.VISIBLE);
        //Loading the animation
        Animation myAnim = AnimationUtils.loadAnimation(getActivityContext(), R.anim.shake);
        // The shake animation is started once, on the dashboard icon only, each time the screen is
        // created.
        iv_add.startAnimation(myAnim);

        Button btnNext = findViewById(R.id.btn_next);
        btnNext.setOnClickListener(clickListener);

        doctorListView = findViewById(R.id.list_doctors);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivityContext(), LinearLayoutManager.VERTICAL, false);
        doctorListView.setLayoutManager(layoutManager);
        doctorListView.setItemAnimator(new DefaultItemAnimator());
        doctorAdapter = new DoctorListAdapter(getActivityContext());
        doctorListView.setAdapter(doctorAdapter);
        // The adapter reports a row click with its position and row view; onDoctorItemClick reads
        // the DoctorData from the view's tag.
        doctorAdapter.setListener((position, view) -> onDoctorItemClick(position,view));

        // Runs on every creation whatever the network state; with no connection, onFailure falls
        // back to the cached list.
        fetchDoctorList();

        // A token is requested only while the stored one is empty; the "" default makes a missing
        // key count as empty, so the first launch always asks.
        if(VideoJoinerUtils.getAppStringPref(getActivityContext(), AppConstants.FCM_TOKEN_KEY, "").length() == 0){
            requestFcmToken();
        }
    }

    @Override
    public void onDestroy() {
        // Teardown empties the list and adapter and detaches the adapter. Exceptions are printed
        // so that super.onDestroy still runs.
        try {
            doctorList.clear();
            doctorAdapter.clearDoctors();
            doctorListView.removeAllViewsInLayout();
            doctorListView.setAdapter(null);
        } catch (Exception e) {e.printStackTrace();}
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the callback held by the Globals application object each time this screen comes
        // to the front. The cast needs the application class to be Globals; otherwise the
        // exception is caught and printed.
        try {
            ((Globals) getActivityContext().getApplicationContext()).setCallback(null);
        }catch (Exception e){e.printStackTrace();}
    }

    /**
     * Parses the "doctorData" preference as a JSON list of DoctorData. A new empty list comes back
     * when the preference is empty, when the JSON yields null, or when the parsed list has no
     * entries. Gson builds an ArrayList for a List type, which the cast relies on.
     */
    private ArrayList<DoctorData> loadCachedDoctors(){
        final ArrayList<DoctorData> entries = new ArrayList<>();
        final String doctorData = VideoJoinerUtils.getStringPref(getActivityContext(), "doctorData");
        AppLogger.log(logTag,"doctorData-"+doctorData);
        if(!TextUtils.isEmpty(doctorData)) {
            final ArrayList<DoctorData> doctors = (ArrayList<DoctorData>) new com.google.gson.Gson().fromJson(doctorData, new com.google.gson.reflect.TypeToken<List<DoctorData>>() {}.getType());
            if (doctors != null && doctors.size() != 0) {
                return doctors;
            }
        }
        return  entries;
    }

    /**
     * Clears the typed name, then posts the page and limit keys from FfmpegArgs, both set to "-1".
     * The status code in the response decides between logout, caching, a toast, or a cache reload.
     */
    private void fetchDoctorList(){
        doctorNameField.setText("");

        final FfmpegArgs args = new FfmpegArgs();
        RequestParams params = new RequestParams();
        params.put(args.pageKey(), "-1");
        params.put(args.limitKey(), "-1");
        final String url = ApiUrls.getBaseUrl() + ApiUrls.doctorListPath();

        AppLogger.log(logTag, "getDoctorList url:"+url);
        AppLogger.log(logTag, "getDoctorList params:"+params.toString());
        if(httpClient!=null){httpClient.cancelRequests(getActivityContext(),true);}
        // A fresh client on the standard HTTP and HTTPS ports, configured by configureHttpClient
        // before use.
        httpClient = new AsyncHttpClient(false, 80, 443);
        VideoJoinerUtils.configureHttpClient(getActivityContext(), httpClient);
        httpClient.post(getActivityContext(), url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                // The progress dialog opens when the request starts and is dismissed in onFinish.
                // onFailure dismisses it first as well, so it is gone before the toast.
                VideoJoinerUtils.showProgressDialog(getActivityContext(), false);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String responseStr = null;
                try {
                    // Decodes the body with the charset named by the lbl_utf8 resource. If that
                    // charset is unsupported, responseStr stays null and the empty-response branch
                    // shows the cache with an error toast.
                    responseStr = new String(responseBody, getString(R.string.lbl_utf8));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                if (responseStr != null && responseStr.length() > 0) {
                    AppLogger.log(logTag, "getDoctorList response:" + responseStr);
                    final com.google.gson.reflect.TypeToken<DoctorDataList> typeToken = new com.google.gson.reflect.TypeToken<DoctorDataList>() {};
                    final DoctorDataList responseObj = VideoJoinerUtils.parseJson(responseStr, typeToken.getType());
                    // Status 8 shows the server message, if there is one, and then navigateToLogin
                    // clears the saved login and restarts at the login screen.
                    if (responseObj != null && responseObj.statuscode == 8) {
                        if(responseObj.msg!=null) {
                            VideoJoinerUtils.showToast(getActivityContext(), responseObj.msg);
                        }
                        navigateToLogin();
                    }else if(responseObj != null && responseObj.statuscode == 1) {
                        // A null doctor list leaves the earlier cache in place, so the old rows
                        // reappear. An empty list is stored, so the screen then shows no rows.
                        if(responseObj.doctorDataArrayList != null) {
                            VideoJoinerUtils.saveStringPref(getActivityContext(), "doctorData", new com.google.gson.Gson().toJson(responseObj.doctorDataArrayList));
                        }
                        // The boolean flags are written on every status-1 response and overwrite
                        // earlier values, unlike the string and list entries below, which are kept
                        // when missing.
                        VideoJoinerUtils.saveBooleanPref(getActivityContext(), "is_doctor_day", responseObj.is_doctor_day);
                        VideoJoinerUtils.saveBooleanPref(getActivityContext(), "is_htn_medication_adherence", responseObj.is_htn_medication_adherence);
                        VideoJoinerUtils.saveBooleanPref(getActivityContext(), "is_world_bicycle_month", responseObj.is_world_bicycle_month);
                        VideoJoinerUtils.saveBooleanPref(getActivityContext(), "is_bp_ghar_ghar", responseObj.is_bp_ghar_ghar);
                        VideoJoinerUtils.saveBooleanPref(getActivityContext(), "is_physical_activity", responseObj.is_physical_activity);
                        VideoJoinerUtils.saveBooleanPref(getActivityContext(), "is_stretching_in_elderly", responseObj.is_stretching_in_elderly);
                        VideoJoinerUtils.saveBooleanPref(getActivityContext(), "is_meet_doctors_regularly", responseObj.is_meet_doctors_regularly);
                        VideoJoinerUtils.saveBooleanPref(getActivityContext(), "is_hospitals_are_safe_place", responseObj.is_hospitals_are_safe_place);
                        VideoJoinerUtils.saveBooleanPref(getActivityContext(), "is_stay_connected", responseObj.is_stay_connected);
                        VideoJoinerUtils.saveBooleanPref(getActivityContext(), "is_medicine_adherence_in_elderly", responseObj.is_medicine_adherence_in_elderly);
                        VideoJoinerUtils.saveBooleanPref(getActivityContext(), "is_uploaded_file", responseObj.is_uploaded_file);
                        VideoJoinerUtils.saveBooleanPref(getActivityContext(), "is_universal_format", responseObj.is_universal_format);
                        VideoJoinerUtils.saveBooleanPref(getActivityContext(), "is_universal_format_delete", responseObj.is_universal_format_delete);
                        // Each download prefix is saved only when present, so a field absent from
                        // one response keeps the value from an earlier response.
                        if(responseObj.download_prefix != null) {
                            VideoJoinerUtils.saveAppStringPref(getActivityContext(), AppConstants.DOWNLOAD_PREFIX_KEY, responseObj.download_prefix);
                        }
                        if(responseObj.download_prefix_stretching_in_elderly != null) {
                            VideoJoinerUtils.saveAppStringPref(getActivityContext(), AppConstants.DOWNLOAD_PREFIX_STRETCHING_KEY, responseObj.download_prefix_stretching_in_elderly);
                        }
                        if(responseObj.download_prefix_meet_doctors_regularly != null) {
                            VideoJoinerUtils.saveAppStringPref(getActivityContext(), AppConstants.DOWNLOAD_PREFIX_MEET_DOCTORS_KEY, responseObj.download_prefix_meet_doctors_regularly);
                        }
                        if(responseObj.download_prefix_hospitals_are_safe_place != null) {
                            VideoJoinerUtils.saveAppStringPref(getActivityContext(), AppConstants.DOWNLOAD_PREFIX_HOSPITALS_KEY, responseObj.download_prefix_hospitals_are_safe_place);
                        }
                        if(responseObj.download_prefix_stay_connected != null) {
                            VideoJoinerUtils.saveAppStringPref(getActivityContext(), AppConstants.DOWNLOAD_PREFIX_STAY_CONNECTED_KEY, responseObj.download_prefix_stay_connected);
                        }
                        if(responseObj.download_prefix_medicine_adherence_in_elderly != null) {
                            VideoJoinerUtils.saveAppStringPref(getActivityContext(), AppConstants.DOWNLOAD_PREFIX_MEDICINE_ADHERENCE_KEY, responseObj.download_prefix_medicine_adherence_in_elderly);
                        }
                        // Speciality and language lists are cached only when non-empty. An empty
                        // array therefore never wipes a stored list, which differs from the doctor
                        // list above.
                        if(responseObj.specialityDataArrayList != null && responseObj.specialityDataArrayList.size() != 0) {
                            VideoJoinerUtils.saveStringPref(getActivityContext(), AppConstants.SPECIALITY_DATA_KEY, new com.google.gson.Gson().toJson(responseObj.specialityDataArrayList));
                        }
                        if(responseObj.languageDataArrayList != null && responseObj.languageDataArrayList.size() != 0) {
                            VideoJoinerUtils.saveStringPref(getActivityContext(), AppConstants.LANGUAGE_DATA_KEY, new com.google.gson.Gson().toJson(responseObj.languageDataArrayList));
                        }
                        if(responseObj.meetDoctorsRegularlyLanguageDataArrayList != null && responseObj.meetDoctorsRegularlyLanguageDataArrayList.size() != 0) {
                            VideoJoinerUtils.saveStringPref(getActivityContext(), AppConstants.LANGUAGE_DATA_MEET_DOCTORS_KEY, new com.google.gson.Gson().toJson(responseObj.meetDoctorsRegularlyLanguageDataArrayList));
                        }
                        if(responseObj.hospitalsAreSafePlaceLanguageDataArrayList != null && responseObj.hospitalsAreSafePlaceLanguageDataArrayList.size() != 0) {
                            VideoJoinerUtils.saveStringPref(getActivityContext(), AppConstants.LANGUAGE_DATA_HOSPITALS_KEY, new com.google.gson.Gson().toJson(responseObj.hospitalsAreSafePlaceLanguageDataArrayList));
                        }
                        if(responseObj.stayConnectedLanguageDataArrayList != null && responseObj.stayConnectedLanguageDataArrayList.size() != 0) {
                            VideoJoinerUtils.saveStringPref(getActivityContext(), AppConstants.LANGUAGE_DATA_STAY_CONNECTED_KEY, new com.google.gson.Gson().toJson(responseObj.stayConnectedLanguageDataArrayList));
                        }
                        if(responseObj.medicineAdherenceInElderlyLanguageDataArrayList != null && responseObj.medicineAdherenceInElderlyLanguageDataArrayList.size() != 0) {
                            VideoJoinerUtils.saveStringPref(getActivityContext(), AppConstants.LANGUAGE_DATA_MEDICINE_ADHERENCE_KEY, new com.google.gson.Gson().toJson(responseObj.medicineAdherenceInElderlyLanguageDataArrayList));
                        }
                        if(responseObj.account_privacy_policy != null) {
                            VideoJoinerUtils.saveAppStringPref(getActivityContext(), "account_privacy_policy", responseObj.account_privacy_policy);
                        }
                        // Runs after every write, so the reload sees the new doctor cache.
                        refreshDoctorView();
                    }else if (responseObj != null && responseObj.statuscode == 4) {
                        if(responseObj.msg!=null) {
                            VideoJoinerUtils.showToast(getActivityContext(), responseObj.msg);
                        }else{
                            VideoJoinerUtils.showToast(getActivityContext(), getString(R.string.something_went_wrong));
                        }
                    }else{
                        // Any other status, or JSON that parseJson cannot turn into an object,
                        // shows the cached list with a generic error.
                        refreshDoctorView();
                        VideoJoinerUtils.showToast(getActivityContext(), getString(R.string.something_went_wrong));
                    }
                } else {
                    refreshDoctorView();
                    VideoJoinerUtils.showToast(getActivityContext(), getString(R.string.something_went_wrong));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
                AppLogger.log(logTag,"error:"+error.getMessage());
                VideoJoinerUtils.dismissProgressDialog();

                // Any transport or HTTP error, whatever its status code, shows the cached list and
                // the no-internet message.
                refreshDoctorView();
                VideoJoinerUtils.showToast(getActivityContext(), getString(R.string.no_internet));
            }

            @Override
            public void onFinish() {
                super.onFinish();
                VideoJoinerUtils.dismissProgressDialog();
            }
        });
    }

    /**
     * Reloads the cache and purges null entries. Each time it finds a null it removes that one
     * entry, writes the shorter list back and calls itself. For example, a cache of [A, null, B]
     * is saved as [A, B], and the second pass finds no null and gives that list to the adapter.
     * There is one extra pass per null.
     */
    private void refreshDoctorView(){
        doctorList.clear();
        doctorList.addAll(loadCachedDoctors());
        if(doctorList.size() > 0) {
            for (int i = 0; i < doctorList.size(); i++) {
                if(doctorList.get(i) == null) {
                    doctorList.remove(i);
                    VideoJoinerUtils.saveStringPref(getActivityContext(), "doctorData", new com.google.gson.Gson().toJson(doctorList));
                    refreshDoctorView();
                    return;
                }
            }
            // Both branches hand the same field list to the adapter, empty or not, so an empty
            // cache clears the rows.
            doctorAdapter.setDoctors(doctorList);
        }else{
            doctorAdapter.setDoctors(doctorList);
        }
    }

    /**
     * Sends a GET to the logout path. Every outcome, whether a parsed reply, an empty body or a
     * failure, ends in navigateToLogin, so the local session is cleared even when the server call
     * fails.
     */
    private void requestLogout(){
        final String url = ApiUrls.getBaseUrl() + ApiUrls.logoutPath();
        AppLogger.log(logTag, "getLoggedOut url:" + url);
        if (httpClient != null) {httpClient.cancelRequests(getActivityContext(), true);}
        httpClient = new AsyncHttpClient(false, 80, 443);
        VideoJoinerUtils.configureHttpClient(getActivityContext(), httpClient);
        httpClient.get(getActivityContext(), url, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                VideoJoinerUtils.showProgressDialog(getActivityContext(), false);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String responseStr = null;
                try {
                    responseStr = new String(responseBody, getString(R.string.lbl_utf8));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                if (responseStr != null && responseStr.length() > 0) {

                    AppLogger.log(logTag, "getLoggedOut response:" + responseStr);
                    final com.google.gson.reflect.TypeToken<LogoutData> typeToken = new com.google.gson.reflect.TypeToken<LogoutData>() {
                    };
                    final LogoutData responseObj = VideoJoinerUtils.parseJson(responseStr, typeToken.getType());
                    // The server message is optional; a missing one or an unparsable reply skips
                    // the toast only.
                    if(responseObj != null && responseObj.msg!=null) {
                        VideoJoinerUtils.showToast(getActivityContext(), responseObj.msg);
                    }
                    navigateToLogin();
                }else {
                    navigateToLogin();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
                AppLogger.log(logTag, "error:" + error.getMessage());
                VideoJoinerUtils.dismissProgressDialog();

                navigateToLogin();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                VideoJoinerUtils.dismissProgressDialog();
            }
        });
    }

    /**
     * Clears the saved login data and the isLogin flag before LoginActivity starts. NEW_TASK
     * together with CLEAR_TASK drops the current task's back stack, so back cannot return here.
     */
    private void navigateToLogin() {
        VideoJoinerUtils.saveLoginData(getActivityContext(), null);
        VideoJoinerUtils.saveBooleanPref(getActivityContext(), "isLogin", false);
        final Intent intent = new Intent(getActivityContext(), LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Trims before checking, so a name of spaces alone counts as empty and shows the validation
     * toast.
     */
    private boolean isDoctorNameValid() {
        if (TextUtils.isEmpty(doctorNameField.getText().toString().trim())) {
            VideoJoinerUtils.showToast(getActivityContext(), getString(R.string.val_doctor_name));
            return false;
        }
        return true;
    }

    /**
     * Opens WebViewActivity with the URL from getPrivacyPolicyUrl in the "web_url" extra, without
     * asking for a result.
     */
    private void openPrivacyPolicy(View view) {
        final Intent intent = new Intent(getActivityContext(), WebViewActivity.class);
        intent.putExtra("web_url", VideoJoinerUtils.getPrivacyPolicyUrl(getActivityContext()));
        startActivity(intent);
    }

    /**
     * Field initialiser, so the listener exists before onCreate hands it to the views. logout and
     * clearCache are private to this anonymous class and are passed as method references to the
     * confirmation dialog.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_right: {
                    // The logout confirmation runs logout on the positive button and passes null
                    // for the negative one.
                    VideoJoinerUtils.showTwoButtonAlert(getActivityContext(), "", getString(R.string.str_alert_logout),
                            getString(R.string.str_yes_sure), getString(R.string.str_no),
                            this::logout, null);
                    break;
                }
                case R.id.iv_back: {
                    // The clear-cache confirmation runs clearCache on OK; Cancel gets an empty
                    // action.
                    VideoJoinerUtils.showTwoButtonAlert(getActivityContext(), "", getString(R.string.str_alert_clear_cache),
                            getString(R.string.btn_ok), getString(R.string.btn_cancel),
                            this::clearCache, () -> {});
                    break;
                }
                case R.id.btn_next: {
                    // A new entry carries only the trimmed name and starts at speciality
                    // selection, the same first step openDoctorDetails uses for incomplete
                    // entries.
                    if (isDoctorNameValid()) {
                        final DoctorData doctorData = new DoctorData();
                        doctorData.name = doctorNameField.getText().toString().trim();
                        final Intent intent = new Intent(getActivityContext(), SpecialitySelectionActivity.class);
                        intent.putExtra("doctorData", doctorData);
                        startActivityForResult(intent,AppConstants.DOCTOR_DETAIL_REQUEST);
                    }
                    break;
                }
                case R.id.iv_add: {
                    // The dashboard uses the same request code, so returning from it with
                    // RESULT_OK also reloads the list.
                    final Intent intent = new Intent(getActivityContext(), DashboardActivity.class);
                    startActivityForResult(intent,AppConstants.DOCTOR_DETAIL_REQUEST);
                    break;
                }

            }
        }

        // Offline, the server call is skipped and only the local session is cleared.
        private void logout() {
            if (!VideoJoinerUtils.isNetworkAvailable(getActivityContext())) {
                navigateToLogin();
            } else {
                requestLogout();
            }
        }

        private void clearCache() {
            VideoJoinerUtils.clearAppFolder(getActivityContext());
        }
    };

    private void onDoctorItemClick(final int position, View itemView){
        // The row's DoctorData comes from the view tag; a row with no tag does nothing.
        DoctorData doctorData = (DoctorData) itemView.getTag();
        if(doctorData != null) {
            AppLogger.log(logTag,"doctorData:"+doctorData.name);
            openDoctorDetails(doctorData);
        }
    }

    /**
     * True after a non-empty token is saved. The not-found branch of onFcmTokenResult also sets
     * it, so it is true after any completed callback.
     */
    boolean fcmRegistered = false;

    /**
     * On failure it prints any exception and logs. On success it saves a non-empty token under
     * FCM_TOKEN_KEY, and later launches then skip requestFcmToken in onCreate.
     */
    private void onFcmTokenResult(Task<String> task){
        if (!task.isSuccessful()) {
            if (task.getException() != null) {
                task.getException().printStackTrace();
            }
            AppLogger.log(logTag, "getInstanceId failed");
        } else {
            if (task.getResult() != null) {
                String newToken = task.getResult();
                if(newToken.length() != 0){
                    VideoJoinerUtils.saveAppStringPref(getActivityContext(), AppConstants.FCM_TOKEN_KEY, newToken);
                    AppLogger.log(logTag, "FCM PackageName: " + getPackageName() + "\nToken : "
                            + VideoJoinerUtils.getAppStringPref(getActivityContext(), AppConstants.FCM_TOKEN_KEY,""));
                    fcmRegistered = true;
                }
            }
        }
        // Logs at error level whether a token was found this time.
        try{
            if (!fcmRegistered) {
                Log.e(logTag, "RegID not find.");
                fcmRegistered = true;
            } else {
                Log.e(logTag, "RegID try completed.");
            }
        }catch (Exception e){e.printStackTrace();}
    }

    /**
     * Asks Firebase for the token asynchronously and hands the completed Task to onFcmTokenResult.
     * Exceptions thrown while obtaining the instance or starting the call are caught and printed.
     */
    private void requestFcmToken(){
        try {
            final FirebaseMessaging messaging = FirebaseMessaging.getInstance();
            messaging.getToken()
                    .addOnCompleteListener(task -> onFcmTokenResult(task));
        }catch (Exception e){e.printStackTrace();}
    }

    public void openDoctorDetails(DoctorData doctorData){
        // Missing speciality, missing consent, or consent equal to "0" sends the entry back to
        // speciality selection; otherwise it opens theme selection. For example, speciality set,
        // consent "1" and no photo leads to ThemeSelectActivity. The isEmpty check runs first, so
        // a null consent never reaches equalsIgnoreCase.
        if (TextUtils.isEmpty(doctorData.speciality) || TextUtils.isEmpty(doctorData.consent) || (doctorData.consent.equalsIgnoreCase("0")) ) {
            final Intent intent = new Intent(getActivityContext(), SpecialitySelectionActivity.class);
            intent.putExtra("doctorData", doctorData);
            startActivityForResult(intent,AppConstants.DOCTOR_DETAIL_REQUEST);
        } else if (TextUtils.isEmpty(doctorData.photo)){
            final Intent intent = new Intent(getActivityContext(), ThemeSelectActivity.class);
            intent.putExtra("doctorData", doctorData);
            startActivityForResult(intent,AppConstants.DOCTOR_DETAIL_REQUEST);
        } else {
            final Intent intent = new Intent(getActivityContext(), ThemeSelectActivity.class);
            intent.putExtra("doctorData", doctorData);
            startActivityForResult(intent,AppConstants.DOCTOR_DETAIL_REQUEST);
        }
    }

    /**
     * Returns this activity; the anonymous handlers use it where they need a Context or an
     * Activity.
     */
    public AppCompatActivity getActivityContext(){return this;}
}
