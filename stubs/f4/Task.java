// Stands in for com.google.android.gms.tasks.Task: a result that completes once; listeners run on the main thread.
package f4;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<T> extends i_2<T> {
    private boolean complete;
    private T result;
    private Exception exception;
    private final List<Runnable> waiting = new ArrayList<>();

    Task() {
    }

    void complete(T result, Exception exception) {
        List<Runnable> run;
        synchronized (this) {
            if (complete) throw new IllegalStateException("Task is already complete");
            this.result = result;
            this.exception = exception;
            complete = true;
            run = new ArrayList<>(waiting);
            waiting.clear();
        }
        for (Runnable r : run) post(r);
    }

    /** Runs r on the main thread once the task has completed. */
    void whenComplete(Runnable r) {
        synchronized (this) {
            if (!complete) {
                waiting.add(r);
                return;
            }
        }
        post(r);
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    synchronized Exception exception() {
        return exception;
    }

    /** isSuccessful */
    @Override
    public synchronized boolean t() {
        return complete && exception == null;
    }

    /** getResult */
    public synchronized T p() {
        if (!complete) throw new IllegalStateException("Task is not yet complete");
        if (exception != null) throw new RuntimeException(exception);
        return result;
    }

    public Task<T> addOnSuccessListener(final OnSuccessListener<? super T> listener) {
        whenComplete(new Runnable() {
            @Override
            public void run() {
                if (t()) listener.onSuccess(result);
            }
        });
        return this;
    }

    public Task<T> addOnSuccessListener(Activity activity, OnSuccessListener<? super T> listener) {
        return addOnSuccessListener(listener);
    }

    public Task<T> addOnFailureListener(Activity activity, final OnFailureListener listener) {
        whenComplete(new Runnable() {
            @Override
            public void run() {
                if (!t()) listener.onFailure(exception());
            }
        });
        return this;
    }

    public Task<T> addOnCompleteListener(final OnCompleteListener<T> listener) {
        whenComplete(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }

    /** continueWithTask */
    public <R> Task<R> m(final Continuation<T, Task<R>> continuation) {
        final Task<R> next = new Task<>();
        whenComplete(new Runnable() {
            @Override
            public void run() {
                final Task<R> inner;
                try {
                    inner = continuation.then(Task.this);
                } catch (Exception e) {
                    next.complete(null, e);
                    return;
                }
                if (inner == null) {
                    next.complete(null, new NullPointerException("Continuation returned null"));
                    return;
                }
                inner.whenComplete(new Runnable() {
                    @Override
                    public void run() {
                        next.complete(inner.t() ? inner.result : null, inner.exception());
                    }
                });
            }
        });
        return next;
    }

    @Override
    public Task<T> i(final f_2<? super T> listener) {
        whenComplete(new Runnable() {
            @Override
            public void run() {
                if (t()) listener.c(result);
            }
        });
        return this;
    }

    @Override
    public Task<T> c(final d_2<T> listener) {
        whenComplete(new Runnable() {
            @Override
            public void run() {
                listener.a(Task.this);
            }
        });
        return this;
    }

    @Override
    public Task<T> f(final e_2 listener) {
        whenComplete(new Runnable() {
            @Override
            public void run() {
                if (!t()) listener.d(exception());
            }
        });
        return this;
    }

    @Override
    public Task<T> b(Activity activity, d_2<T> listener) {
        return c(listener);
    }
}
