/*
 * Presents an action menu for a file or directory with view, share, delete and cancel. View opens
 * an HTML/text viewer or an image viewer, picked from the file name's extension. Share sends the
 * file through a FileProvider content URI in a chooser. Delete asks for confirmation via
 * DeleteDialog; on the ok button it removes the file or the whole tree. Only delete reports back
 * to the caller, through dismissWithResult with arg1 1 when the ok button was pressed and 0 when
 * the cancel button was pressed.
 */
package app.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import androidx.core.content.FileProvider;

import gmin.app.reservations.pht.free.ActHtmlViewer;
import gmin.app.reservations.pht.free.PhotoView2Act;
import gmin.app.reservations.pht.free.R;

import java.io.File;
import java.util.Calendar;

import app.dialog.StyledDialog;

public class FileMenuDialog {
    /**
     * Deletes depth-first, children before the parent, because a directory cannot be deleted while
     * it still holds entries. A null from listFiles skips the children, and a false result from
     * delete is ignored.
     */
    private static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            if (fileOrDirectory.listFiles() != null && fileOrDirectory.listFiles().length > 0)
                for (File child : fileOrDirectory.listFiles())
                    deleteRecursive(child);
        try {
            fileOrDirectory.delete();
        } catch (Exception e) {
        }
    }

    /**
     * Applies the same walk as deleteRecursive to each child, then deletes the root itself last.
     */
    static void deleteTree(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            if (fileOrDirectory.listFiles() != null && fileOrDirectory.listFiles().length > 0)
                for (File child : fileOrDirectory.listFiles())
                    deleteRecursive(child);
        try {
            fileOrDirectory.delete();
        } catch (Exception e) {
        }
    }

    /**
     * Queues a Message with retValue in arg1 to calbk on the calling thread's looper, then
     * dismisses dlg; it returns true in every case.
     */
    public static boolean dismissWithResult(int retValue, Dialog dlg, Handler.Callback calbk) {
        Handler h = new Handler(calbk);
        Message m = new Message();
        m.arg1 = retValue;
        h.sendMessage(m);

        dlg.dismiss();

        return true;
    }

    public static void showFileMenu(final Activity activity, final File file, final Handler.Callback calbk) {
        final StyledDialog dialog = new StyledDialog(activity, R.style.custom_dialog_style);

        dialog.setContentView(R.layout.dlg_file_menu);
        dialog.setTitle("?");

        ThemeUtils.applyDialogStyle(dialog);

        dialog.setCancelable(true);

        // Directories get neither view nor share, and their separator lines are hidden too so no
        // stray dividers remain.
        if(file.isDirectory()) {
            dialog.findViewById(R.id.view_btn).setVisibility(View.GONE);
            dialog.findViewById(R.id.view_btn_sepln).setVisibility(View.GONE);

            dialog.findViewById(R.id.share_btn).setVisibility(View.GONE);
            dialog.findViewById(R.id.share_btn_sepln).setVisibility(View.GONE);
        }else {
            // The extension is the text after the last dot. With no dot, lastIndexOf gives -1 and
            // the whole name is used, e.g. "notes" gives "notes"; "page.HTML" gives "HTML", which
            // is lower-cased below.
            String file_ext = file.getName().substring(file.getName().lastIndexOf(".") + 1, file.getName().length());

            // Uses endsWith rather than equals, so an extension such as "shtml" also counts as
            // HTML.
            if(file_ext.toLowerCase().endsWith("html") || file_ext.toLowerCase().endsWith("txt")){
                dialog.findViewById(R.id.view_btn).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(activity, ActHtmlViewer.class);
                                intent.putExtra("fp", file.getPath());
                                intent.setAction(android.content.Intent.ACTION_VIEW);

                                // NEW_TASK lets the start work from any context, and
                                // REORDER_TO_FRONT brings an already running viewer forward
                                // instead of stacking another.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                                activity.startActivity(intent);

                                dialog.dismiss();
                            }
                        }
                );
            }else if(file_ext.toLowerCase().endsWith("jpg") || file_ext.toLowerCase().endsWith("jpeg") || file_ext.toLowerCase().endsWith("gif") || file_ext.toLowerCase().endsWith("tif") || file_ext.toLowerCase().endsWith("tiff")){
                // Image extensions open PhotoView2Act with the path under the extra "ifp"; the
                // HTML viewer above reads it under "fp".
                dialog.findViewById(R.id.view_btn).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(activity, PhotoView2Act.class);
                                intent.putExtra("ifp", file.getPath());
                                intent.setAction(android.content.Intent.ACTION_VIEW);

                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                                activity.startActivity(intent);

                                dialog.dismiss();
                            }
                        }
                );
            }else{
                // Any other extension hides the view button and its separator.
                dialog.findViewById(R.id.view_btn).setVisibility(View.GONE);
                dialog.findViewById(R.id.view_btn_sepln).setVisibility(View.GONE);
            }


            dialog.findViewById(R.id.share_btn).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent sharingIntent = new Intent(Intent.ACTION_SEND);

                            // The authority is the package name plus ".provider". It must match a
                            // FileProvider declared in the manifest whose paths cover this file,
                            // or getUriForFile throws IllegalArgumentException.
                            Uri fileURI = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", file);
                            // The MIME type is fixed to application/zip whatever the file's
                            // extension.
                            sharingIntent.setDataAndType(fileURI, "application/zip");
                            // The read grant lets the receiving app open the content URI.
                            sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            sharingIntent.putExtra(Intent.EXTRA_STREAM, fileURI);
                            // The subject joins the app name, a backup label and the current date
                            // and time.
                            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, (activity.getString(R.string.app_name) + " - " + activity.getString(R.string.text_BackupC) + "  " + DateTimeFormats.formatDateTime(activity, java.util.Calendar.getInstance())));

                            activity.startActivity(Intent.createChooser(sharingIntent, activity.getResources().getText(R.string.text_Send)));

                            dialog.dismiss();
                        }
                    }
            );
        }

        dialog.findViewById(R.id.delete_btn).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The confirmation callback receives the id of the pressed confirmation
                        // button in arg1.
                        DeleteDialog.showDeleteDialog(
                                v, activity.getString(R.string.text_confirm2delete),
                                new Handler.Callback() {
                                    @Override
                                    public boolean handleMessage(Message msg) {
                                        int btnViewId = msg.arg1;
                                        if (btnViewId == R.id.ok_btn) {
                                            if (!file.isDirectory())
                                                file.delete();
                                            else
                                                deleteTree(file);

                                            // dismissWithResult also dismisses this menu dialog
                                            // and sends 1 to the caller.
                                            dismissWithResult(1, dialog, calbk);
                                        }else if (btnViewId == R.id.cancel_btn) {
                                            dismissWithResult(0, dialog, calbk);
                                        }

                                        // This closes the menu for any other button id too; after
                                        // dismissWithResult it repeats the call on a dialog that
                                        // is no longer showing.
                                        if (dialog != null)
                                            dialog.dismiss();

                                        return false;
                                    }
                                }, false);
                    }
                }
        );

        // Cancel closes the menu without calling calbk.
        dialog.findViewById(R.id.cancel_btn).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                }
        );

        dialog.show();
    }
}
