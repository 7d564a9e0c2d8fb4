// Stands in for com.google.android.gms.tasks.Continuation.
package f4;

public interface Continuation<T, R> {
    R then(Task<T> task) throws Exception;
}
