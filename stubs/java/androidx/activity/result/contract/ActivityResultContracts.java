// Stand-in for androidx.activity's ActivityResultContracts: the two contracts this app uses.
package androidx.activity.result.contract;

import android.content.Intent;

import androidx.activity.result.ActivityResult;

import java.util.Map;

public final class ActivityResultContracts {
    private ActivityResultContracts() {
    }

    // Asks for the permissions with Activity.requestPermissions; the result maps each to granted.
    public static final class RequestMultiplePermissions
            extends ActivityResultContract<String[], Map<String, Boolean>> {
    }

    // Starts the Intent with Activity.startActivityForResult.
    public static final class StartActivityForResult extends ActivityResultContract<Intent, ActivityResult> {
    }
}
