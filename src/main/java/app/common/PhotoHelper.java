/*
 * Manages pet photo files kept in a photo subfolder of the configured backup folder, with one
 * PetPhotoTable row per photo holding its pet id and bare file name. Each thumbnail is stored
 * beside its photo under the same name with a "t" prefix. importPhoto moves an image into that
 * folder and inserts its row. loadThumbnails reads the rows, builds or reuses thumbnails through
 * decodeScaledBitmap, and adds PhotoThumbView controls through the given Handler. A long press
 * opens an edit/delete dialog whose result reaches deleteCallback, which removes both files, the
 * row and the view. Every method rebuilds the folder path from the stored config and stops quietly
 * when the backup path is null or empty.
 */
package app.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import gmin.app.reservations.pht.free.PhotoViewAct;
import gmin.app.reservations.pht.free.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import v5.PhotoThumbView;

public class PhotoHelper {
    /* --- S T A T I C --- */
    public static int autoScale = 1;




    /* --- M E M B E R --- */

    Activity activity;
    /**
     * Passed to every PetPhotoTable call made by the instance methods and by deleteCallback.
     */
    DatabaseHelper dbHelper;




    /* --- C O N S T - D E S T R U C T --- */

    public PhotoHelper(Activity activity, DatabaseHelper dbHelper) {
        this.activity = activity;
        this.dbHelper = dbHelper;
    }




    /* --- P H O T O  H A N D L I N G --- */

    /** Calculates the largest power-of-two sample size that keeps both
     * dimensions of the decoded photo at or above the requested size
     */
    public static int calculateInSampleSize(BitmapFactory.Options options,
                                            int reqWidth, int reqHeight) {
        // Reads outWidth/outHeight, so the options must already hold a bounds-only decode.
        // Example: a 4000x3000 photo with a 400x300 request gives halves of 2000x1500; the loop
        // doubles 1 to 2, 4 and 8, then stops because 2000/8 = 250 < 400. The result, 8, decodes
        // at 500x375, which still covers 400x300.
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        // An image no larger than the request in both dimensions keeps sample size 1.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight
                  && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }


    /* H E L P E R */

    private String queryLastImagePath() {
        // Queries every external MediaStore image with the newest _ID first, so the first row is
        // the most recently added image. Returns its DATA path, or null when the cursor is null or
        // empty.
        String[] IMAGE_PROJECTION = {
                MediaStore.Images.Media._ID, // 0
                MediaStore.Images.Media.DATA // 1
        };

        Cursor cursor = activity.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                IMAGE_PROJECTION,
                null, null,
                MediaStore.Images.Media._ID + " DESC");

        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(
                    cursor.getColumnIndex(MediaStore.Images.Media._ID));
            String photoPath = cursor.getString(
                    cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            // The cursor is closed before returning on the success path too, not just in the else
            // branch.
            cursor.close();

            return photoPath;
        } else {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }


