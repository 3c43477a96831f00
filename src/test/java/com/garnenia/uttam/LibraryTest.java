/*
 * Robolectric tests for Navigation and BookPreview against TestSupport's server, which serves a
 * catalogue of two books. Before each test, external storage is mounted and free space is
 * registered for the files directory. Downloads land in Utils.downloadDirectory under that
 * directory. select searches the catalogue, taps the first row and returns the intent Navigation
 * started. download feeds that intent back as BookPreview's OK result, which starts the download.
 * Tests that need an unusual server stop the shared one and bind their own.
 */
package com.garnenia.uttam;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import static com.garnenia.uttam.TestSupport.click;
import static com.garnenia.uttam.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The catalogue, book preview, download and My books, through Navigation against the stand-in books server. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    /**
     * Downloads are expected in this folder, and free space is registered on its parent.
     */
    private final File books = new File(RuntimeEnvironment.getApplication().getFilesDir(), Utils.downloadDirectory);

    @Before
    public void start() throws Exception {
        TestSupport.startServer();
        // A phone's storage: mounted, with about 390 MB free.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 100000 available blocks at Robolectric's 4096-byte block size come to 409,600,000 bytes.
        ShadowStatFs.registerStats(books.getParentFile(), 200000, 100000, 100000);
    }

    @AfterClass
    public static void stop() throws Exception {
        TestSupport.stopServer();
    }

    private RecyclerView list(Activity activity, int id) {
        return activity.findViewById(id);
    }

    /** Searches the catalogue for the text, taps the first row and gives BookPreview's intent. */
    private Intent select(Navigation navigation, String search) {
        RecyclerView catalogue = list(navigation, R.id.catalogue);
        // Waits until the fetch has filled both catalogue entries, so the search filters the full
        // list.
        waitFor(() -> catalogue.getAdapter().getItemCount() == 2);
        ((EditText) navigation.findViewById(R.id.search)).setText(search);
        // The filtered rows are laid out after the text change, so the row's view holder only
        // exists later.
        waitFor(() -> catalogue.findViewHolderForAdapterPosition(0) != null);
        click(catalogue.findViewHolderForAdapterPosition(0).itemView);
        // The row starts BookPreview after a delay, so the intent has to be awaited rather than
        // read at once.
        waitFor(() -> shadowOf(navigation).peekNextStartedActivityForResult() != null);
        // getNextStartedActivityForResult takes the intent off the queue, whereas peek leaves it
        // there.
        return shadowOf(navigation).getNextStartedActivityForResult().intent;
    }

    private Navigation download(String name) {
        Navigation navigation = Robolectric.buildActivity(Navigation.class).setup().get();
        Intent preview = select(navigation, name);
        // The preview intent doubles as the result data, because it already carries the "bookname"
        // extra that onActivityResult reads.
        shadowOf(navigation).receiveResult(preview, Activity.RESULT_OK, preview);
        return navigation;
    }

    @Test
    public void catalogueSearchAndSelect() {
        Navigation navigation = Robolectric.buildActivity(Navigation.class).setup().get();
        // Searching in capitals checks that matching ignores case. Only Botany matches, so a
        // single row remains.
        Intent preview = select(navigation, "PLANT");
        RecyclerView catalogue = list(navigation, R.id.catalogue);
        assertEquals(1, catalogue.getAdapter().getItemCount());
        assertEquals("Botany", ((TextView) catalogue.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.name)).getText().toString());
        assertEquals(BookPreview.class.getName(), preview.getComponent().getClassName());
        assertEquals("Botany", preview.getStringExtra("bookname"));

        // A row tapped and then searched away before its half-second zoom ends opens nothing
        click(catalogue.findViewHolderForAdapterPosition(0).itemView);
        ((EditText) navigation.findViewById(R.id.search)).setText("none");
        // Moves the main looper half a second ahead, past the row's delayed start, after the row
        // has been filtered out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(shadowOf(navigation).peekNextStartedActivityForResult());
    }

    @Test
    public void previewWarnsOfflineAndHandsTheBookBackOnline() {
        // Started directly with the same extra that Navigation would pass.
        Activity preview = Robolectric.buildActivity(BookPreview.class,
                new Intent(RuntimeEnvironment.getApplication(), BookPreview.class).putExtra("bookname", "Atlas")).setup().get();
        assertEquals("Atlas", ((TextView) preview.findViewById(R.id.bookName)).getText().toString());
        ConnectivityManager connectivity = (ConnectivityManager) preview.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, the download button must warn and keep the preview open.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        click(preview.findViewById(R.id.downloadPdf));
        assertEquals("Oops!! There is no internet connection. Please enable internet connection and try again.", ShadowToast.getTextOfLatestToast());
        assertFalse(preview.isFinishing());
        // With the saved network restored, the same button finishes the preview with OK and the
        // book name.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        click(preview.findViewById(R.id.downloadPdf));
        assertTrue(preview.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
        assertEquals("Atlas", shadowOf(preview).getResultIntent().getStringExtra("bookname"));
    }

    @Test
    public void downloadAddsTheBookToMyBooks() {
        Navigation navigation = download("Atlas");
        RecyclerView myBooks = list(navigation, R.id.my_books);
        // My books holds one entry only after AfterDownload has run.
        waitFor(() -> myBooks.getAdapter().getItemCount() == 1);
        // The PDF and the icon, saved as Atlas_icon.jpg, must both be non-empty files.
        assertTrue(new File(books, "Atlas.pdf").length() > 0);
        assertTrue(new File(books, "Atlas_icon.jpg").length() > 0);
        // The progress dialog's last text shows that the download completed.
        assertEquals("100%", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv)).getText().toString());
        assertEquals(View.GONE, navigation.findViewById(R.id.hint).getVisibility());
        // The stored set holds just the name, as AfterDownload writes it.
        assertEquals(Collections.singleton("Atlas"), PreferenceManager.getDefaultSharedPreferences(navigation).getStringSet("BOOK", null));
    }

    @Test
    public void aBookTheServerLacksIsNotKept() {
        Navigation navigation = Robolectric.buildActivity(Navigation.class).setup().get();
        // Searching "maps" selects Atlas, but the result handed back names Chemistry instead.
        Intent preview = select(navigation, "maps");
        // The books server answers 404 for a book it no longer holds
        shadowOf(navigation).receiveResult(preview, Activity.RESULT_OK, new Intent().putExtra("bookname", "Chemistry"));
        // Waits for the task's own finished log line, because a failed download causes no list
        // change to wait for.
        waitFor(() -> ShadowLog.getLogsForTag("Download Task").stream().anyMatch(log -> log.msg.equals("onPostExecute called")));
        assertEquals(0, list(navigation, R.id.my_books).getAdapter().getItemCount());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog stays up after the failure, and cancelling it must leave no Chemistry.pdf
        // behind.
        click(dialog.findViewById(R.id.cancel_download));
        assertFalse(new File(books, "Chemistry.pdf").exists());
    }

    @Test
    public void anAnswerWithoutLengthIsDownloaded() throws Exception {
        Navigation navigation = Robolectric.buildActivity(Navigation.class).setup().get();
        Intent preview = select(navigation, "maps");
        // A books server that streams the PDF with no Content-Length
        TestSupport.stopServer();
        File pdf = File.createTempFile("stream", ".pdf");
        TestSupport.writePdf(pdf);
        HttpServer streaming = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        streaming.createContext("/", exchange -> {
            // A length of 0 makes the JDK server use chunked encoding, so the answer carries no
            // Content-Length.
            exchange.sendResponseHeaders(200, 0);
            // Every path gets the same PDF, so the icon request receives it as well.
            Files.copy(pdf.toPath(), exchange.getResponseBody());
            exchange.close();
        });
        streaming.start();
        try {
            shadowOf(navigation).receiveResult(preview, Activity.RESULT_OK, preview);
            waitFor(() -> list(navigation, R.id.my_books).getAdapter().getItemCount() == 1);
            // Equal lengths show that the whole stream was saved.
            assertEquals(pdf.length(), new File(books, "Atlas.pdf").length());
        } finally {
            streaming.stop(0);
        }
    }

    @Test
    public void tooLittleSpaceIsRefused() {
        // Zero free and zero available blocks for the same directory leave no space at all.
        ShadowStatFs.registerStats(books.getParentFile(), 200000, 0, 0);
        download("Atlas");
        waitFor(() -> "You have not enough Phone Memory to download this File".equals(ShadowToast.getTextOfLatestToast()));
        // The refused download must not leave even an empty PDF behind.
        assertFalse(new File(books, "Atlas.pdf").exists());
    }

    @Test
    public void cancelDeletesThePartialFile() throws Exception {
        Navigation navigation = download("Botany");
        // The task has written the PDF and is writing the icon when the user cancels; the looper
        // stays still meanwhile, so the finished download is not yet reported.
        for (long end = System.currentTimeMillis() + 10000; !new File(books, "Botany_icon.jpg").exists() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        // The loop above polls every 20 ms for up to 10 seconds and carries on either way, so a
        // slow task fails the checks below rather than hanging.
        Dialog dialog = ShadowDialog.getLatestDialog();
        click(dialog.findViewById(R.id.cancel_download));
        assertFalse(dialog.isShowing());
        // Cancelling removes the PDF already written, and the book never reaches My books.
        assertFalse(new File(books, "Botany.pdf").exists());
        assertEquals(0, list(navigation, R.id.my_books).getAdapter().getItemCount());
    }

    @Test
    public void myBooksOpensAndDeletes() throws Exception {
        // Files and preferences are prepared before Navigation is built, because onCreate reads
        // the sets only once.
        books.mkdirs();
        new File(books, "Atlas.pdf").createNewFile();
        new File(books, "Atlas_icon.jpg").createNewFile();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putStringSet("BOOK", new HashSet<>(Arrays.asList("Atlas")))
                .putStringSet("BOOKIMG", new HashSet<>(Arrays.asList("Atlas_icon.jpg"))).commit();
        Navigation navigation = Robolectric.buildActivity(Navigation.class).setup().get();
        RecyclerView myBooks = list(navigation, R.id.my_books);
        // The hint is already hidden, because onCreate reads the saved set synchronously.
        assertEquals(View.GONE, navigation.findViewById(R.id.hint).getVisibility());
        waitFor(() -> myBooks.findViewHolderForAdapterPosition(0) != null);
        View icon = myBooks.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tempimg);

        // A short tap on the icon opens PDFVIEWER with the name under "bookname2".
        click(icon);
        Intent reader = shadowOf(navigation).getNextStartedActivity();
        assertEquals(PDFVIEWER.class.getName(), reader.getComponent().getClassName());
        assertEquals("Atlas", reader.getStringExtra("bookname2"));

        // A long press asks for confirmation before anything is deleted.
        icon.performLongClick();
        View confirm = ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button);
        // performClick runs the listener directly, and the second tap goes through
        // TestSupport.click while the dialog is closing.
        confirm.performClick();
        // A second tap while the dialog fades out deletes nothing more
        click(confirm);
        assertEquals(0, myBooks.getAdapter().getItemCount());
        assertFalse(new File(books, "Atlas.pdf").exists());
        assertFalse(new File(books, "Atlas_icon.jpg").exists());
        // Deleting leaves the key in place and stores an empty set under it.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(navigation).getStringSet("BOOK", null).isEmpty());
        assertEquals(View.VISIBLE, navigation.findViewById(R.id.hint).getVisibility());
    }
}
