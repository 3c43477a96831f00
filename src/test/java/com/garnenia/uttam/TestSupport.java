/*
 * Static helpers shared by the tests. startServer launches server.StandInServer in a separate JVM,
 * with a temporary folder holding two PDFs, two icons and a keywords file. A daemon thread copies
 * every output line of that process into the shared output list. mailedCode reads that list, and
 * so does the failure message of waitFor. waitFor, tap and click drive Robolectric's main looper
 * and its clock the way real input would. Call startServer before mailedCode. stopServer clears
 * the process, so a later startServer launches a new one.
 */
package com.garnenia.uttam;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.andexert.library.RippleView;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the stand-in server (stubs/server) in its own process with two books, Atlas (maps) and
 * Botany (plants), and drives the looper and views as a user's taps would.
 */
public class TestSupport {

    /**
     * Non-null while a process runs; startServer does nothing while it is set.
     */
    private static Process server;
    /**
     * The reader thread appends while test threads stream the list. A copy-on-write list lets them
     * iterate a snapshot without a ConcurrentModificationException.
     */
    private static final List<String> output = new CopyOnWriteArrayList<>();

    public static void startServer() throws Exception {
        if (server != null) {
            return;
        }
        // Cleared so lines from an earlier process can neither satisfy the ready check nor count
        // as mailed codes.
        output.clear();
        File books = Files.createTempDirectory("books").toFile();
        for (String name : new String[]{"Atlas", "Botany"}) {
            writePdf(new File(books, name + ".pdf"));
            // Each book gets an 8x8 black JPEG next to its PDF, with the same base name.
            ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", new File(books, name + ".jpg"));
        }
        // One tab-separated name and keyword per line, one line for each book.
        Files.write(new File(books, "keywords.txt").toPath(), "Atlas\tmaps\nBotany\tplants\n".getBytes());
        // Runs the java binary of the JVM running the tests, with classes from
        // target/test-classes. Standard error is merged into the output, so failures land in
        // output too.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/test-classes",
                "server.StandInServer", books.getPath(), "target/standin.p12").redirectErrorStream(true).start();
        // Kills the process if the JVM exits without stopServer.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        Thread reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(server.getInputStream()))) {
                // readLine gives null when the process closes its output. Any read error ends the
                // loop without a trace.
                for (String line; (line = lines.readLine()) != null; ) {
                    output.add(line);
                }
            } catch (Exception ignored) {
            }
        });
        // A daemon thread, so it never keeps the test JVM alive.
        reader.setDaemon(true);
        reader.start();
        // Blocks until the ready line appears, or fails after ten seconds and prints all output so
        // far.
        waitFor(() -> output.stream().anyMatch(line -> line.startsWith("Stand-in server ready")));
    }

    public static void stopServer() throws Exception {
        if (server != null) {
            server.destroy();
            // Waits for the process to end before clearing the field, so the next start never
            // overlaps the old process.
            server.waitFor();
            server = null;
        }
    }

    /** The number-th code that the stand-in "mailed" to this address, counting from 1. */
    public static String mailedCode(String email, int number) {
        String prefix = "Mail to " + email + ": your code is ";
        List<String> codes = new ArrayList<>();
        // The list is rebuilt on each poll because output keeps growing. With number 2, polling
        // stops at the second matching line and get(1) returns it.
        waitFor(() -> {
            codes.clear();
            output.stream().filter(line -> line.startsWith(prefix)).forEach(line -> codes.add(line.substring(prefix.length())));
            return codes.size() >= number;
        });
        // A number below 1 throws IndexOutOfBoundsException. A number of 0 passes the wait at once
        // and then calls get(-1).
        return codes.get(number - 1);
    }

    /** A 3-page PDF whose outline has "Chapter 1" (page 1) with "Part 1" (page 2) under it. */
    public static void writePdf(File file) throws Exception {
        try (PDDocument pdf = new PDDocument()) {
            // Three blank pages of PDFBox's default size.
            for (int i = 0; i < 3; i++) {
                pdf.addPage(new PDPage());
            }
            PDDocumentOutline outline = new PDDocumentOutline();
            PDOutlineItem chapter = new PDOutlineItem();
            chapter.setTitle("Chapter 1");
            chapter.setDestination(pdf.getPage(0));
            PDOutlineItem part = new PDOutlineItem();
            part.setTitle("Part 1");
            part.setDestination(pdf.getPage(1));
            // Adding part to chapter nests it one level down in the outline.
            chapter.addLast(part);
            outline.addLast(chapter);
            pdf.getDocumentCatalog().setDocumentOutline(outline);
            pdf.save(file);
        }
    }

    /** Runs the main looper, its clock too, until the condition holds, for ten seconds at most. */
    public static void waitFor(BooleanSupplier condition) {
        waitFor(10, condition);
    }

    public static void waitFor(int seconds, BooleanSupplier condition) {
        // The deadline is wall-clock time. Each round advances the looper's clock by 20 ms and
        // checks the condition, then sleeps 20 ms of real time so other threads can progress.
        for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Reached only on timeout. The message holds the server output, which is empty if no
        // server was started.
        fail("condition not met in time; server said: " + output);
    }

    /**
     * Touches the ripple and draws it until its frames are done, which calls its listener. The
     * clock first moves on half a second, so that two taps are not taken for a double tap.
     */
    public static void tap(RippleView ripple) {
        // Moving the clock keeps this tap from pairing with a previous one as a double tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        long now = SystemClock.uptimeMillis();
        // Down and up at (1,1) inside the ripple, 10 ms apart.
        ripple.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        ripple.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 1, 1, 0));
        // One pixel more on each side keeps the bitmap non-empty, because Bitmap.createBitmap
        // throws for a zero width or height, as an unlaid-out view would give.
        Canvas canvas = new Canvas(Bitmap.createBitmap(ripple.getWidth() + 1, ripple.getHeight() + 1, Bitmap.Config.ARGB_8888));
        // A fixed 100 draws, enough for the ripple to finish its frames and call its listener.
        for (int frame = 0; frame < 100; frame++) {
            ripple.draw(canvas);
        }
        // Runs whatever the listener posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void click(View view) {
        // performClick calls the listener at once. Idling then runs any work it posted.
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
