package barcode.maxicode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.maxicode.decoder.Decoder;

import java.util.Map;

/**
 * This implementation can detect and decode MaxiCodes in an image.
 */
public final class MaxiCodeReader implements Reader {

  /**
   * Shared empty array, so results carry no point locations.
   */
  private static final ResultPoint[] NO_POINTS = new ResultPoint[0];

  private final Decoder decoder = new Decoder();

  /**
   * Locates and decodes a MaxiCode in an image.
   *
   * @return a {@link Result} representing a MaxiCode
   * @throws NotFoundException if a MaxiCode cannot be found
   */
  @Override
  public Result decode(BinaryBitmap image) throws NotFoundException, ChecksumException, FormatException {
    return decode(image, null);
  }

  @Override
  public Result decode(BinaryBitmap image, Map<DecodeHintType,?> hints) throws NotFoundException, ChecksumException, FormatException {
    BitMatrix bits = extractBits(image.getBlackMatrix());
    DecoderResult decoderResult = decoder.decode(bits, hints);
    Result result = new Result(decoderResult.getText(),
        decoderResult.getRawBytes(),
        NO_POINTS,
        BarcodeFormat.MAXICODE);
    String ecLevel = decoderResult.getECLevel();
    if (ecLevel != null) {
      result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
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
  private static BitMatrix extractBits(BitMatrix image) {
    try {
      int[] enclosingRectangle = image.getEnclosingRectangle();
      if (enclosingRectangle == null) {
        throw NotFoundException.getNotFoundInstance();
      }

      int left = enclosingRectangle[0];
      int top = enclosingRectangle[1];
      int width = enclosingRectangle[2];
      int height = enclosingRectangle[3];

      // One bit per module: 30 columns by 33 rows.
      BitMatrix bits = new BitMatrix(30, 33);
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
      // Rethrows NotFoundException and anything else, such as an out-of-range read, unchanged rather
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
