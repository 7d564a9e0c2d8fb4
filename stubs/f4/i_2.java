// Stands in for the Play services Tasks class Task under its shrunk name (f4.i_2): the members callers use by those names.
package f4;

import android.app.Activity;

public abstract class i_2<T> {

    /** isSuccessful */
    public abstract boolean t();

    /** addOnSuccessListener */
    public abstract i_2<T> i(f_2<? super T> listener);

    /** addOnCompleteListener */
    public abstract i_2<T> c(d_2<T> listener);

    /** addOnFailureListener */
    public abstract i_2<T> f(e_2 listener);

    /** addOnCompleteListener(Activity, listener) */
    public abstract i_2<T> b(Activity activity, d_2<T> listener);
}
