/*
 * Renders a PDF stored in the app's cache directory, named by the "pdfFilename" extra, with the
 * PDFView library. displayFromFile loads it with this activity as both page-change and load
 * listener. onPageChanged records the current page and shows it in the title. loadComplete walks
 * the document's bookmark tree into the log.
 */
package com.dalretix.controllers;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.dalretix.R;
import com.shockwave.pdfium.PdfDocument;

import java.io.File;
import java.util.List;

public class PDFViewer2Activity extends AppCompatActivity implements OnPageChangeListener, OnLoadCompleteListener {
    private static final String TAG = PDFViewer2Activity.class.getSimpleName();
    PDFView pdfView;
    /**
     * Zero-based. Used as the starting page on load and updated on every page change.
     */
    Integer pageNumber = 0;
    String pdfFileName;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdfviewer2);

        pdfView = findViewById(R.id.pdfView);
        pdfFileName = getIntent().getStringExtra("pdfFilename");
        // The name is resolved inside getCacheDir, so the caller must have written the file there
        // under that name.
        File file = new File(getApplicationContext().getCacheDir(),pdfFileName);
        displayFromFile(file);
    }

    private  void displayFromFile(File file) {

        // The document scrolls vertically with annotations drawn, and a scroll handle is attached
        // to this activity.
        pdfView.fromFile(file)
                .defaultPage(pageNumber)
                .enableSwipe(true)

                .swipeHorizontal(false)
                .onPageChange(this)
                .enableAnnotationRendering(true)
               .onLoad(this)
                .scrollHandle(new DefaultScrollHandle(this))
                .load();
    }

    @Override
    public void onPageChanged(int page, int pageCount) {
        pageNumber = page;
        // page is zero-based, so page 0 of a 12-page file shows as "name 1 / 12".
        setTitle(String.format("%s %s / %s", pdfFileName, page + 1, pageCount));
    }

    @Override
    public void loadComplete(int nbPages) {
        pdfView.getDocumentMeta();

        printBookmarksTree(pdfView.getTableOfContents(), "-");

    }

    public void printBookmarksTree(List<PdfDocument.Bookmark> tree, String sep) {
        for (PdfDocument.Bookmark b : tree) {

            // Each nesting level adds one dash to the prefix: top-level bookmarks get "-", their
            // children "--". Every entry is logged at error level with its zero-based page index.
            Log.e(TAG, String.format("%s %s, p %d", sep, b.getTitle(), b.getPageIdx()));

            if (b.hasChildren()) {
                // Recurses depth-first, so children are logged right after their parent.
                printBookmarksTree(b.getChildren(), sep + "-");
            }
        }
    }


}
