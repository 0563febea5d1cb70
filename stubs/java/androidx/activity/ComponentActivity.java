// Stand-in for androidx.activity's ComponentActivity: only the members this app calls.
// Result launchers run on the plain Activity APIs: requestPermissions / onRequestPermissionsResult
// and startActivityForResult / onActivityResult, with one request code per registered launcher.
package androidx.activity;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("deprecation")
public class ComponentActivity extends Activity {
    // Codes follow registration order, so a recreated activity that registers its launchers the
    // same way gets the results of requests made by the one before it.
    private static final int FIRST_REQUEST_CODE = 0x6A00;

    private final List<ActivityResultCallback<?>> callbacks = new ArrayList<>();
    private final OnBackPressedDispatcher backDispatcher =
            new OnBackPressedDispatcher(super::onBackPressed);

    public final <I, O> ActivityResultLauncher<I> registerForActivityResult(
            ActivityResultContract<I, O> contract, ActivityResultCallback<O> callback) {
        final int code = FIRST_REQUEST_CODE + callbacks.size();
        callbacks.add(callback);
        return input -> {
            if (contract instanceof ActivityResultContracts.RequestMultiplePermissions) {
                requestPermissions((String[]) input, code);
            } else {
                startActivityForResult((Intent) input, code);
            }
        };
    }

    public final OnBackPressedDispatcher getOnBackPressedDispatcher() {
        return backDispatcher;
    }

    @Override
    public void onBackPressed() {
        backDispatcher.onBackPressed();
    }

    @SuppressWarnings("unchecked")
    private <O> ActivityResultCallback<O> callback(int requestCode) {
        int i = requestCode - FIRST_REQUEST_CODE;
        return i >= 0 && i < callbacks.size() ? (ActivityResultCallback<O>) callbacks.get(i) : null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        ActivityResultCallback<Map<String, Boolean>> cb = callback(requestCode);
        if (cb == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // A cancelled request comes back with empty arrays, which gives an empty map.
        Map<String, Boolean> result = new LinkedHashMap<>();
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            result.put(permissions[i], grantResults[i] == android.content.pm.PackageManager.PERMISSION_GRANTED);
        }
        cb.onActivityResult(result);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ActivityResultCallback<ActivityResult> cb = callback(requestCode);
        if (cb == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        cb.onActivityResult(new ActivityResult(resultCode, data));
    }
}
