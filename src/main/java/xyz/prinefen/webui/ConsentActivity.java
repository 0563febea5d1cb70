/*
 * Shows a short-lived Activity that first requests the given runtime permissions and then obtains
 * screen-capture consent through MediaProjectionManager, or reuses an earlier consent Intent, and
 * passes the resulting ActivityResult to a Done callback. The arguments travel through static
 * fields set by launch(), because a callback cannot be put in an Intent. deliver() clears those
 * fields before calling back, so each launch reports at most once. Denied permissions do not stop
 * the flow; the consent step runs either way.
 */
package xyz.prinefen.webui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.util.Log;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

/**
 * 권한 요청과 화면 캡처 동의를 받기 위해 잠깐 띄우는 Activity.
 * 결과는 launch() 에 넘긴 Done 으로 한 번만 전달된다.
 */
public final class ConsentActivity extends ComponentActivity {
    private static final String TAG = "ConsentActivity";

    /**
     * Receives RESULT_OK with the consent Intent, or RESULT_CANCELED with null data when consent
     * fails or the Activity is closed first.
     */
    interface Done { void on(ActivityResult r); }

    private static Done pending;
    private static String[] perms;
    private static Intent reuse;

    /**
     * Both launchers are registered as field initializers, which runs them before the Activity is
     * started, as registerForActivityResult requires.
     */
    private final ActivityResultLauncher<String[]> permLauncher =
        registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
            r -> askConsent());    // 권한 결과와 무관하게 동의 단계로
    private final ActivityResultLauncher<Intent> consentLauncher =
        registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::deliver);

    // 인자는 정적 필드에 놓아 두고 Activity 를 띄운다.
    static boolean launch(Context ctx, String[] needPerms, Intent reusedConsent, Done done) {
        pending = done; perms = needPerms; reuse = reusedConsent;
        try {
            ctx.startActivity(new Intent(ctx, ConsentActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION));
            return true;
        } catch (Exception e) {
            Log.w(TAG, "launch: " + e);
            // Only pending is reset; onCreate finishes at once whenever pending is null, so
            // leftover perms or reuse are ignored.
            pending = null;
            return false;
        }
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        if (pending == null) { finish(); return; }   // 기다리는 요청이 없다
        // A non-null Bundle means the Activity was recreated while a launcher was already in
        // flight, so launching again would show a second request.
        if (b != null) return;   // 복원된 Activity — 요청은 이미 진행 중이다
        if (perms != null && perms.length > 0) permLauncher.launch(perms);
        else askConsent();
    }

    private void askConsent() {
        if (reuse != null) {
            // 이미 받아 둔 동의 결과를 다시 쓴다
            Log.i(TAG, "이전 동의를 다시 씀");
            // The system dialog is skipped and the stored Intent is reported as if the user had
            // just agreed.
            deliver(new ActivityResult(Activity.RESULT_OK, reuse));
            return;
        }
        try {
            MediaProjectionManager m = (MediaProjectionManager)
                getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            consentLauncher.launch(m.createScreenCaptureIntent());
        } catch (Exception e) {
            Log.w(TAG, "consent: " + e);
            deliver(new ActivityResult(Activity.RESULT_CANCELED, null));
        }
    }

    private void deliver(ActivityResult r) {
        Done d = pending;
        // Fields are cleared before the callback runs, so a later call from onDestroy finds
        // pending null and reports nothing.
        pending = null; perms = null; reuse = null;
        finish();
        overridePendingTransition(0, 0);   // 닫힐 때 전환 애니메이션을 없앤다
        if (d != null) d.on(r);
    }

    @Override protected void onDestroy() {
        // Covers the user leaving without a result, such as pressing back. A destroy caused by
        // recreation is not finishing, so it reports nothing.
        if (isFinishing() && pending != null)
            deliver(new ActivityResult(Activity.RESULT_CANCELED, null));
        super.onDestroy();
    }
}
