package com.dortaria.diffusion.utils.string;

import java.nio.ByteBuffer;

public final class StringUtils {

  private StringUtils() {
  }

  private static final char[] HEX = "0123456789ABCDEF".toCharArray();

  /**
   * Append the hex string representation of the specified bytes to a string builder.
   *
   * @param sb the string builder
   * @param bytes bytes to write
   * @param offset the offset
   * @param length the number of bytes to write
   */
  public static void appendHex(final StringBuilder sb, final byte[] bytes, final int offset, final int length) {
    final int end = offset + length;
    for (int i = offset; i < end; i++) {
      final byte b = bytes[i];
      // The shift sign-extends negative bytes, so the & 0xf keeps only the high nibble. For (byte)
      // 0xA5 this appends "A" and then "5".
      sb.append(HEX[b >> 4 & 0xf]);
      sb.append(HEX[b & 0xf]);
    }
  }

  /**
   * Append the hex string representation of the specified bytes to a string builder.
   *
   * @param sb the string builder
   * @param buffer bytes to write
   * @param start the start offset
   * @param end the end offset
   */
  public static void appendHex(final StringBuilder sb, final ByteBuffer buffer, final int start, final int end) {
    // Absolute get is used, so the buffer's position is left unchanged. The end offset is
    // exclusive.
    for (int i = start; i < end; i++) {
      final byte b = buffer.get(i);
      sb.append(HEX[b >> 4 & 0xf]);
      sb.append(HEX[b & 0xf]);
    }
  }
}
