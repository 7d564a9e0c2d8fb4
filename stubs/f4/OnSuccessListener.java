// Stands in for com.google.android.gms.tasks.OnSuccessListener.
package f4;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
