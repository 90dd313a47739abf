// Stand-in for android-pdf-viewer's PDFView (com.github.barteksc:android-pdf-viewer), which is not
// served: a plain View that renders the first chosen page of a PDF file with the platform's
// PdfRenderer, scaled to fit. Where the platform cannot render (no native renderer), it stays blank.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.io.File;

public class PDFView extends View {

    private static final String TAG = "PDFView";

    private Bitmap mPage;
    private boolean mRecycled = true;

    public PDFView(Context pContext, AttributeSet pAttrs) {
        super(pContext, pAttrs);
    }

    public Configurator fromFile(File pFile) {
        return new Configurator(pFile);
    }

    /** Drops the rendered page. */
    public void recycle() {
        if (mPage != null) {
            mPage.recycle();
            mPage = null;
        }
        mRecycled = true;
        invalidate();
    }

    public boolean isRecycled() {
        return mRecycled;
    }

    private void show(File pFile, int[] pPages) {
        recycle();
        int index = pPages != null && pPages.length > 0 ? pPages[0] : 0;
        try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(pFile, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(descriptor)) {
            if (index < renderer.getPageCount()) {
                try (PdfRenderer.Page page = renderer.openPage(index)) {
                    Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    mPage = bitmap;
                }
            }
        } catch (Exception | LinkageError e) {
            Log.w(TAG, "cannot render " + pFile, e);
        }
        mRecycled = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas pCanvas) {
        super.onDraw(pCanvas);
        if (mPage == null || mPage.isRecycled() || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float scale = Math.min((float) getWidth() / mPage.getWidth(), (float) getHeight() / mPage.getHeight());
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postTranslate((getWidth() - mPage.getWidth() * scale) / 2, (getHeight() - mPage.getHeight() * scale) / 2);
        pCanvas.drawBitmap(mPage, matrix, null);
    }

    /** What to show, then load(). */
    public class Configurator {

        private final File mFile;
        private int[] mPages;

        private Configurator(File pFile) {
            this.mFile = pFile;
        }

        public Configurator pages(int... pPages) {
            this.mPages = pPages;
            return this;
        }

        public void load() {
            show(mFile, mPages);
        }
    }
}
