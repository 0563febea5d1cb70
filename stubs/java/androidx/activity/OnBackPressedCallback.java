// Stand-in for androidx.activity's OnBackPressedCallback: only the members this app calls.
package androidx.activity;

public abstract class OnBackPressedCallback {
    private volatile boolean enabled;

    public OnBackPressedCallback(boolean enabled) {
        this.enabled = enabled;
    }

    public abstract void handleOnBackPressed();

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final boolean isEnabled() {
        return enabled;
    }
}
