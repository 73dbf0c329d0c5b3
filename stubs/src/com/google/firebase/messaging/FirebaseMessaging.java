// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (the app's Firebase project configuration is missing):
// hands out a token made up once per process; no messages arrive.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private static final String TOKEN = "local-" + UUID.randomUUID().toString().replace("-", "");

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        return Tasks.forResult(TOKEN);
    }
}
