/*
 * Full-screen activity that shows a downloaded book as a PDF. It takes the book name from the
 * "bookname2" extra, looks for `<name>.pdf` in the app's download directory and loads it with
 * horizontal, page-snapping swipes. A missing file or any exception only hides the progress dialog
 * and shows a toast. Page changes store the page number and update the title, and a finished load
 * logs the bookmark tree. Back starts a fresh Navigation activity and finishes this task's
 * activities.
 */
package com.garnenia.uttam;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.github.barteksc.pdfviewer.util.FitPolicy;
import com.shockwave.pdfium.PdfDocument;

import java.io.File;
import java.util.List;

public class PDFVIEWER extends AppCompatActivity implements OnPageChangeListener, OnLoadCompleteListener {
    private PDFView pdfView;
    private static final String TAG = PDFVIEWER.class.getSimpleName();
    private File file;
    private String BookName,backvalue;
    ProgressDialog progressDialog;
    private int pagenumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is why this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_pdfviewer);
        pdfView = findViewById(R.id.pdfview);
        // With no extra this is null, and the concatenation below then looks for "null.pdf".
        BookName = getIntent().getStringExtra("bookname2");
        Log.e(TAG, "BookNAme " + BookName);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading data..");
        // Not cancelable, so the dialog stays up until one of the hide calls or onDestroy.
        progressDialog.setCancelable(false);
        progressDialog.show();

try {
    String path = getApplicationContext().getFilesDir() + "/" + Utils.downloadDirectory;
    String BookWithExtension = BookName + ".pdf";

    Log.e(TAG, "BookWithExtension = " + BookWithExtension);
    Log.e(TAG, "path = " + path);

    file = new File(path, BookWithExtension);
    if (file.exists()) {
        // PDFLoader hides the dialog as soon as it starts, not when the document finishes loading.
        PDFLoader(file);
        Log.e(TAG, "Available");
    }
    else{
        // hide keeps the dialog object alive; onDestroy dismisses it for good.
        progressDialog.hide();
        Log.e(TAG,"Not Available");
        Toast.makeText(PDFVIEWER.this,"This book is not available",Toast.LENGTH_SHORT).show();
    }
}
catch (Exception e){
    progressDialog.hide();
    Log.e(TAG,"Exception " +e);
    Toast.makeText(PDFVIEWER.this,"Someting went wrong",Toast.LENGTH_SHORT).show();
}
    }

    private void PDFLoader(File file) {
        progressDialog.hide();
        // pagenumber is 0 on a fresh activity; onPageChanged keeps it current.
        pdfView.fromFile(file)
                .spacing(5)
                .defaultPage(pagenumber)
                .onPageChange(this)
                .enableAnnotationRendering(true)
                .swipeHorizontal(true)
                .scrollHandle(new DefaultScrollHandle(this))
                .pageFling(true)
                .pageFitPolicy(FitPolicy.BOTH)
                .pageSnap(true)
                .nightMode(false)
                .onLoad(this)
                .load();

        // A title without page numbers, replaced by the page-numbered title from onPageChanged.
        setTitle(BookName);

    }

    // Only warns when offline; nothing is downloaded here
    private void DownloadIfnotExist(String DownloadImageName,String Url,String Extension){

        if(!isConnectingToInternet()){
            Toast.makeText(PDFVIEWER.this,"Oops!! There is no internet connection. Please enable internet connection and try again.",Toast.LENGTH_SHORT).show();
        }

    }
    /**
     * getActiveNetworkInfo returns null when no network is active, which counts as offline here.
     */
    private boolean isConnectingToInternet(){
        NetworkInfo activeNetworkInfo = ((ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public void onBackPressed() {
        startActivity(new Intent(getApplicationContext(), Navigation.class));
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        // finishAffinity closes this activity and the ones below it in the task that share its
        // affinity, leaving the newly started Navigation.
        finishAffinity();
    }

    @Override
    protected void onDestroy() {
        progressDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public void onPageChanged(int page, int pageCount) {
        pagenumber = page;
        // Pages arrive zero-based, so page 0 of 12 shows "<name> 1 / 12".
        setTitle(String.format("%s %s / %s", BookName, (page + 1), pageCount));
    }

    @Override
    public void loadComplete(int nbPages) {
        pdfView.getDocumentMeta();
        printBookmarksTree(pdfView.getTableOfContents(), "-");
    }

    /**
     * Walks the bookmark tree depth-first, adding one "-" per level, so a chapter logs as "-
     * Intro, p 0" and its child section as "-- Part, p 2".
     */
    public void printBookmarksTree(List<PdfDocument.Bookmark> tree, String sep) {
        for (PdfDocument.Bookmark b : tree) {

            Log.e(TAG, String.format("%s %s, p %d", sep, b.getTitle(), b.getPageIdx()));


            if (b.hasChildren()) {
                printBookmarksTree(b.getChildren(), sep + "-");
            }
        }
    }


}
