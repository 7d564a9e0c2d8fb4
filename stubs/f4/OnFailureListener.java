// Stands in for com.google.android.gms.tasks.OnFailureListener.
package f4;

public interface OnFailureListener {
    void onFailure(Exception e);
}
