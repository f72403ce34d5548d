package com.syneno.function.gallery.utils;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * FileInputStream that hides three single bytes of the file: the first byte,
 * one byte in the middle of the remaining data and the last byte.
 */
public class SegmentedFileInputStream extends FileInputStream {

  /**
   * Offsets in the underlying file, counted from its start. bytesRead counts every file byte
   * consumed, hidden ones included, so it is compared directly with these marker positions.
   */
  private long firstMarkerPos;
  private long secondMarkerPos;
  private int payloadLength;
  private long bytesRead;

  /**
   * available() is taken as the whole file size, so the descriptor must sit at the start of the
   * file. Example: a 10-byte file gives payloadLength 7, firstMarkerPos 1 + 7/2 = 4 and
   * secondMarkerPos 9. Bytes 0, 4 and 9 are hidden, which leaves 7 visible bytes.
   */
  public SegmentedFileInputStream(FileDescriptor fd) throws IOException {
    super(fd);

    // Get the size of the input stream from the file descriptor
    final int fileSize = super.available();
    // Reset the position in the underlying stream
    bytesRead = 0;
    // Length of the data without the three hidden bytes
    payloadLength = fileSize - 1 - 2;

    // Skip the first hidden byte and advance the position
    super.skip(1);
    // Position is now 1, so the middle marker is measured from just past the hidden first byte.
    bytesRead += 1;

    // Position of the hidden byte in the middle of the data
    firstMarkerPos = bytesRead + (payloadLength / 2);

    // Position of the hidden last byte
    secondMarkerPos = fileSize - 1;
  }

  @Override
  public int read() throws IOException {
    // Goes through read(byte[], int, int), which skips the hidden bytes and counts the position.
    // Android's FileInputStream.read() itself calls that override, so skipping and counting here
    // as well would do both twice.
    byte[] one = new byte[1];
    return read(one, 0, 1) > 0 ? one[0] & 0xff : -1;
  }

  @Override
  public int read(byte[] b) throws IOException {
    return read(b, 0, b.length);
  }

