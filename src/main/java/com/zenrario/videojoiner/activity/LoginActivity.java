/*
 * Collects a username and password, posts them as a form to the login endpoint, and on a
 * successful reply stores the login data and opens the doctor list as a new task. The button
 * validates the trimmed fields into username and password before login reads them. login keeps one
 * client in httpClient, so a new attempt or onDestroy cancels any request still running for this
 * activity. Replies branch on statuscode: 1 succeeds, 4 shows the server's message and any other
 * value shows a generic error. An underlined privacy-policy link opens a web view.
 */
package com.zenrario.videojoiner.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.reflect.TypeToken;
import com.zenrario.tazloc.R;
import com.zenrario.videojoiner.model.LoginData;
import com.zenrario.videojoiner.utils.AppLogger;
import com.zenrario.videojoiner.utils.VideoJoinerUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import app.api.config.ApiUrls;
import app.api.config.FfmpegArgs;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;

public class LoginActivity extends AppCompatActivity {
    //Logger
    private String TAG = this.getClass().getSimpleName();

    private EditText usernameField, passwordField;
    private String username, password;
    /**
     * Client of the latest login attempt; null until the first attempt.
     */
    private AsyncHttpClient httpClient;

    public AppCompatActivity getActivity() {
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        usernameField = findViewById(R.id.et_username);
        passwordField = findViewById(R.id.et_password);
        Button btnLogin = findViewById(R.id.btn_login);
        btnLogin.setOnClickListener(clickListener);

        TextView txtPrivacyPolicy = findViewById(R.id.txt_privacy_policy);
        try {
            String privacyPolicyText = getString(R.string.privacy_policy);
            SpannableString privacyPolicyTextString = new SpannableString(privacyPolicyText);
            // The span runs from 0 to the full length, so the whole text is underlined; a failure
            // here is caught so the link still gets its click listener.
            privacyPolicyTextString.setSpan(new UnderlineSpan(), 0, privacyPolicyText.length(), 0);
            txtPrivacyPolicy.setText(privacyPolicyTextString);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        txtPrivacyPolicy.setOnClickListener(v -> openPrivacyPolicy(v));
    }

    @Override
    protected void onDestroy() {
        // Cancels requests tied to this activity, interrupting any in progress, so no callback
        // touches a destroyed activity.
        if (httpClient != null)
            httpClient.cancelRequests(getActivity(), true);
        super.onDestroy();
    }

    private void login() {
        final FfmpegArgs ffmpegArgs = new FfmpegArgs();
        final RequestParams params = new RequestParams();
        // Form field names come from FfmpegArgs getters, not literals.
        params.put(ffmpegArgs.getUsernameKey(), username);
        params.put(ffmpegArgs.getPasswordKey(), password);

        final String url = ApiUrls.getBaseUrl() + ApiUrls.getLoginPath();
        AppLogger.log(TAG, "getLogin url:" + url);

        // A second tap cancels the earlier request before a new client is made, so only one login
        // post is live.
        if (httpClient != null)
            httpClient.cancelRequests(getActivity(), true);

        // Per the library's constructor: no workaround for missing HTTP responses, port 80 for
        // http and 443 for https.
        httpClient = new AsyncHttpClient(false, 80, 443);
        VideoJoinerUtils.configureHttpClient(getActivity(), httpClient);

        httpClient.post(getActivity(), url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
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
                    // The charset name comes from a string resource; if it is unsupported,
                    // response stays null and the generic error toast is shown.
                    response = new String(responseBody, getString(R.string.lbl_utf8));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                if (response != null && response.length() > 0) {
                    AppLogger.log(TAG, "getLogin response:" + response);
                    Type listType = new TypeToken<LoginData>() {
                    }.getType();
                    LoginData loginData = VideoJoinerUtils.parseJson(response, listType);
                    // Only statuscode 1 logs in: the data and the isLogin flag are saved before
                    // the doctor list opens.
                    if (loginData != null && loginData.statuscode == 1) {
                        VideoJoinerUtils.saveLoginData(getActivity(), loginData);
                        VideoJoinerUtils.saveBooleanPref(getActivity(), "isLogin", true);
                        Intent intent = new Intent(getActivity(), DoctorListActivity.class);
                        // Clearing the task means back from the doctor list does not return to
                        // this login screen.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    } else if (loginData != null && loginData.statuscode == 4) {
                        if (loginData.msg != null) {
                            VideoJoinerUtils.showToast(getActivity(), loginData.msg);
                        } else {
                            VideoJoinerUtils.showToast(getActivity(), getString(R.string.something_went_wrong));
                        }
                    } else {
                        VideoJoinerUtils.showToast(getActivity(), getString(R.string.something_went_wrong));
                    }
                } else {
                    VideoJoinerUtils.showToast(getActivity(), getString(R.string.something_went_wrong));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Every failure, including HTTP error statuses, shows the no-internet message; the
                // progress dialog is also dismissed in onFinish.
                AppLogger.log(TAG, "error:" + error.getMessage());
                VideoJoinerUtils.dismissProgressDialog();
                VideoJoinerUtils.showToast(getActivity(), getString(R.string.no_internet));
            }
        });
    }

    View.OnClickListener clickListener = view -> onLoginClick(view);

    /**
     * Stores the trimmed values in the fields as a side effect, so whitespace-only input counts as
     * empty; username is checked first, so only one message shows at a time.
     */
    private boolean validateInput() {
        username = usernameField.getText().toString().trim();
        password = passwordField.getText().toString().trim();
        if (TextUtils.isEmpty(username)) {
            VideoJoinerUtils.showToast(getActivity(), getString(R.string.val_user_name));
            return false;
        } else if (TextUtils.isEmpty(password)) {
            VideoJoinerUtils.showToast(getActivity(), getString(R.string.val_password));
            return false;
        }
        return true;
    }

    /**
     * Only the login button triggers a request, and only after both fields pass validation.
     */
    private void onLoginClick(View view) {
        if (view.getId() == R.id.btn_login) {
            if (validateInput()) {
                login();
            }
        }
    }

    private void openPrivacyPolicy(View view) {
        Intent intent = new Intent(getActivity(), WebViewActivity.class);
        // The URL comes from VideoJoinerUtils and is passed as the web_url extra.
        intent.putExtra("web_url", VideoJoinerUtils.getPrivacyPolicyUrl(getActivity()));
        startActivity(intent);
    }
}
