/*
 * Opens PDFVIEWER with the book name in the "bookname2" extra, as a list of downloaded books
 * would. One test writes a three-page PDF into the app's files folder under
 * Utils.downloadDirectory. It then waits for the title and the logged outline, and checks that
 * back goes to Navigation. The other test checks that a name with no file behind it gives a toast.
 */
package com.garnenia.uttam;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.garnenia.uttam.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** PDFVIEWER started as My books starts it. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    /**
     * The name goes without ".pdf". Atlas is stored as Atlas.pdf and opened as "Atlas".
     */
    private Activity open(String name) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PDFVIEWER.class).putExtra("bookname2", name);
        return Robolectric.buildActivity(PDFVIEWER.class, intent).setup().get();
    }

    @Test
    public void readsTheDownloadedBook() throws Exception {
        File books = new File(RuntimeEnvironment.getApplication().getFilesDir(), Utils.downloadDirectory);
        books.mkdirs();
        TestSupport.writePdf(new File(books, "Atlas.pdf"));
        Activity reader = open("Atlas");
        // The title is the book name, then the current page over the three pages that writePdf
        // makes.
        waitFor(() -> "Atlas 1 / 3".equals(reader.getTitle().toString()));
        // "Part 1" points at the second page, index 1 counting from zero, hence "p 1".
        waitFor(() -> ShadowLog.getLogsForTag("PDFVIEWER").stream().anyMatch(log -> log.msg.equals("-- Part 1, p 1")));

        reader.onBackPressed();
        // Back starts Navigation explicitly and also finishes the reader.
        assertEquals(Navigation.class.getName(), shadowOf(reader).getNextStartedActivity().getComponent().getClassName());
        assertTrue(reader.isFinishing());
    }

    @Test
    public void aMissingBookIsNotAvailable() {
        open("Nowhere");
        assertEquals("This book is not available", ShadowToast.getTextOfLatestToast());
    }
}
