// Stand-in for androidx.activity's ActivityResultLauncher: only the member this app calls.
package androidx.activity.result;

public interface ActivityResultLauncher<I> {
    void launch(I input);
}
