// Stands in for com.google.android.gms.tasks.TaskCompletionSource (shrunk member names a/b/c).
package f4;

public class TaskCompletionSource<T> {
    private final Task<T> task = new Task<>();

    /** getTask */
    public Task<T> a() {
        return task;
    }

    /** setException */
    public void b(Exception e) {
        task.complete(null, e);
    }

    /** setResult */
    public void c(T result) {
        task.complete(result, null);
    }
}
