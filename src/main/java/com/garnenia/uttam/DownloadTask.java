/*
 * Downloads a book PDF and its icon into the Utils.downloadDirectory folder under the app's files
 * directory, with a full-screen progress dialog shown while it runs. Constructing a DownloadTask
 * starts its inner AsyncTask at once. onPreExecute builds the dialog; doInBackground compares the
 * server's size with free space, streams the file while updating the bar and the percentage text,
 * then fetches and saves the icon. On success, onPostExecute dismisses the dialog and calls
 * Navigation.AfterDownload. Every dismissal runs onDismiss, which keeps the PDF only when
 * check_download is set and otherwise deletes it.
 */
package com.garnenia.uttam;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class DownloadTask {

    private static final String TAG = "Download Task";
    private Context context;
    /**
     * downloadFileName is the bare name; ".pdf" and "_icon.jpg" are appended wherever files are
     * made.
     */
    private String downloadUrl = "",iconUrl="", downloadFileName = "";
    private File filetodelete;
    private Dialog downloadDialog;
    /**
     * Set true only in onPostExecute after a completed download; onDismiss reads it to decide
     * whether the PDF on disk stays.
     */
    private boolean check_download = false;
    Activity activity;
    /**
     * Found inside downloadDialog in onPreExecute, so they are usable only after that has run.
     */
    TextView tv,cancel_download;
    /**
     * Expected byte count reported by the server, used as the divisor for the progress percentage.
     */
    int lengthOfFile;
    /**
     * Bytes written so far. It is a field so that the runnable posted to the UI thread can read
     * the latest value.
     */
    long total = 0;
    private ProgressBar mProgress;
    private String code;

    /**
     * Creating the object is enough to start the download. activity is used to post UI updates
     * from the background thread; context supplies files, resources and the success callback.
     */
    public DownloadTask(Activity activity,Context context, String downloadUrl, String iconUrl, String  downloadFileName) {
        this.activity = activity;
        this.context = context;
        this.downloadUrl = downloadUrl;
        this.downloadFileName = downloadFileName;
        this.iconUrl = iconUrl;
        Log.e(TAG, downloadFileName);
        //start downloading task
        new DownloadingTask().execute();

    }

    //Get bitmap images
    public Bitmap getBitmapFromURL(String src) {
        // Any IOException, including a malformed URL, gives null; BitmapFactory also returns null
        // when the bytes are not an image.
        try {
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap myBitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            return myBitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    // Save bitmap image into the app's .nps folder, only when external storage is mounted
    public static void writeBitmapToSD(Context context, String imageName, Bitmap imageToSave) {
        // Whether anything is written depends only on the mounted state of external storage; the
        // file itself goes under the files directory.
        String extStorageState = Environment.getExternalStorageState();
        OutputStream outStream = null;
        if (!extStorageState.equals(Environment.MEDIA_MOUNTED)) {
            return;
        }

        File file = new File(context.getFilesDir() + "/" + Utils.downloadDirectory, imageName);
        // An earlier icon with the same name is removed first, so the new one replaces it.
        if (file.exists()) {
            file.delete();
        }
        try {
            outStream = new FileOutputStream(file);
            // A null bitmap from a failed fetch throws here, and the empty catch swallows it,
            // leaving the empty file that the stream just created.
            imageToSave.compress(Bitmap.CompressFormat.PNG, 100, outStream);
            outStream.flush();
            outStream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Free space in the app's files folder, where the book is written, in whole MB, rounded down.
     * For example, 2,000 blocks of 4096 bytes is 8,192,000 bytes, which is 7 MB.
     */
    private long GetAvailableSpace() {
        String path = context.getFilesDir().getPath();
        StatFs statFs = new StatFs(path);
        long blockSize =0;
        long availableBlocks = 0;
        // The long variants are available from API 18; older devices use the int getters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = statFs.getBlockSizeLong();
            availableBlocks = statFs.getAvailableBlocksLong();
        } else {
            blockSize = statFs.getBlockSize();
            availableBlocks = statFs.getAvailableBlocks();
        }
        long megAvailable = (availableBlocks * blockSize)/1048576L;
        Log.e(TAG, "Available MB : " + megAvailable);
        return megAvailable;
    }

    /**
     * File size in whole MB, rounded down. For example, 5,767,168 bytes is 5632 KB, which is 5 MB;
     * anything under 1 MB gives 0. An unknown length (no header, or -1 from getContentLength) also
     * gives 0.
     */
    private long GetDownloadableFileSpace(URLConnection connection) throws IOException{
        long sizeinMB = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            // From API 25 the header is read as text and parsed. A non-numeric value throws
            // NumberFormatException, which is not an IOException, so it skips the inner catch and
            // lands in the outer catch of doInBackground.
            String sizeOfFile = connection.getHeaderField("content-length");
            long sizeInBytes = sizeOfFile == null ? 0 : Long.parseLong(sizeOfFile);
            long sizeInKb = sizeInBytes /1024;
            sizeinMB = sizeInKb / 1024;
        } else {
            // getContentLength returns an int, so lengths above Integer.MAX_VALUE also come back
            // as -1.
            long fileSize = connection.getContentLength();
            sizeinMB = fileSize/1048576L;
        }

        Log.e(TAG, "Download file size in MB : " + sizeinMB);
        return sizeinMB;
    }
    /**
     * Runs once per DownloadTask. It is both the worker and the dialog's dismiss listener, so
     * closing the dialog also cancels the task.
     */
    private class DownloadingTask extends AsyncTask<String, String, String> implements DialogInterface.OnDismissListener {

        /**
         * pdfStorage is the target folder and outputFile the PDF; outputFile also serves as the
         * success flag that onPostExecute reads.
         */
        File pdfStorage = null;
        File outputFile = null;



        @Override
        protected void onPreExecute() {
            super.onPreExecute();


            downloadDialog = new Dialog(context,R.style.MyAlertDialogTheme);
            downloadDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            downloadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            downloadDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            downloadDialog.show();
            downloadDialog.setContentView(R.layout.custom_dialog);
            // Back and outside taps cannot close the dialog; only the cancel link or a successful
            // finish dismisses it.
            downloadDialog.setCancelable(false);
            downloadDialog.setOnDismissListener(this);

            Drawable drawable = context.getResources().getDrawable(R.drawable.circular);
            mProgress = downloadDialog.findViewById(R.id.circularProgressbar);

            tv = downloadDialog.findViewById(R.id.tv);
            cancel_download = downloadDialog.findViewById(R.id.cancel_download);
            cancel_download.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.e(TAG,"clicked");
                    // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the
                    // success path cannot run afterwards. The dismiss then runs onDismiss, which
                    // deletes the partial file because check_download is still false.
                    DownloadingTask.this.cancel(true);
                    downloadDialog.dismiss();
                }
            });


            // The bar counts 0 to 100 as a percentage, matching the values computed from total and
            // lengthOfFile.
            mProgress.setProgress(0);
            mProgress.setSecondaryProgress(100);
            mProgress.setMax(100);
            mProgress.setProgressDrawable(drawable);

        }

        @Override
        protected void onPostExecute(String result) {
            Log.e(TAG, "onPostExecute called");
            try {
                // A non-null outputFile means the download path ran; the catches in
                // doInBackground reset it to null. The context must be a Navigation for the
                // callback.
                if (outputFile != null) {
                    code = "DONE";
                    // Set before dismiss so that onDismiss, whenever it runs, finds the flag and
                    // keeps the file.
                    check_download = true;
                    downloadDialog.dismiss();
                    ((Navigation) context).AfterDownload();
                } else {
                    Log.e(TAG, "Download Failed");

                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "Download Failed with Exception - " + e.getLocalizedMessage());
                Toast.makeText(context,"Download Failed Try Again",Toast.LENGTH_SHORT).show();
            }

            super.onPostExecute(result);
        }

        @Override
        protected String doInBackground(String... voids) {

            try {
                URL url = new URL(downloadUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.connect();
                try {
                    // Both sizes are whole MB rounded down, so the check is coarse. A 5.9 MB file
                    // (5) against 6.2 MB free (6) passes, but 5 MB against exactly 5 MB free fails
                    // because the test is strict. An unknown size counts as 0 and passes whenever
                    // at least 1 MB is free.
                    long DownsizeMB = GetDownloadableFileSpace(connection);
                    long AvailableMB = GetAvailableSpace();
                    if(DownsizeMB < AvailableMB) {
                        lengthOfFile = connection.getContentLength();
                        // A non-200 status is only logged here; an error status makes
                        // getInputStream throw below, and the download fails.
                        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                            Log.e(TAG, "Server returned HTTP " + connection.getResponseCode()
                                    + " " + connection.getResponseMessage());
                        }
                        Log.e(TAG, "root is "+context.getFilesDir());
                        CheckForSDCard isSDPresent = new CheckForSDCard();

                        // pdfStorage is assigned only when this check passes; either way the
                        // intended folder is under the internal files directory.
                        if (isSDPresent.isSDCardPresent()) {
                            pdfStorage = new File(context.getFilesDir() + "/" + Utils.downloadDirectory);
                        } else {
                            Toast.makeText(context, "Oops!! There is no SD Card.", Toast.LENGTH_SHORT).show();
                        }

                        // mkdir creates only the last folder level; the files directory above it
                        // already exists.
                        if (!pdfStorage.exists()) {
                            pdfStorage.mkdir();
                            Log.e(TAG, "Directory Created.");
                        }

                        outputFile = new File(pdfStorage, downloadFileName + ".pdf");
                        Log.e(TAG, "FILE Downloadss" + outputFile);
                        // An existing file is reused, but the FileOutputStream below truncates it,
                        // so old contents never mix with the new download.
                        if (!outputFile.exists()) {
                            outputFile.createNewFile();
                            Log.e(TAG, "File Created");
                        }

                        FileOutputStream fos = new FileOutputStream(outputFile);
                        InputStream is = connection.getInputStream();
                        byte[] buffer = new byte[1024];
                        int len1 = 0;
                        total = 0;
                        while ((len1 = is.read(buffer)) != -1) {
                            total += len1;
                            // total is a long, so the multiplication does not overflow. After 256
                            // reads of 1024 bytes from a 1,048,576-byte file, total is 262,144,
                            // and 262,144 * 100 / 1,048,576 gives 25.
                            mProgress.setProgress((int) (total * 100 / lengthOfFile));
                            Log.e(TAG,"value is "+(int) (total * 100 / lengthOfFile));
                            // The posted runnable reads total when it runs, so the text can show a
                            // later value than this loop pass did.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    tv.setText((int) (total * 100 / lengthOfFile)+"%");
                                }
                            });
                            fos.write(buffer, 0, len1);
                        }
                        fos.close();
                        is.close();
                        // The icon is fetched on this same background thread only after the PDF is
                        // fully written. A failed fetch still counts as a finished download,
                        // because outputFile is already set.
                        writeBitmapToSD(context, downloadFileName + "_icon.jpg", getBitmapFromURL(iconUrl));
                    } else {
                        // Too little space leaves outputFile null, so onPostExecute only logs a
                        // failure and the dialog stays up until the user cancels.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context,"You have not enough Phone Memory to download this File",Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }catch (IOException e) {
                    e.printStackTrace();
                    // Resetting to null marks failure for onPostExecute, even when the File object
                    // was already created.
                    outputFile = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                outputFile = null;
                Log.e(TAG, "Download Error Exception " + e.getMessage());

            }

            // The returned string is not used; success is signalled through outputFile instead.
            return null;
        }


        @Override
        protected void onProgressUpdate(String... values) {
            mProgress.setProgress(Integer.parseInt(values[0]));
        }
        @Override
        public void onDismiss(DialogInterface dialog) {
            // Runs on every dismissal: after success the file stays because check_download is
            // true, and after the cancel link it is deleted. The cancel call at the end has no
            // effect if the task has already finished.
            try {
                String Path = context.getFilesDir() + "/" + Utils.downloadDirectory;
                String BookWithExtension = downloadFileName + ".pdf";
                Log.e(TAG, "BookWithExtension = " + BookWithExtension);
                Log.e(TAG, "path = " + Path);
                filetodelete = new File(Path, BookWithExtension);
                if (filetodelete.exists()) {
                    if (check_download) {
                        Log.e(TAG, "Downloaded Successfully");
                    } else {
                        filetodelete.delete();
                        Log.e(TAG, "Deleted");
                    }
                } else {
                    Log.e(TAG, "Not Exist");
                }
            } catch (Exception e) {
            }
            Log.e(TAG, "onDismiss called");
            DownloadingTask.this.cancel(true);
        }
    }

}