    /**
     * Maps the EXIF orientation tag to the degrees passed to Matrix.postRotate. A missing tag,
     * mirrored orientations, an unreadable file or any exception all give 0.
     */
    private static int readExifRotation(String photoPath) {
        int rotate = 0;
        try {
            File imageFile = new File(photoPath);
            ExifInterface exif = new ExifInterface(
                    imageFile.getAbsolutePath());
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rotate;
    }


    /** Decodes a bitmap from external storage, scales it to the desired
     * width and height and rotates it according to its EXIF orientation.
     * @param scaleMode a value equal to autoScale keeps the aspect ratio
     */
    public static Bitmap decodeScaledBitmap(
            String path,
            int reqWidth,
            int reqHeight,
            int scaleMode) {

        // Two-pass decode: the first pass reads only the dimensions, the second decodes with a
        // power-of-two subsample. The result is then scaled and rotated with one Matrix.
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = true;

        // First decode with inJustDecodeBounds=true to check dimensions
        options.inJustDecodeBounds = true;
        // RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888 and has no alpha channel.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        // With inJustDecodeBounds set, this call allocates no pixels and only fills
        // outWidth/outHeight for calculateInSampleSize.
        BitmapFactory.decodeFile(path, options);

        // Calculate inSampleSize
        if (reqWidth != -1 && reqWidth != -1) {
            options.inSampleSize = calculateInSampleSize(options,
                                   (int)(1 * reqWidth), (int)(1 * reqHeight));
        } else {
            // A -1 request means "keep original size", so the full image is decoded with no
            // subsampling.
            options.inSampleSize = 1;
        }

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        // Null here means the file is missing or not a decodable image; callers must handle a null
        // result.
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }

        // Find the scale factors for the requested size
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float scaleW = 1;
        float scaleH = 1;

        if (reqWidth != -1) {
            // Example: a 500x375 decode with reqWidth 400 gives scaleW 0.8. In autoScale mode
            // scaleH is also 0.8, giving 400x300 with the aspect ratio kept. Any other mode scales
            // the height independently to reqHeight.
            scaleW = (float) reqWidth / width;
            if (scaleMode == autoScale) {
                scaleH = scaleW;
            } else {
                scaleH = (float) reqHeight / height;
            }
        }

        Matrix mtx = new Matrix();
        if (reqWidth != -1) {
            // Without a width request the bitmap keeps its decoded size and only rotation is
            // applied.
            mtx.postScale(scaleW, scaleH);
        }

        // rotate if necessary
        mtx.postRotate(readExifRotation(path));

        // recreate bitmap from scratch with new sizes
        boolean success = false;
        Bitmap bitmapScaled = null;
        // Up to four attempts. After a failure, the source rectangle taken from the top-left
        // corner shrinks to 75% in each dimension, truncated to int. Example: 500x375, then
        // 375x281, 281x210, 210x157. The same matrix scale and rotation apply to each attempt.
        for (int round = 0; round < 4; round++) {
            try {
                // decreasing the size on error
                if (round != 0) {
                    width *= 0.75;
                    height *= 0.75;
                }

                // put everything together
                bitmapScaled = Bitmap.createBitmap(bitmap, 0, 0, width,
                        height, mtx, false);
                // Reached only when createBitmap did not throw, so one success ends the loop.
                success = true;
            } catch (Exception | OutOfMemoryError e) {
            }

            if (success) {
                break;
            }
        }

        // Null when all four attempts failed.
        return bitmapScaled;
    }


