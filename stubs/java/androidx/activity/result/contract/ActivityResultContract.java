// Stand-in for androidx.activity's ActivityResultContract: only the type, which ties a launcher's
// input I to its result O. ComponentActivity does the launching.
package androidx.activity.result.contract;

public abstract class ActivityResultContract<I, O> {
}
