/*
 * Checks the login screen end to end under Robolectric against the stub answers set up by
 * AppTestBase: a right password stores a token and user id and opens the doctor list, while a
 * wrong password or an error page shows a toast and stores nothing. The `login` and
 * `withErrorPage` helpers come from the base class, and each test reads the outcome from the
 * started intent, the latest toast and VideoJoinerUtils' stored values.
 */
package com.zenrario.videojoiner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import com.zenrario.tazloc.R;
import com.zenrario.videojoiner.activity.DoctorListActivity;
import com.zenrario.videojoiner.activity.LoginActivity;
import com.zenrario.videojoiner.activity.WebViewActivity;
import com.zenrario.videojoiner.utils.VideoJoinerUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends AppTestBase {

    @Test
    public void rightPasswordSavesLoginAndOpensDoctorList() {
        // `login` returns the next started intent, and a null result means no screen was opened.
        Intent next = login("rahul", "rahul@123");
        assertEquals(DoctorListActivity.class.getName(), next.getComponent().getClassName());
        // Only non-emptiness is checked, so any token value from the server passes.
        assertFalse(VideoJoinerUtils.getAuthToken(RuntimeEnvironment.getApplication()).isEmpty());
        // The stub's user "rahul" is expected to be stored under id "1".
        assertEquals("1", VideoJoinerUtils.getUserId(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void wrongPasswordShowsServerMessage() {
        assertNull(login("rahul", "nope"));
        assertEquals("Invalid username or password", ShadowToast.getTextOfLatestToast());
        // An empty id shows that nothing was stored after the failed attempt.
        assertEquals("", VideoJoinerUtils.getUserId(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void errorPageInsteadOfAnswerShowsFailure() throws Exception {
        // Only the call inside the lambda sees the error page, so the toast and the stored id are
        // checked after it returns.
        withErrorPage(() -> assertNull(login("rahul", "rahul@123")));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.something_went_wrong), ShadowToast.getTextOfLatestToast());
        assertEquals("", VideoJoinerUtils.getUserId(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void emptyFieldsShowTheirToasts() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With both fields empty, the username toast comes first, so the username is checked
        // before the password.
        activity.findViewById(R.id.btn_login).performClick();
        assertEquals(activity.getString(R.string.val_user_name), ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.et_username)).setText("rahul");
        activity.findViewById(R.id.btn_login).performClick();
        // Filling only the username moves the complaint on to the password field.
        assertEquals(activity.getString(R.string.val_password), ShadowToast.getTextOfLatestToast());
        // Neither click may start a screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void privacyLinkOpensPolicyPage() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.findViewById(R.id.txt_privacy_policy).performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        String url = VideoJoinerUtils.getPrivacyPolicyUrl(activity);
        // The policy address travels to WebViewActivity in the "web_url" extra.
        assertEquals(url, web.getStringExtra("web_url"));
        // Building the page from that same intent checks that the receiving side loads the address
        // it was given.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
        assertEquals(url, shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
    }
}
