// Stand-in for android-pdf-viewer's PDFView (com.github.barteksc:android-pdf-viewer), which is not
// served: a plain View that renders the first chosen page of a PDF file with Apache PDFBox
// (org.apache.pdfbox:pdfbox), scaled to fit. A file that cannot be rendered leaves it recycled and blank.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.awt.image.BufferedImage;
import java.io.File;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

public class PDFView extends View {

    private static final String TAG = "PDFView";

    private Bitmap mPage;
    /** The page scaled to fit the view, as last drawn. */
    private Bitmap mScaled;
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
        mScaled = null;
        mRecycled = true;
        invalidate();
    }

    public boolean isRecycled() {
        return mRecycled;
    }

    private void show(File pFile, int[] pPages) {
        recycle();
        int index = pPages != null && pPages.length > 0 ? pPages[0] : 0;
        try (PDDocument document = PDDocument.load(pFile)) {
            BufferedImage image = new PDFRenderer(document).renderImage(index);
            int width = image.getWidth();
            int height = image.getHeight();
            mPage = Bitmap.createBitmap(image.getRGB(0, 0, width, height, null, 0, width), width, height, Bitmap.Config.ARGB_8888);
            mRecycled = false;
        } catch (Exception e) {
            Log.w(TAG, "cannot render " + pFile, e);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas pCanvas) {
        super.onDraw(pCanvas);
        if (mPage == null || mPage.isRecycled() || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float scale = Math.min((float) getWidth() / mPage.getWidth(), (float) getHeight() / mPage.getHeight());
        int width = Math.max(1, Math.round(mPage.getWidth() * scale));
        int height = Math.max(1, Math.round(mPage.getHeight() * scale));
        if (mScaled == null || mScaled.getWidth() != width || mScaled.getHeight() != height) {
            mScaled = Bitmap.createScaledBitmap(mPage, width, height, true);
        }
        pCanvas.drawBitmap(mScaled, (getWidth() - width) / 2f, (getHeight() - height) / 2f, null);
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
