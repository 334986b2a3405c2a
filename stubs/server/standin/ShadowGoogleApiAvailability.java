/*
 * Stand-in for Google Play services on the device, which Robolectric lacks: a Robolectric shadow
 * (applied to every run by robolectric.properties) that reports Play services as available, or
 * the result that a test sets.
 */
package standin;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {
    private static int result = ConnectionResult.SUCCESS;

    /**
     * What isGooglePlayServicesAvailable answers from now on (ConnectionResult.SUCCESS at first).
     */
    public static void setResult(int connectionResult) {
        result = connectionResult;
    }

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return result;
    }
}
