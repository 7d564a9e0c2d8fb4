// Stands in for the image loader under its shrunk name (n5.t_2; o = with, j = load; request e = fit, d = memoryPolicy, c = into): decodes the file with BitmapFactory.
package n5;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.widget.ImageView;

public class t_2 {
    private final Context context;

    private t_2(Context context) {
        this.context = context;
    }

    public static t_2 o(Context context) {
        return new t_2(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    public Request j(String uri) {
        return new Request(Uri.parse(uri).getPath());
    }

    public class Request {
        private final String path;
        private boolean fit;

        Request(String path) {
            this.path = path;
        }

        /** Scale the image down to the size of the target view. */
        public Request e() {
            fit = true;
            return this;
        }

        /** Nothing is cached here, so the memory policy changes nothing. */
        public Request d(p_2 policy, p_2... more) {
            return this;
        }

        public void c(ImageView target, e_2 callback) {
            Bitmap bitmap = null;
            if (path != null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                if (fit) {
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(path, options);
                    DisplayMetrics screen = context.getResources().getDisplayMetrics();
                    int width = target.getWidth() > 0 ? target.getWidth() : screen.widthPixels;
                    int height = target.getHeight() > 0 ? target.getHeight() : screen.heightPixels;
                    int sampleSize = 1;
                    while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
                        sampleSize *= 2;
                    }
                    options = new BitmapFactory.Options();
                    options.inSampleSize = sampleSize;
                }
                bitmap = BitmapFactory.decodeFile(path, options);
            }
            if (bitmap == null) {
                if (callback != null) callback.a();
                return;
            }
            target.setImageBitmap(bitmap);
            if (callback != null) callback.C0();
        }
    }
}
