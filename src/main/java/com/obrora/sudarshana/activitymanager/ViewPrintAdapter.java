/*
 * Prints a WebView as a single PDF page. onLayout creates a PrintedPdfDocument for the chosen page
 * attributes and reports one page. onWrite draws the view into a bitmap, scales it onto that page
 * and writes the PDF to the descriptor the print framework supplies. Each onWrite needs a
 * preceding onLayout, because onWrite closes and clears the document.
 */
package com.obrora.sudarshana.activitymanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.pdf.PrintedPdfDocument;
import android.util.Log;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ViewPrintAdapter extends PrintDocumentAdapter {
    private Context mContext;
    private WebView mView;
    private PrintedPdfDocument mDocument;
    private  String mfileName;
    private File mpath;

    public ViewPrintAdapter(Context context, WebView view,File path,String fileName){
        mContext = context;
        mView = view;
        mpath=path;
        mfileName=fileName;
    }
    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle metadata) {
        // Create a new PdfDocument with the requested page attributes
        mDocument = new PrintedPdfDocument(mContext, newAttributes);

        // Respond to cancellation request
        if (cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
            return;
        }

        // Compute the expected number of printed pages
        int pages = 1;

        // Return print information to print framework
        PrintDocumentInfo info = new PrintDocumentInfo
                .Builder("print_output.pdf")
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .setPageCount(pages)
                .build();
        // Content layout reflow is complete
        callback.onLayoutFinished(info, true);
    }
    /**
     * Ignores the requested ranges: the loop runs once, for page 0, and sPages reports that page.
     */
    @Override
    public void onWrite(final PageRange[] pages, final ParcelFileDescriptor destination, final CancellationSignal cancellationSignal, final WriteResultCallback callback) {
        int totalPages = 1;
        for (int i = 0; i < totalPages; i++) {
            // Create a new page description
            PdfDocument.Page page = mDocument.startPage(i);

            // Render the web view into a bitmap
            Bitmap bitmap = Bitmap.createBitmap(mView.getWidth(), mView.getHeight(), Bitmap.Config.ARGB_8888);
            // The bitmap above has the view's current size, so the view must be laid out first;
            // createBitmap throws IllegalArgumentException for a zero width or height.
            Canvas canvas = new Canvas(bitmap);
            mView.draw(canvas);

            // Scale the bitmap to fit the page and center it
            Rect src = new Rect(0,0,mView.getWidth(),mView.getHeight());
            Canvas pageCanvas=page.getCanvas();
            float canvasWidth = pageCanvas.getWidth();
            float canvasHeight = pageCanvas.getHeight();
            // One scale fits both dimensions and keeps the aspect ratio. Example: a 1080x1920 view
            // on a 595x842 canvas gives min(0.551, 0.439) = 0.439, so the image is about 474x842,
            // with dx about 61 and dy 0.
            float scale = Math.min(canvasWidth / src.width(), canvasHeight / src.height());
            float dx = canvasWidth / 2 - src.width() * scale / 2;
            float dy = canvasHeight / 2 - src.height() * scale / 2;
            RectF dst = new RectF(dx, dy, dx + src.width() * scale, dy + src.height() * scale);

            pageCanvas.drawBitmap(bitmap, src, dst, null);

            // Rendering is complete, so page can be finalized.
            mDocument.finishPage(page);
        }

        // Write PDF document to file
        try {
            mDocument.writeTo(new FileOutputStream(
                    destination.getFileDescriptor()));
        } catch (IOException e) {
            // Reports the failure and skips onWriteFinished; the finally block still closes the
            // document.
            callback.onWriteFailed(e.toString());
            return;
        } finally {
            mDocument.close();
            // Cleared so that a later write cannot reuse the closed document; the next onLayout
            // creates a new one.
            mDocument = null;
        }

        // Signal the print framework the document is complete
        callback.onWriteFinished(sPages);

    }

    /**
     * Single page range covering index 0, reported as written.
     */
    private static final PageRange[] sPages = { new PageRange(0, 0) };
    /**
     * Creates the directory tree if missing, creates the file if absent and opens it read-write.
     * Any failure is logged and null is returned, so callers must check for null.
     */
    private android.os.ParcelFileDescriptor getOutputFile(File mpath, String fileName) {
        if(!mpath.exists()) {
            mpath.mkdirs();
            Log.d("Msg : ", "44");
        }
        File file = new File(mpath, fileName);
        try {
            Log.d("Msg : ", "55");

            file.createNewFile();
            Log.d("Msg : ", "66");
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
            return pfd;
        }
        catch (Exception e) {
            Log.e("ContentValues", "Failed to open ParcelFileDescriptor", e);
        }
        return null;
    }
}
