/*
 * Stand-in for PDFium, the native PDF renderer of com.shockwave.pdfium, whose libraries are built
 * for Android only and can't load on a desktop JVM: a Robolectric shadow of PdfiumCore that reads
 * the real file with Apache PDFBox (page count, page sizes, bookmarks) and draws nothing. It is
 * listed in src/test/resources/robolectric.properties, so the app's own PDFVIEWER runs through it.
 */
package pdfium;

import android.os.ParcelFileDescriptor;

import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;
import com.shockwave.pdfium.util.Size;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(value = PdfiumCore.class, isInAndroidSdk = false)
public class ShadowPdfiumCore {

    @RealObject
    private PdfiumCore realCore;
    private final Map<PdfDocument, PDDocument> documents = new HashMap<>();

    @Implementation
    protected PdfDocument newDocument(ParcelFileDescriptor fd, String password) throws IOException {
        // The stream is left open: the descriptor is the document's, closed in closeDocument.
        byte[] bytes = new FileInputStream(fd.getFileDescriptor()).readAllBytes();
        PdfDocument document = ReflectionHelpers.callConstructor(PdfDocument.class);
        ReflectionHelpers.setField(document, "parcelFileDescriptor", fd);
        documents.put(document, password == null ? Loader.loadPDF(bytes) : Loader.loadPDF(bytes, password));
        return document;
    }

    @Implementation
    protected int getPageCount(PdfDocument document) {
        return documents.get(document).getNumberOfPages();
    }

    /** The crop box in pixels at the screen's density, turned with the page. */
    @Implementation
    protected Size getPageSize(PdfDocument document, int index) {
        PDPage page = documents.get(document).getPage(index);
        PDRectangle box = page.getCropBox();
        int dpi = ReflectionHelpers.getField(realCore, "mCurrentDpi");
        int width = (int) (box.getWidth() * dpi / 72);
        int height = (int) (box.getHeight() * dpi / 72);
        return page.getRotation() % 180 == 0 ? new Size(width, height) : new Size(height, width);
    }

    @Implementation
    protected List<PdfDocument.Bookmark> getTableOfContents(PdfDocument document) throws IOException {
        PDDocument pdf = documents.get(document);
        PDOutlineNode outline = pdf.getDocumentCatalog().getDocumentOutline();
        return outline == null ? new ArrayList<PdfDocument.Bookmark>() : bookmarks(pdf, outline);
    }

    private List<PdfDocument.Bookmark> bookmarks(PDDocument pdf, PDOutlineNode node) throws IOException {
        List<PdfDocument.Bookmark> bookmarks = new ArrayList<>();
        for (PDOutlineItem item : node.children()) {
            PdfDocument.Bookmark bookmark = new PdfDocument.Bookmark();
            PDPage page = item.findDestinationPage(pdf);
            ReflectionHelpers.setField(bookmark, "title", item.getTitle());
            ReflectionHelpers.setField(bookmark, "pageIdx", page == null ? 0L : (long) pdf.getPages().indexOf(page));
            bookmark.getChildren().addAll(bookmarks(pdf, item));
            bookmarks.add(bookmark);
        }
        return bookmarks;
    }

    /** No links: the real one would ask the native library and throw on a tap. */
    @Implementation
    protected List<PdfDocument.Link> getPageLinks(PdfDocument document, int pageIndex) {
        return new ArrayList<>();
    }

    @Implementation
    protected void closeDocument(PdfDocument document) throws IOException {
        documents.remove(document).close();
        ((ParcelFileDescriptor) ReflectionHelpers.getField(document, "parcelFileDescriptor")).close();
    }
}
