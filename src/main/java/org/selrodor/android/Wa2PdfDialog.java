/*
 * Shows a PDF file one page at a time in a full-screen dialog and remembers the last page viewed
 * for each file in shared preferences. The constructor opens the renderer, builds a header, an
 * image area and Previous, Next and Close controls, restores the saved page and shows the dialog.
 * showPage renders a page to a bitmap, swaps it in, updates the counter and buttons, and saves the
 * index. Dismissing the dialog recycles the bitmap and closes the renderer, so the object cannot
 * show pages afterwards.
 */
package org.selrodor.android;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

/** Minimal full-screen viewer backed by the Android PdfRenderer API. */
/*package*/ final class Wa2PdfDialog {
    private final Activity activity;
    private final Dialog dialog;
    private final PdfRenderer pdf;
    private final String key;
    private final ImageView image;
    private final TextView counter;
    private final Button previous, next;
    private Bitmap bitmap;
    private int index;

    /*package*/ Wa2PdfDialog(Activity host, File file, String title) throws IOException {
        activity = host;
        // The lazy match removes everything up to the first "/Wa2SC/". For example,
        // "/sdcard/Wa2SC/docs/a.pdf" becomes "docs/a.pdf", and a path without that segment is kept
        // whole.
        key = file.getPath().replaceFirst("^.*?/Wa2SC/", "");
        ParcelFileDescriptor input = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        // If the renderer cannot be built, nothing else holds the descriptor, so it is closed here
        // before rethrowing.
        try {
            pdf = new PdfRenderer(input);
        } catch (IOException | RuntimeException failure) {
            input.close();
            throw failure;
        }
        // Rejecting empty files keeps showPage's clamp from yielding a page that does not exist.
        if (pdf.getPageCount() == 0) {
            pdf.close();
            throw new IOException("This PDF has no pages.");
        }
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.rgb(14, 23, 30));
        TextView header = new TextView(activity);
        header.setText(title);
        header.setTextSize(18);
        header.setTextColor(Color.WHITE);
        header.setGravity(Gravity.CENTER);
        layout.addView(header);
        image = new ImageView(activity);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setContentDescription(title);
        // Zero height with weight 1 gives the image all vertical space left after the header and
        // controls.
        layout.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout controls = new LinearLayout(activity);
        controls.setGravity(Gravity.CENTER);
        layout.addView(controls);
        previous = button(controls, "Previous");
        previous.setOnClickListener(v -> showPage(index - 1));
        counter = new TextView(activity);
        counter.setTextColor(Color.WHITE);
        counter.setGravity(Gravity.CENTER);
        controls.addView(counter);
        next = button(controls, "Next");
        next.setOnClickListener(v -> showPage(index + 1));
        button(controls, "Close").setOnClickListener(v -> dialog.dismiss());
        dialog.setContentView(layout);
        dialog.setOnDismissListener(ignored -> {
            // The drawable is cleared before recycling so the view never draws a recycled bitmap.
            image.setImageDrawable(null);
            if (bitmap != null) bitmap.recycle();
            pdf.close();
        });
        // A stale saved index is clamped by showPage, for example when the file now has fewer
        // pages.
        index = activity.getSharedPreferences("wa2-pdf", Activity.MODE_PRIVATE).getInt(key, 0);
        dialog.show();
        // The layout is set after show so the window fills the screen.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        showPage(index);
    }

    private Button button(LinearLayout parent, String label) {
        Button result = new Button(activity);
        result.setText(label);
        parent.addView(result);
        return result;
    }

    private void showPage(int requested) {
        // With 5 pages, a request of 7 gives 4 and a request of -1 gives 0.
        int safe = Math.max(0, Math.min(pdf.getPageCount() - 1, requested));
        Bitmap rendered;
        try (PdfRenderer.Page page = pdf.openPage(safe)) {
            // The longer side becomes 1600 px. A 612x792 page gives a scale of about 2.02 and a
            // 1236x1600 bitmap.
            float scale = 1600f / Math.max(page.getWidth(), page.getHeight());
            rendered = Bitmap.createBitmap(Math.max(1, Math.round(page.getWidth() * scale)),
                    Math.max(1, Math.round(page.getHeight() * scale)), Bitmap.Config.ARGB_8888);
            // The white fill keeps parts the page does not paint off the dark background.
            rendered.eraseColor(Color.WHITE);
            // On render failure the new bitmap is freed and the previous page stays shown.
            try {
                page.render(rendered, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            } catch (RuntimeException renderFailure) {
                rendered.recycle();
                throw renderFailure;
            }
            image.setImageBitmap(rendered);
            if (bitmap != null) bitmap.recycle();
            bitmap = rendered;
        } catch (RuntimeException renderFailure) {
            counter.setText("Page could not be opened");
            return;
        }
        index = safe;
        counter.setText((index + 1) + " / " + pdf.getPageCount());
        previous.setEnabled(index > 0);
        next.setEnabled(index + 1 < pdf.getPageCount());
        // The index is saved under this file's key after each successful render.
        activity.getSharedPreferences("wa2-pdf", Activity.MODE_PRIVATE).edit().putInt(key, index).apply();
    }
}
