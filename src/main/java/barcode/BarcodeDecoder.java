/*
 * Error-corrects and decodes a symbol read from a bit grid. decode() reads the codewords through
 * BitGridParser and corrects the first 20 bytes as one block. It then reads the mode from the
 * corrected first byte and corrects the remaining bytes as two interleaved blocks whose sizes
 * depend on that mode. The corrected data bytes, without their error-correction bytes, are joined
 * and passed to DecodedBitStreamParser.
 */
package barcode;

import decoding.ChecksumException;
import decoding.DecodeHintType;
import decoding.FormatException;

import java.util.Map;

import grid.BitGrid;
import grid.DecoderResult;
import reedsolomon.GaloisField;
import reedsolomon.ReedSolomonDecoder;
import reedsolomon.ReedSolomonException;

/**
 * Decodes a barcode read from a bit grid: corrects its codewords with Reed-Solomon
 * error correction and parses the corrected bytes.
 */
public final class BarcodeDecoder {

  private final ReedSolomonDecoder reedSolomonDecoder;

  public BarcodeDecoder() {
    reedSolomonDecoder = new ReedSolomonDecoder(GaloisField.MAXICODE_FIELD_64);
  }


  /**
   * Corrects one block in place. A startOffset of 0 uses every byte; 1 or 2 use only the
   * even or odd bytes of the block.
   */
  private void correctBlock(byte[] blockBytes, int offset, int dataBytes, int ecBytes, int startOffset) throws ChecksumException {
    int blockTotal = dataBytes + ecBytes;
    // length is 1 for a whole block and 2 for an interleaved half. For example, with 84 data and
    // 40 error-correction bytes, each half holds 124 / 2 = 62 values, 40 / 2 = 20 of them
    // error-correction codewords.
    int length = 2 / (startOffset == 0 ? 2 : 1);
    int[] intArray = new int[blockTotal / length];
    for (int i = 0; i < blockTotal; i++) {
      if (startOffset == 0 || i % 2 == startOffset - 1) {
        intArray[i / length] = blockBytes[i + offset] & 0xFF;
      }
    }
    try {
      // The decoder corrects intArray in place, which is why it is copied back below; a block it
      // cannot correct becomes a ChecksumException.
      reedSolomonDecoder.decode(intArray, ecBytes / length);
    } catch (ReedSolomonException ignored) {
      throw ChecksumException.getInstance();
    }
    // Only data positions are written back; the corrected error-correction bytes are dropped.
    for (int i = 0; i < dataBytes; i++) {
      if (startOffset == 0 || i % 2 == startOffset - 1) {
        blockBytes[i + offset] = (byte) intArray[i / length];
      }
    }
  }

  /**
   * Decodes the barcode held in the given bit grid.
   *
   * @param bits grid of the barcode's modules
   * @return text and bytes encoded within the barcode
   * @throws FormatException if the symbol's mode is not supported
   * @throws ChecksumException if a block cannot be corrected
   */
  public DecoderResult decode(BitGrid bits, Map<DecodeHintType,?> hints) {
    try {
      BitGridParser parser = new BitGridParser(bits);
      byte[] codewordBytes = parser.readCodewords();
      // The first block must be corrected before its first byte is read, because the low four bits
      // of that byte give the mode that picks the layout below.
      correctBlock(codewordBytes, 0, 10, 10, 0);
      int symbolInfo = codewordBytes[0] & 0x0F;
      int blockTotal;
      if (symbolInfo == 2 || symbolInfo == 3 || symbolInfo == 4) {
        correctBlock(codewordBytes, 20, 84, 40, 1);
        correctBlock(codewordBytes, 20, 84, 40, 2);
        blockTotal = 94;
      } else {
        if (symbolInfo == 5) {
          correctBlock(codewordBytes, 20, 68, 56, 1);
          correctBlock(codewordBytes, 20, 68, 56, 2);
          blockTotal = 78;
        } else {
          throw FormatException.getInstance();
        }
      }

      // Data bytes only: 10 from the first block plus 84 from the second gives 94; mode 5 gives 10
      // + 68 = 78.
      byte[] blockBytes = new byte[blockTotal];
      System.arraycopy(codewordBytes, 0, blockBytes, 0, 10);
      // Starting at offset 20 skips the first block's error-correction bytes at offsets 10 to 19.
      System.arraycopy(codewordBytes, 20, blockBytes, 10, blockBytes.length - 10);

      return DecodedBitStreamParser.decode(blockBytes, symbolInfo);
    } catch (Throwable thrown) {
      // Every exception, checked or not, leaves unchanged; sneakyThrow always throws, so this
      // throw only satisfies the compiler.
      throw sneakyThrow(thrown);
    }
  }

  // Rethrows checked decoding exceptions without declaring them
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

}
