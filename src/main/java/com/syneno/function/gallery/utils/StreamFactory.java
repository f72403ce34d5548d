/*
 * Builds a SegmentedFileInputStream over a file descriptor. A null descriptor is turned into a
 * FileNotFoundException before the stream's constructor tries to read the file size.
 */
package com.syneno.function.gallery.utils;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;

public class StreamFactory {
  public static SegmentedFileInputStream createStream(FileDescriptor fileDescriptor) throws IOException {
    if (fileDescriptor == null) {
      throw new FileNotFoundException("error FileDescriptor");
    }
    return new SegmentedFileInputStream(fileDescriptor);
  }
}
