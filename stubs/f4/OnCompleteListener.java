// Stands in for com.google.android.gms.tasks.OnCompleteListener.
package f4;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
