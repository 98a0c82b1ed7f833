package barcode.maxicode;

import barcode.BarcodeDecoder;
import barcode.common.BitGrid;
import barcode.common.DecodedData;
import barcode.core.BinaryImage;
import barcode.core.CodeFormat;
import barcode.core.CodeReader;
import barcode.core.DecodeHint;
import barcode.core.DetectFailure;
import barcode.core.Point;
import barcode.core.ResultMetadataKey;
import barcode.core.ScanResult;

import java.util.Map;

/**
 * This implementation can detect and decode MaxiCodes in an image.
 */
public final class MaxiCodeReader implements CodeReader {

  /**
   * Shared empty array, so results carry no point locations.
   */
  private static final Point[] NO_POINTS = new Point[0];

  private final BarcodeDecoder decoder = new BarcodeDecoder();

  /**
   * Locates and decodes a MaxiCode in an image.
   *
   * @return a {@link ScanResult} representing a MaxiCode
   * @throws DetectFailure if a MaxiCode cannot be found
   */
  @Override
  public ScanResult decode(BinaryImage image) {
    return decode(image, null);
  }

  @Override
  public ScanResult decode(BinaryImage image, Map<DecodeHint,?> hints) {
    BitGrid bits = extractBits(image.getBlackMatrix());
    DecodedData decoderResult = decoder.decode(bits, hints);
    ScanResult result = new ScanResult(decoderResult.getText(),
        decoderResult.getRawBytes(),
        NO_POINTS,
        CodeFormat.MAXICODE);
    String ecLevel = decoderResult.getErrorCorrectionLevel();
    if (ecLevel != null) {
      result.putMetadata(ResultMetadataKey.ERROR_CORRECTION_LEVEL, ecLevel);
    }
    return result;
  }

  @Override
  public void reset() {
    // do nothing
  }

  /**
   * This method detects a code in a "pure" image -- that is, pure monochrome image
   * which contains only an unrotated, unskewed, image of a code, with some white border
   * around it.
   */
  private static BitGrid extractBits(BitGrid image) {
    try {
      int[] enclosingRectangle = image.getEnclosingRectangle();
      if (enclosingRectangle == null) {
        throw DetectFailure.getInstance();
      }

      int left = enclosingRectangle[0];
      int top = enclosingRectangle[1];
      int width = enclosingRectangle[2];
      int height = enclosingRectangle[3];

      // One bit per module: 30 columns by 33 rows.
      BitGrid bits = new BitGrid(30, 33);
      for (int y = 0; y < 33; y++) {
        // Samples the middle of row y. With height 330, row 0 reads top + 5 and row 1 reads top +
        // 15.
        int iy = top + (y * height + height / 2) / 33;
        for (int x = 0; x < 30; x++) {
          // Odd rows are shifted by half a module to follow the staggered hexagonal layout. With
          // width 300, column 0 reads left + 5 on even rows and left + 10 on odd rows.
          int ix = left + (x * width + width / 2 + (y & 0x01) * width / 2) / 30;
          if (image.get(ix, iy)) {
            bits.set(x, y);
          }
        }
      }
      return bits;
    } catch (Throwable thrown) {
      // Rethrows DetectFailure and anything else, such as an out-of-range read, unchanged rather
      // than wrapped.
      throw sneakyThrow(thrown);
    }
  }

  // Rethrows any throwable, checked or not, without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

}
