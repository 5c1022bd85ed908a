/*
 * Reads delimited records line by line, passing each line to CsvParser and joining the results
 * while the parser reports it is still inside a record, so a quoted field spanning lines yields
 * one array. The first skipLines lines are dropped once, before the first record, and readRecord
 * returns null once input is exhausted.
 */
package com.talbenia.csv;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;

public class CsvReader implements Closeable {
  private BufferedReader reader;
  private CsvParser parser;
  private int skipLines;
  private boolean hasMore = true;
  private boolean skippedHeader;

  public CsvReader(Reader reader, char separator) {
    this(reader, separator, '"', '\\');
  }

  public CsvReader(Reader reader, char separator,
                   char quote, char escape) {
    this(reader, separator, quote, escape, 0, false);
  }

  public CsvReader(Reader reader, char separator,
                   char quote, char escape, int skipLines, boolean trim) {
    this(reader, separator, quote, escape, skipLines, trim, true);
  }

  public CsvReader(Reader reader, char separator,
                   char quote, char escape, int skipLines, boolean trim, boolean keepEmpties) {
    this.reader = new BufferedReader(reader);
    this.parser = new CsvParser(separator, quote, escape, trim, keepEmpties);
    this.skipLines = skipLines;
  }

  private String readLine() throws IOException {
    if (!skippedHeader) {
      // Skipping happens lazily on the first read, not in the constructor.
      for (int i = 0; i < skipLines; i++) {
        reader.readLine();
      }

      skippedHeader = true;
    }

    String line = reader.readLine();

    if (line == null) {
      hasMore = false;
    }

    // Once the end is seen, hasMore stays false.
    return !hasMore ? null : line;
  }

  public String[] readRecord() throws IOException {
    String[] result = null;

    String[] entries;

    do {
      String nextLine = readLine();

      // End of input: return whatever was collected so far
      if (!hasMore) {
        // Input ending mid-record returns the fields gathered so far, or null when there were
        // none.
        return result;
      }

      entries = parser.parse(nextLine);

      if (entries.length > 0) {
        if (result != null) {
          // Arrays are concatenated: ["a","b"] then ["c"] gives ["a","b","c"].
          String[] joined = new String[result.length + entries.length];
          System.arraycopy(result, 0, joined, 0, result.length);
          System.arraycopy(entries, 0, joined, result.length, entries.length);
          entries = joined;
        }
      } else {
        // A line that parses to no fields keeps the earlier fields.
        entries = result;
      }

      if (!parser.inRecord()) {
        break;
      }

      result = entries;
    } while (true);

    return entries;
  }

  @Override
  public void close() throws IOException {
    this.reader.close();
  }
}
