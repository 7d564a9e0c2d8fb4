// Stands in for com.google.android.gms.tasks.Tasks (shrunk member name g = whenAll).
package f4;

public final class Tasks {
    private Tasks() {
    }

    /** whenAll: completes when every task has completed; fails if any of them failed. */
    public static Task<Void> g(final Task<?>... tasks) {
        final Task<Void> all = new Task<>();
        if (tasks.length == 0) {
            all.complete(null, null);
            return all;
        }
        final int[] left = {tasks.length};
        for (final Task<?> task : tasks) {
            task.whenComplete(new Runnable() {
                @Override
                public void run() {
                    synchronized (left) {
                        if (--left[0] > 0) return;
                    }
                    Exception failure = null;
                    for (Task<?> t : tasks) {
                        if (!t.t()) failure = t.exception();
                    }
                    all.complete(null, failure);
                }
            });
        }
        return all;
    }
}