    /**
     * Loads a photo file asynchronously into the ImageView and hides progressLoader once loading
     * finishes, whether it succeeded or failed.
     */
    public static void loadPhotoInto(Context context,
                                     String photoPath,
                                     ImageView photoImg,
                                     final View progressLoader) {

    // fit() waits for the ImageView to be measured and resizes to its bounds. NO_CACHE skips the
    // memory-cache lookup and NO_STORE skips storing the result, so each call decodes the file
    // again.
    com.squareup.picasso.Picasso.with(context)
            .load("file:///" + photoPath)
            .fit()
            .memoryPolicy(com.squareup.picasso.MemoryPolicy.NO_CACHE, com.squareup.picasso.MemoryPolicy.NO_STORE)
            .into(photoImg, new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                    // The loader is hidden in both callbacks so a failed load does not leave it
                    // spinning.
                    progressLoader.setVisibility(View.GONE);
                }

                @Override
                public void onError() {
                    progressLoader.setVisibility(View.GONE);
                }
            });
    }


    /** Deletes all photo files found for all pets having petId */
    public static void deleteAllPhotoFiles(long petId,
                                   Activity activity,
                                   DatabaseHelper dbHelper) {
        // Make sure dbInitializer is ready
        DbInitializer dbInitializer = new DbInitializer(activity);

        // Load config values (path is accessed)
        ContentValues configValues = dbInitializer.loadConfigValues(activity);

        // Get the bckup folder
        String bckupFolder = configValues.getAsString(activity.getResources()
                            .getString(R.string.app_cfg_param_bcp_path));
        // Without a configured backup folder there is no photo folder, so nothing is deleted.
        if (bckupFolder == null) {
            return;
        }
        if (bckupFolder.equals("")) {
            return;
        }

        // set photo folder
        String pfDir = bckupFolder + "/" + activity.getResources()
                .getString(R.string.photo_dir);

        // load photo files for petId
        ArrayList<ReservationPetRow> values;
        // Null from the query ends the method; the database rows themselves are left untouched
        // here.
        values = PetPhotoTable.queryByPetId(petId, activity, dbHelper);

        if (values == null) {
            return;
        }

        // For each row of the pet, both the photo and its "t"-prefixed thumbnail are removed.
        for (ReservationPetRow value : values) {

            // and delete the resource file
            String fName;
            fName = value.getValues().getAsString(activity.getResources()
                    .getString(R.string.tc_petphoto_fname) );

            // The row holds only the bare file name, so the full path is rebuilt from the
            // configured folder.
            File fileToDelete = new File(pfDir + "/" + fName);

            // ignore delete errors
            try {
                // File.delete reports a missing file by returning false, so photos without files
                // are skipped silently.
                fileToDelete.delete();
            } catch (Exception dex) {
            }

            // there might be also a thumbnail
            String thumbName = pfDir + "/t" + fName;
            // A thumbnail exists only if loadThumbnails created it; a missing one is not an error.
            File thumbNail = new File(thumbName);
            try {
                thumbNail.delete();
            } catch (Exception dex1) {
            }
        }
    }


    /** Deletes the photo file for photo row id */
    public static void deletePhotoFile(long id,
                                   Activity activity,
                                   DatabaseHelper dbHelper) {
        // Make sure dbInitializer is ready
        DbInitializer dbInitializer = new DbInitializer(activity);

        // Load config values (path is accessed)
        ContentValues configValues = dbInitializer.loadConfigValues(activity);

        // Get the bckup folder
        String bckupFolder = configValues.getAsString(activity.getResources()
                .getString(R.string.app_cfg_param_bcp_path));
        // An empty or missing backup path leaves the files in place.
        if (bckupFolder == null) {
            return;
        }
        if (bckupFolder.equals("")) {
            return;
        }

        // set photo folder
        String pfDir = bckupFolder + "/" + activity.getResources()
                .getString(R.string.photo_dir);

        // get file name for row id
        ContentValues values;
        // Null means no row exists for this id, so there is no file name to delete.
        values = PetPhotoTable.readValues(id, activity, dbHelper);

        if (values == null) {
            return;
        }

        // delete the resource file
        String fName;
        fName = values.getAsString(activity.getResources()
                    .getString(R.string.tc_petphoto_fname));

        // Only the files are deleted; the PetPhotoTable row stays in place.
        File fileToDelete = new File(pfDir + "/" + fName);

        // ignore delete errors
        try {
            fileToDelete.delete();
        } catch (Exception dex) {
        }

        // there might be also a thumbnail
        String thumbName = pfDir + "/t" + fName;
        // Same "t" prefix rule as loadThumbnails uses for thumbnail names.
        File thumbNail = new File(thumbName);
        try {
            thumbNail.delete();
        } catch (Exception dex1) {
        }
    }


    /* 1 - store into the folder of photos */
    public void importPhoto(Context context, long petId, String photoPath) {
        // Copies the image into the photo folder, deletes the source, then records the file name
        // for petId.
        String copyPhotoPath = photoPath;
        // get the file name,proceed to read it
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Below API 23 the photoPath argument is ignored for copying and the newest MediaStore
            // image is used instead.
            copyPhotoPath = queryLastImagePath();
        }
        // No source image means nothing is imported and no row is written.
        if (copyPhotoPath == null) {
            return;
        }
        if (copyPhotoPath.equals("")) {
            return;
        }

        String fname = "";
        // fname is the last path element, and it becomes both the copied file's name and the
        // stored database value.
        try {
            File f = new File(copyPhotoPath);
            fname = f.getName();
            f.getAbsolutePath().replace(
                    f.getName(), "");
        } catch (Exception readError) {
            // Any failure reading the path aborts the import before the config is loaded.
            return;
        }

        // Make sure dbInitializer is ready
        DbInitializer dbInitializer = new DbInitializer(activity);

        // Load config values (path is accessed)
        ContentValues configValues = dbInitializer.loadConfigValues(activity);

        // Get the bckup folder
        String bckupFolder = configValues.getAsString(activity.getResources()
                .getString(R.string.app_cfg_param_bcp_path));
        if (bckupFolder == null) {
            return;
        }
        if (bckupFolder.equals("")) {
            return;
        }

        // set photo folder
        String pfDir = bckupFolder + "/" + activity.getResources()
                .getString(R.string.photo_dir);


        // copy the file to the desired destination
        try {
            // Streams the file in 1 KB chunks. An existing file of the same name in the photo
            // folder is overwritten, because FileOutputStream truncates it.
            byte[] buffer = new byte[1024];
            File resourcesDir = new File(pfDir);
            // mkdirs creates the backup folder and the photo subfolder if either is missing.
            if (! resourcesDir.exists()) {
                resourcesDir.mkdirs();
            }

            // The nested finally blocks close both streams even when a read or write throws.
            InputStream in = new FileInputStream(copyPhotoPath);
            try {
                OutputStream out = new FileOutputStream(pfDir + "/" + fname);
                try {
                    // Transfer bytes from in to out
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                    out.flush();
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }

            // delete the source
            new File(copyPhotoPath).delete();

        } catch (Exception ex) {
            // A failed copy returns before the insert, so no row is written for a file that was
            // not copied.
            return;
        }

        // store the image file name into the database
        ContentValues values = new ContentValues();
        // Only the pet id and bare file name are stored; the folder is always rebuilt from config
        // when the photo is read.
        values.put(activity.getResources().getString(
                           R.string.tc_petphoto_petId),  petId);
        values.put(activity.getResources().getString(
                           R.string.tc_petphoto_fname),  fname);

        // insert values into table
        PetPhotoTable.insert(values, activity, dbHelper);

        // try to delete old file
        new File(photoPath).delete();
    }


    /* 2 - load thumbnails propably on background thread */
    public void loadThumbnails(final Handler handler,
                               final ProgressDialog progressDialog,
                               final LinearLayout photoListView,
                               final long petId,
                               final String contactName) {

        // reset the gallery
        handler.post(new Runnable() {
            // Meant to run off the UI thread: all view changes go through handler. Decoding and
            // file writes run on the calling thread.
            @Override
            public void run() {
                // Posted before any addView in this call; the handler runs posts in order, so the
                // gallery is cleared before new thumbnails appear.
                photoListView.removeAllViews();
            }
        });

        // Make sure dbInitializer is ready
        DbInitializer dbIanitializer = new DbInitializer(activity);

        // Load config values (path is accessed)
        ContentValues configValues = dbIanitializer.loadConfigValues(activity);

        // Get the bckup folder
        String bckupFolder = configValues.getAsString(activity.getResources()
                .getString(R.string.app_cfg_param_bcp_path));
        // Returning here leaves the gallery cleared by the earlier post.
        if (bckupFolder == null) {
            return;
        }
        if (bckupFolder.equals("")) {
            return;
        }

        // set photo folder
        final String pfDir = bckupFolder + "/" + activity.getResources()
                .getString(R.string.photo_dir);

        // load photo files for petId
        ArrayList<ReservationPetRow> values;
        // One row per photo of this pet; null ends the load with an empty gallery.
        values = PetPhotoTable.queryByPetId(petId, activity, dbHelper);

        if (values == null) {
            return;
        }

        for (final ReservationPetRow value : values) {

            // get the big image for a thumbnail
            String photoName;
            photoName = value.getValues().getAsString(activity.getResources()
                    .getString(R.string.tc_petphoto_fname));
            // Path of the full-size photo, built from the configured folder and the stored file
            // name.
            final String origPhotoPath = pfDir + "/" + photoName;
            new File(origPhotoPath);

            // The thumbnail sits beside the photo with a "t" prefix, e.g. "img1.jpg" gets
            // "timg1.jpg".
            String thbPhotoPath = pfDir + "/t" + photoName;
            Bitmap thumbImg;
            File iThumb = new File(thbPhotoPath);
            // Missing thumbnail: decode the original scaled to the landscape thumbnail size with
            // the aspect ratio kept, then save it. Existing thumbnail: decode it as is (-1, -1),
            // so later loads skip scaling the large original.
            if (! iThumb.exists()) {

                // create a new thumbnail
                thumbImg = PhotoHelper.decodeScaledBitmap(
                        origPhotoPath,
                        (int) activity.getResources().
                                getDimensionPixelSize(
                                        R.dimen.photoThumb_landWidth),
                        (int) activity.getResources().
                                getDimensionPixelSize(
                                        R.dimen.photoThumb_landHeight),
                        autoScale
                );

                // store the thumbnail
                try {
                    // Saved as JPEG at quality 100.
                    FileOutputStream out =
                            new FileOutputStream(iThumb);
                    try {
                        // A null thumbImg (undecodable original) throws here, and the catch below
                        // handles it like a write error.
                        thumbImg.compress(
                                Bitmap.CompressFormat.JPEG,
                                100, out);
                        out.flush();
                    } finally {
                        out.close();
                    }

                } catch (Exception dex2) {
                    // Removes a partly written or empty thumbnail, so the next load tries to
                    // create it again.
                    iThumb.delete();
                }
            } else {

                // use the existing thumbnail
                thumbImg = PhotoHelper.decodeScaledBitmap(
                        thbPhotoPath,
                        -1, -1,
                        autoScale
                );
            }
            // Rows whose image could not be decoded get no control in the gallery.
            if (thumbImg == null) {
                continue;
            }

            // create the thumbnail control
            final PhotoThumbView photoThumbView =
                    new PhotoThumbView(activity, value.getId());
            // The row id passed here is what deleteCallback compares against the view's petId
            // field when removing it.
            photoThumbView.setImageBitmap(thumbImg);

            // layout params for the thumbnail
            LinearLayout.LayoutParams layoutParams =
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            // Left margin only, which spaces thumbnails apart in the horizontal list.
            layoutParams.leftMargin = (int) activity.getResources().
                    getDimensionPixelSize(R.dimen.formInputEntries_marginH);
            layoutParams.rightMargin = 0;

            // Launch Photo Viewer on click
            photoThumbView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Click listeners run on the UI thread, so this Handler posts the activity
                    // launch to a later pass of the main loop.
                    new Handler().post(new Runnable() {

                        @Override
            public void run() {
                            // Extras: "id" is the photo row id, "pfd" the photo folder and "cn"
                            // the contact name shown by the viewer.
                            Intent photoViewIntent = new Intent(
                                    activity, PhotoViewAct.class);
                            photoViewIntent.putExtra(
                                    "id", value.getId());
                            photoViewIntent.putExtra(
                                    "pfd", pfDir);
                            photoViewIntent.putExtra(
                                    "cn", contactName);
                            // The viewer's result returns to this activity's onActivityResult with
                            // this request code.
                            activity.startActivityForResult(photoViewIntent,
                                               21091);
                        }
                    });
                }
            });


            // delete or edit photo as onlong
            photoThumbView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Opens the edit/delete dialog for this photo row; its result goes to
                    // deleteCallback.
                    EditDeleteDialog.showEditDeleteDialog(value.getId(),
                                        4, v, "Photo : " + contactName,
                                        deleteCallback);
                    // False leaves the long press unconsumed.
                    return false;
                }
            });

            // Each thumbnail is added through the handler because this loop may run off the UI
            // thread; layoutParams is captured per iteration.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    photoListView.addView(photoThumbView, layoutParams);
                    photoListView.invalidate();
                }
            });
        }
    }

    /* CALLBACKS */
    Handler.Callback deleteCallback = new Handler.Callback() {
        // Result handler for the photo edit/delete dialog. It removes the photo file, its
        // thumbnail, its row and its gallery view, in that order.
        @Override
        public boolean handleMessage(Message msg) {
            // Any message whose arg1 is not R.id.delete_btn is ignored.
            if (msg.arg1 != R.id.delete_btn) {
                return false;
            }

            // Make sure dbInitializer is ready
            DbInitializer dbInitializer = new DbInitializer(activity);

            // Load config values (path is accessed)
            ContentValues configValues = dbInitializer.loadConfigValues(activity);

            // Get the bckup folder
            String bckupFolder = configValues.getAsString(activity.getResources()
                    .getString(R.string.app_cfg_param_bcp_path));
            if (bckupFolder == null) {
                return false;
            }
            if (bckupFolder.equals("")) {
                return false;
            }

            // set photo folder
            String pfDir = bckupFolder + "/" + activity.getResources()
                    .getString(R.string.photo_dir);

            // get file name for row id
            ContentValues values;
            // msg.obj must be a Long photo row id; any other type throws ClassCastException on
            // this cast.
            long id = (long)msg.obj;
            values = PetPhotoTable.readValues(id, activity, dbHelper);

            if (values == null) {
                return false;
            }

            // delete the photo file and its thumbnail
            String fName;
            fName = values.getAsString(activity.getResources()
                    .getString(R.string.tc_petphoto_fname));

            File fileToDelete = new File(pfDir + "/" + fName);

            // A thrown exception returns before the row is deleted. A file missing from disk does
            // not throw, so the row is still deleted.
            try {
                fileToDelete.delete();
                if (new File(pfDir + "/" + "t" + fName).exists()) {
                    new File(pfDir + "/" + "t" + fName).delete();
                }
            } catch (Exception dex) {
                return false;
            }

            // remove record from database on success
            PetPhotoTable.deleteById(id, activity, dbHelper);

            // remove from photo list
            boolean removeChild = false;
            // Declared outside the loop so k still indexes the matching child after the break.
            int k;
            // Looks up R.id.photo_list in the activity, not the photoListView passed to
            // loadThumbnails. Children that are not PhotoThumbView are skipped.
            for (k = 0; k < ((LinearLayout) activity.findViewById(
                                    R.id.photo_list)).getChildCount(); k++) {
                if (!(((LinearLayout) activity.findViewById(R.id.photo_list))
                            .getChildAt(k) instanceof PhotoThumbView)) {
                    continue;
                }
                // The first thumbnail whose petId field equals the deleted row id is removed;
                // later matches stay.
                if (((PhotoThumbView) ((LinearLayout) activity
                              .findViewById(R.id.photo_list))
                                .getChildAt(k)).petId == id) {
                    removeChild = true;
                    break;
                }
            }

            if (removeChild) {
                ((LinearLayout) activity.findViewById(R.id.photo_list))
                        .removeViewAt(k);
            }

            // Returns false on every path.
            return false;
        }

    };





}
