package org.selrodor.android;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for Android's native PDF renderer (pdfium): a shadow of {@link PdfRenderer} and its
 * pages, registered in robolectric.properties, that hands the work on to Apache PDFBox.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfBoxRenderer {
  @RealObject private PdfRenderer renderer;
  private ParcelFileDescriptor input;
  private PDDocument document;

  @Implementation
  protected void __constructor__(ParcelFileDescriptor input) throws IOException {
    // The stream is left open: the descriptor stays the renderer's until close.
    document = Loader.loadPDF(new FileInputStream(input.getFileDescriptor()).readAllBytes());
    this.input = input;
  }

  @Implementation
  protected int getPageCount() {
    return document.getNumberOfPages();
  }

  @Implementation
  protected PdfRenderer.Page openPage(int index) {
    if (index < 0 || index >= getPageCount()) throw new IllegalArgumentException("Invalid page index");
    return ReflectionHelpers.callConstructor(
        PdfRenderer.Page.class,
        ClassParameter.from(PdfRenderer.class, renderer),
        ClassParameter.from(int.class, index));
  }

  @Implementation
  protected void close() {
    try {
      document.close();
      input.close();
    } catch (IOException ignored) {
      // Android's renderer closes quietly too.
    }
  }

  /** A page's size in points, and its rendering over the bitmap's pixels. */
  @Implements(PdfRenderer.Page.class)
  public static class ShadowPage {
    private ShadowPdfBoxRenderer owner;
    private int index;

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index) {
      owner = Shadow.extract(renderer);
      this.index = index;
    }

    private PDRectangle box() {
      return owner.document.getPage(index).getCropBox();
    }

    @Implementation
    protected int getWidth() {
      return Math.round(box().getWidth());
    }

    @Implementation
    protected int getHeight() {
      return Math.round(box().getHeight());
    }

    @Implementation
    protected void render(Bitmap destination, Rect clip, Matrix transform, int renderMode) {
      int width = destination.getWidth();
      int height = destination.getHeight();
      int[] pixels = new int[width * height];
      destination.getPixels(pixels, 0, width, 0, 0, width, height);
      BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
      image.setRGB(0, 0, width, height, pixels, 0, width);
      Graphics2D graphics = image.createGraphics();
      try {
        new PDFRenderer(owner.document)
            .renderPageToGraphics(index, graphics, width / box().getWidth(), height / box().getHeight());
      } catch (IOException failure) {
        throw new IllegalStateException(failure);
      } finally {
        graphics.dispose();
      }
      image.getRGB(0, 0, width, height, pixels, 0, width);
      destination.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    @Implementation
    protected void close() {}
  }
}
