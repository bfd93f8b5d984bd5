package org.selrodor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Job 12: previewPdf opens the viewer on a real PDF, rendered by the PDFBox stand-in. */
public class Wa2PdfDialogTest extends HostTest {
  File pdf(int pages) throws Exception {
    File file = new File(host.getCacheDir(), "saves/Wa2SC/guide.pdf");
    file.getParentFile().mkdirs();
    try (PDDocument document = new PDDocument()) {
      for (int page = 0; page < pages; page++) document.addPage(new PDPage(PDRectangle.LETTER));
      document.save(file);
    }
    return file;
  }

  /** Opens the file and returns the viewer's layout: header, image, then the controls. */
  ViewGroup open(File file) {
    plugin.previewPdf(file.getPath(), "Guide");
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    return (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
  }

  static ViewGroup controls(ViewGroup layout) {
    return (ViewGroup) layout.getChildAt(2);
  }

  static String counter(ViewGroup layout) {
    return ((TextView) controls(layout).getChildAt(1)).getText().toString();
  }

  static void click(ViewGroup layout, int control) {
    controls(layout).getChildAt(control).performClick();
  }

  void close(ViewGroup layout) {
    click(layout, 3);
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(ShadowDialog.getLatestDialog().isShowing());
  }

  @Test
  public void previewShowsPagesAndRemembersThePage() throws Exception {
    File file = pdf(3);
    ViewGroup layout = open(file);
    assertEquals("Guide", ((TextView) layout.getChildAt(0)).getText().toString());
    BitmapDrawable page = (BitmapDrawable) ((ImageView) layout.getChildAt(1)).getDrawable();
    assertEquals(1236, page.getBitmap().getWidth());
    assertEquals(1600, page.getBitmap().getHeight());
    assertEquals("1 / 3", counter(layout));
    assertFalse(controls(layout).getChildAt(0).isEnabled());
    assertTrue(controls(layout).getChildAt(2).isEnabled());
    click(layout, 2);
    assertEquals("2 / 3", counter(layout));
    assertTrue(controls(layout).getChildAt(0).isEnabled());
    close(layout);
    assertEquals("2 / 3", counter(open(file)));
  }

  @Test
  public void rememberedPagesAreClampedAndReset() throws Exception {
    File file = pdf(3);
    ViewGroup layout = open(file);
    click(layout, 2);
    click(layout, 2);
    assertEquals("3 / 3", counter(layout));
    assertFalse(controls(layout).getChildAt(2).isEnabled());
    close(layout);
    // The same name now holds a shorter file: its last page opens.
    assertEquals("2 / 2", counter(open(pdf(2))));
    close(open(file));
    assertTrue(plugin.resetProgressPreferences());
    assertEquals("1 / 2", counter(open(file)));
  }

  @Test
  public void aFileThatIsNoPdfGivesAnAlert() throws Exception {
    File file = new File(host.getCacheDir(), "broken.pdf");
    Files.write(file.toPath(), "not a pdf".getBytes());
    plugin.previewPdf(file.getPath(), "Broken");
    AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(alert.isShowing());
    assertEquals("Broken", shadowOf(alert).getTitle().toString());
    assertEquals("This PDF could not be opened.", shadowOf(alert).getMessage().toString());
  }
}
