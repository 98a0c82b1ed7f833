package datamatrix;

import b5.a_2;
import b5.c_2;
import b5.e_2;
import b5.k_2;
import b5.m_2;
import b5.o_2;
import b5.p_2;
import b5.q_2;

import j5.b_2;
import j5.g_2;

import java.util.List;
import java.util.Map;

import n5.d_2;

public final class DataMatrixReader implements m_2 {

  private static final q_2[] NO_POINTS = new q_2[0];

  private final d_2 decoder = new d_2();

  /**
   * Locates and decodes a Data Matrix code in an image.
   *
   * @return the decoded result
   */
  @Override
  public o_2 b(c_2 image) {
    return c(image, null);
  }

  @Override
  public o_2 c(c_2 image, Map<e_2,?> hints) {
    j5.e_2 decoderResult;
    q_2[] points;
    // With the PURE_BARCODE hint the image is sampled directly and no detector runs, so the result
    // carries no points.
    if (hints != null && hints.containsKey(e_2.PURE_BARCODE)) {
      b_2 bits = extractMatrix(image.a());
      decoderResult = decoder.b(bits);
      points = NO_POINTS;
    } else {
      g_2 detectorResult =
          new o5.a_2(image.a()).b();
      decoderResult = decoder.b(detectorResult.a());
      points = detectorResult.b();
    }

    // Byte segments and error correction level are attached only when the decoder result provides
    // them.
    o_2 result = new o_2(
        decoderResult.h(),
        decoderResult.e(),
        points,
        a_2.DATA_MATRIX);
    List<byte[]> byteSegments = decoderResult.a();
    if (byteSegments != null) {
      result.h(p_2.BYTE_SEGMENTS, byteSegments);
    }
    String ecLevel = decoderResult.b();
    if (ecLevel != null) {
      result.h(p_2.ERROR_CORRECTION_LEVEL, ecLevel);
    }
    return result;
  }
  
  @Override
  public void a() {
    // do nothing
  }

  /**
   * The grid size is the topLeft-to-bottomRight span divided by the module size, truncated. For
   * example, x from 10 to 109 with module size 5 gives (109 - 10 + 1) / 5 = 20 columns.
   */
  private static b_2 extractMatrix(b_2 image) {
    // Detection failures are rethrown unchanged without being declared
    try {
      // Now need to determine module size in pixels

      int[] topLeft = image.j();
      int[] bottomRight = image.f(); 
      if (topLeft == null || bottomRight == null) {
        throw k_2.a();
      }
      int moduleSize = measureModuleSize(topLeft, image);

      int top = topLeft[1];
      int bottom = bottomRight[1];
      int left = topLeft[0];
      int right = bottomRight[0];
      
      int matrixWidth = (right - left + 1) / moduleSize;
      int matrixHeight = (bottom - top + 1) / moduleSize;
      if (matrixWidth <= 0 || matrixHeight <= 0) {
        throw k_2.a();
      }

      // Push in the "border" by half the module width so that we start
      // sampling in the middle of the module. Just in case the image is a
      // little off, this will help recover.    
      int nudge = moduleSize / 2;
      top += nudge;
      left += nudge;

      // Now just read off the bits
      b_2 bits = new b_2(matrixWidth, matrixHeight);
      for (int y = 0; y < matrixHeight; y++) {
        int iOffset = top + y * moduleSize;
        for (int x = 0; x < matrixWidth; x++) {
          if (image.e(left + x * moduleSize, iOffset)) {
            bits.n(x, y);
          }
        }
      }
      return bits;
    } catch (Throwable thrown) {
      // Checked throwables from k_2.a() leave this method undeclared through sneakyThrow.
      throw sneakyThrow(thrown);
    }
  }

  /**
   * The module size is the number of positions, starting at startPattern along its row, for which
   * image.e holds. A run that reaches the image width or has zero length throws.
   */
  private static int measureModuleSize(int[] startPattern, b_2 image) throws k_2 {
    int width = image.k();
    int x = startPattern[0];
    int y = startPattern[1];
    while (x < width && image.e(x, y)) {
      x++;
    }
    if (x == width) {
      throw k_2.a();
    }

    int moduleSize = x - startPattern[0];
    if (moduleSize == 0) {
      throw k_2.a();
    }
    return moduleSize;
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

}
