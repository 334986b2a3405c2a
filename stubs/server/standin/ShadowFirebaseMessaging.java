/*
 * Stand-in for Google's messaging token service, which Robolectric lacks: a Robolectric shadow
 * (applied to every run by robolectric.properties) whose FirebaseMessaging needs no FirebaseApp
 * and hands out a random token made for the process, or fails as a test sets.
 */
package standin;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.UUID;

@Implements(FirebaseMessaging.class)
public class ShadowFirebaseMessaging {
    private static final String TOKEN = "standin-" + UUID.randomUUID();
    private static Exception failure;

    /**
     * The exception that getToken fails with from now on; null hands out the token again.
     */
    public static void setFailure(Exception exception) {
        failure = exception;
    }

    @Implementation
    protected static FirebaseMessaging getInstance() {
        return Shadow.newInstanceOf(FirebaseMessaging.class);
    }

    @Implementation
    protected Task<String> getToken() {
        return failure != null ? Tasks.<String>forException(failure) : Tasks.forResult(TOKEN);
    }
}
