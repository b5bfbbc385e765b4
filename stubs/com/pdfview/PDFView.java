// Stand-in for pdfview's PDFView: keeps the file that fromFile(...) then show() opens; renders no pages.
package com.pdfview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.io.File;

public class PDFView extends View {
    private File pending;
    private File shownFile;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PDFView fromFile(File file) {
        pending = file;
        return this;
    }

    public void show() {
        shownFile = pending;
        invalidate();
    }

    /** The file last shown, or null. */
    public File getShownFile() {
        return shownFile;
    }
}