  /**
   * Splits the request around the markers and returns only bytes placed in b. Example with the
   * 10-byte file at bytesRead 1 and len 5: it reads bytes 1..3, drops byte 4, reads bytes 5..6,
   * returns 5 and leaves bytesRead at 7.
   */
  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    int totalRead = 0;
    // A range ending exactly at firstMarkerPos stops just before the hidden byte, so no skip is
    // needed.
    if (bytesRead + len <= firstMarkerPos) {
      // The easiest case: read before the first marker position
      totalRead = super.read(b, off, len);
      bytesRead += totalRead;
    } else if (bytesRead + len > firstMarkerPos && bytesRead + len < secondMarkerPos) {
      // Read crosses the first marker position but ends before the second one
      if (bytesRead <= firstMarkerPos) {
        // Determine the available bytes before the first marker
        final int bytesBeforeFirst = (int) (firstMarkerPos - bytesRead);
        // Read the bytes before the first marker position
        totalRead = super.read(b, off, bytesBeforeFirst);
        // Drop the hidden byte at the first marker
        super.skip(1);
        bytesRead += totalRead + 1;

        // Read the remaining bytes right after the marker position
        int remainRead = super.read(b, off + totalRead, len - bytesBeforeFirst);
        totalRead += remainRead;
        bytesRead += remainRead;
      } else {
        // Already past the first marker and still before the second one
        totalRead = super.read(b, off, len);
        bytesRead += totalRead;
      }
    } else {
      // Range reaches secondMarkerPos. The read stops at the last hidden byte, so fewer than len
      // bytes can come back. With bytesRead 1 and len 100 it returns the 7 visible bytes and
      // leaves bytesRead at 10.
      if (bytesRead <= firstMarkerPos) {
        // Determine the available bytes before the first marker
        final int availableFirst = (int) (firstMarkerPos - bytesRead);
        // Read the available bytes before the first marker
        int read = super.read(b, off, availableFirst);
        totalRead += read;
        bytesRead += read;
        // Drop the hidden byte at the first marker
        super.skip(1);
        bytesRead += 1;
        // Read the bytes between the two markers
        read = super.read(b, off + totalRead, (int) (secondMarkerPos - bytesRead));
        totalRead += read;
        bytesRead += read;
        // Drop the hidden byte at the second marker
        super.skip(1);
        bytesRead += 1;
      } else if (bytesRead > firstMarkerPos && bytesRead <= secondMarkerPos) {
        // Reads only up to the last hidden byte. Nothing after it is requested.
        final int availableSecond = (int) (secondMarkerPos - bytesRead);
        // Read the available bytes before the second marker
        int read = super.read(b, off, availableSecond);
        // Drop the hidden byte at the second marker
        super.skip(1);
        // Standing on the last hidden byte leaves nothing to read: the end of the stream.
        totalRead = read == 0 && len > 0 ? -1 : read;
        bytesRead += read + 1;
      } else {
        // Past the last marker nothing is hidden, and bytesRead is not advanced here.
        totalRead = super.read(b, off, len);
      }
    }
    return totalRead;
  }


  @Override
  public void mark(int readLimit) {
    super.mark(readLimit);
  }

  @Override
  public synchronized void reset() throws IOException {
    super.reset();
  }

  /**
   * Uses the same marker arithmetic as read(byte[], int, int). Hidden bytes that are crossed are
   * consumed but not counted in the returned value.
   */
  @Override
  public long skip(long byteCount) throws IOException {
    long totalSkip = 0;
    if (bytesRead + byteCount <= firstMarkerPos) {
      // Easy case: skipping before the first marker position
      totalSkip = super.skip(byteCount);
      bytesRead += totalSkip;
    } else if (bytesRead + byteCount > firstMarkerPos && bytesRead + byteCount < secondMarkerPos) {
      // Skipping crosses the first marker position but ends before the second one
      if (bytesRead <= firstMarkerPos) {
        // Determine the available bytes before the first marker
        final long bytesBeforeFirst = firstMarkerPos - bytesRead;
        // Skip the bytes before the first marker position
        totalSkip = super.skip(bytesBeforeFirst);
        // Drop the hidden byte at the first marker
        super.skip(1);
        bytesRead += totalSkip + 1;
        // Skip the remaining bytes right after the marker position
        long remainSkip = super.skip(byteCount - bytesBeforeFirst);
        totalSkip += remainSkip;
        bytesRead += remainSkip ;
      } else {
        // Already past the first marker and still before the second one
        totalSkip = super.skip(byteCount);
        bytesRead += totalSkip;
      }
    } else {
      if (bytesRead <= firstMarkerPos) {
        // Determine the available bytes before the first marker
        final long availableFirst = firstMarkerPos - bytesRead;
        // Skip the available bytes before the first marker
        long skip = super.skip(availableFirst);
        totalSkip += skip;
        bytesRead += skip;
        // Drop the hidden byte at the first marker
        super.skip(1);
        bytesRead += 1;
        // Skip the bytes between the two markers
        skip = super.skip(secondMarkerPos - bytesRead);
        totalSkip += skip;
        bytesRead += skip;
        // Drop the hidden byte at the second marker
        super.skip(1);
        bytesRead += 1;
      } else if (bytesRead > firstMarkerPos && bytesRead <= secondMarkerPos) {
        final long availableSecond = secondMarkerPos - bytesRead;
        // Skip the available bytes before the second marker
        long skip = super.skip(availableSecond);
        // Drop the hidden byte at the second marker
        super.skip(1);
        totalSkip = skip;
        bytesRead += skip + 1;
      } else {
        totalSkip = super.skip(byteCount);
      }
    }
    return totalSkip;
  }

  @Override
  public int available() throws IOException {
    // Determine remaining bytes to be read without the hidden bytes
    int size;
    // Subtracts the hidden bytes still ahead: two until the middle marker is passed, then one
    // until the last byte. Example: at bytesRead 1 in the 10-byte file, 9 bytes remain and 7 are
    // reported.
    if (bytesRead <= firstMarkerPos) {
      size = super.available() - 2;
    } else if (bytesRead <= secondMarkerPos) {
      size = super.available() - 1;
    } else {
      size = super.available();
    }
    // Return remaining size in the stream
    return size;
  }
}
