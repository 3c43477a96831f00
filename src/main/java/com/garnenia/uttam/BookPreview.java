/*
 * Displays the title named by the "bookname" extra and, from its single button, either shows a
 * toast when offline or returns the launching intent unchanged with RESULT_OK and closes. The PDF
 * path it checks is built the same way DownloadTask builds its output file: files directory, then
 * Utils.downloadDirectory, then the name plus ".pdf".
 */
package com.garnenia.uttam;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.barteksc.pdfviewer.PDFView;

import java.io.File;

/**
 * Shows a book's title and looks for its PDF in the hidden ".nps" folder under the app's files
 * directory. It only logs whether the file exists; nothing is loaded into pdfView here.
 */
public class BookPreview extends AppCompatActivity {

    private static final String TAG = BookPreview.class.getSimpleName();
    private Button downloadPdf;
    private LinearLayout Linear2,Linear3;

    private String BookName;
    private TextView bookName;
    private PDFView pdfView;
    private File file;
    String coding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_preview);
        bookName = findViewById(R.id.bookName);
        downloadPdf = findViewById(R.id.downloadPdf);
        Linear2 = findViewById(R.id.Linear2);
        Linear3 = findViewById(R.id.Linear3);
        pdfView = findViewById(R.id.pdfview);
        // If the extra is absent this is null, and string concatenation then makes the file name
        // "null.pdf".
        BookName = getIntent().getStringExtra("bookname");
        Log.e(TAG,"BookNAme "+BookName);

        bookName.setText(BookName);

        try {
            // Same layout as the path DownloadTask writes to, so a finished download of this title
            // is found here.
            String sampath = getFilesDir() + "/" + Utils.downloadDirectory;
            String downloadFileName = BookName + ".pdf";
            file = new File(sampath, downloadFileName);
            Log.e(TAG, "File "+file);
            if(file.exists()){
                Log.e(TAG, "Available");
            } else {
                Log.e(TAG, "Not Available");

            }
        }catch(Exception e){
            Log.e(TAG, "PDFVIEWER "+e);
        }


        downloadPdf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offline warns; while connected, the book goes back to Navigation, which downloads it.
                if(!isConnectingToInternet()){
                    Toast.makeText(BookPreview.this, "Oops!! There is no internet connection. Please enable internet connection and try again.", Toast.LENGTH_SHORT).show();
                } else {
                    // The intent goes back with its "bookname" extra, which tells the caller which
                    // book to fetch.
                    setResult(RESULT_OK, getIntent());
                    finish();
                }
            }
        });
    }

    /**
     * Only logs the completion message; nothing here reloads the file or shows it in pdfView.
     */
    public void AfterDownload(){
        Log.e(TAG,"Download Completed");
    }

    /**
     * True only when an active network exists and reports itself connected; a null active network
     * gives false. It tests the link, not whether a server can be reached.
     */
    private boolean isConnectingToInternet(){
        ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if(networkInfo != null){
            if(networkInfo.isConnected())
                return true;
        }
        return false;
    }

}
