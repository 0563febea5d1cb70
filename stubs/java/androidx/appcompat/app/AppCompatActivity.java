// Stand-in for androidx.appcompat's AppCompatActivity: this app uses it only as a base class,
// so it adds nothing to ComponentActivity.
package androidx.appcompat.app;

import androidx.activity.ComponentActivity;

public class AppCompatActivity extends ComponentActivity {
}
