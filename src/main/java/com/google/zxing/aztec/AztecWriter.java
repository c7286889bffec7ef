/*
 * Encodes a string as an Aztec symbol and scales it into a BitMatrix at least as large as
 * requested. encode reads the character set, error-correction percentage and layer count from the
 * hints, falling back to defaults. The format-checking overload then turns the text into bytes for
 * Encoder. The last overload enlarges the symbol by a whole-number factor and centres it.
 */
package com.google.zxing.aztec;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.aztec.encoder.AztecCode;
import com.google.zxing.aztec.encoder.Encoder;
import com.google.zxing.common.BitMatrix;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * This object renders an Aztec code as a BitMatrix.
 */
public final class AztecWriter implements Writer {

  @Override
  public BitMatrix encode(String contents,
                          BarcodeFormat format,
                          int width,
                          int height,
                          Map<EncodeHintType,?> hints) {
    // Defaults when no hint is given: ISO-8859-1 bytes, 33 percent error correction and 0 layers.
    Charset charset = StandardCharsets.ISO_8859_1;
    int eccPercent = 33;
    int layers = 0;
    if (hints != null) {
      if (hints.containsKey(EncodeHintType.CHARACTER_SET)) {
        // Hint values are read through toString, so strings and numbers both work. An unknown
        // charset name or a non-numeric value throws.
        charset = Charset.forName(hints.get(EncodeHintType.CHARACTER_SET).toString());
      }
      if (hints.containsKey(EncodeHintType.ERROR_CORRECTION)) {
        eccPercent = Integer.parseInt(hints.get(EncodeHintType.ERROR_CORRECTION).toString());
      }
      if (hints.containsKey(EncodeHintType.AZTEC_LAYERS)) {
        layers = Integer.parseInt(hints.get(EncodeHintType.AZTEC_LAYERS).toString());
      }
    }
    return a(contents, format, width, height, charset, eccPercent, layers);
  }

  private static BitMatrix a(String contents,
                             BarcodeFormat format,
                             int width,
                             int height,
                             Charset charset,
                             int eccPercent,
                             int layers) {
    if (format != BarcodeFormat.AZTEC) {
      throw new IllegalArgumentException("Can only encode AZTEC, but got " + format);
    }

    AztecCode aztec = Encoder.encode(contents.getBytes(charset), eccPercent, layers);
    return a(aztec, width, height);
  }

  private static BitMatrix a(AztecCode aztec, int width, int height) {
    BitMatrix input = aztec.a();
    if (input == null) {
      throw new IllegalStateException();
    }
    int inputWidth = input.b();
    int inputHeight = input.c();
    // A width or height below the symbol's size is raised to that size, so the output is never
    // cropped. For example, a width and height of 0 give the symbol at its own size.
    int outputWidth = Math.max(width, inputWidth);
    int outputHeight = Math.max(height, inputHeight);

    // Example: a 15x15 symbol at 100x80 gives multiple = min(6, 5) = 5, a 75x75 image, leftPadding
    // = (100-75)/2 = 12 and topPadding = (80-75)/2 = 2.
    int multiple = Math.min(outputWidth / inputWidth, outputHeight / inputHeight);
    int leftPadding = (outputWidth - (inputWidth * multiple)) / 2;
    int topPadding = (outputHeight - (inputHeight * multiple)) / 2;

    BitMatrix output = new BitMatrix(outputWidth, outputHeight);

    for (int inputY = 0, outputY = topPadding; inputY < inputHeight; inputY++, outputY += multiple) {
      // Write the contents of this row of the barcode
      for (int inputX = 0, outputX = leftPadding; inputX < inputWidth; inputX++, outputX += multiple) {
        if (input.a(inputX, inputY)) {
          // Each set module becomes a multiple-by-multiple block; leftover border pixels stay
          // unset.
          output.setRegion(outputX, outputY, multiple, multiple);
        }
      }
    }
    return output;
  }
}
