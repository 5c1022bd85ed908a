/*
 * Unit tests for CsvParser's field splitting, and for CsvReader, which returns one record per call
 * and null at the end of input.
 */
package com.talbenia;

import com.talbenia.csv.CsvParser;
import com.talbenia.csv.CsvReader;

import org.junit.Test;

import java.io.IOException;
import java.io.StringReader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class CsvTest {

    @Test
    public void parserKeepsQuotedSeparatorsQuotesAndEmptyFields() {
        CsvParser parser = new CsvParser(',', '"', '\\', false, true);
        // Quoted fields keep their commas and doubled quotes. The empty third field stays because
        // keepEmpties is true, and spaces stay untrimmed.
        assertArrayEquals(new String[]{"a,b", "say \"hi\"", "", " c "}, parser.parse("\"a,b\",\"say \"\"hi\"\"\",, c "));
        // A backslash before a quote yields the quote. Before the digit it is kept as an ordinary
        // character.
        assertArrayEquals(new String[]{"x\"y", "1\\2"}, parser.parse("x\\\"y,1\\2"));
        assertFalse(parser.inRecord());

        CsvParser trimming = new CsvParser(',', '"', '\\', true, false);
        // With trim on and empties off, " c " is trimmed and the empty field is dropped. The
        // quoted " d " keeps its spaces.
        assertArrayEquals(new String[]{"c", " d "}, trimming.parse(" c ,,\" d \""));
    }

    @Test
    public void parserCarriesAQuotedFieldOverLines() {
        CsvParser parser = new CsvParser(',', '"', '\\', false, true);
        assertArrayEquals(new String[]{"a"}, parser.parse("a,\"first"));
        assertTrue(parser.inRecord());
        // An empty line inside the open quote adds only a line break, so the final field is first,
        // a blank line, then last.
        assertArrayEquals(new String[0], parser.parse(""));
        assertArrayEquals(new String[]{"first\n\nlast", "b"}, parser.parse("last\",b"));
        assertFalse(parser.inRecord());
    }

    @Test
    public void readerJoinsTheLinesOfOneRecord() throws IOException {
        // The quoted field spans two input lines, yet it comes back in a single record with the
        // line break inside it.
        CsvReader reader = new CsvReader(new StringReader("h1;h2\n1;\"two\nlines\"\n3;4\n"), ';');
        assertArrayEquals(new String[]{"h1", "h2"}, reader.readRecord());
        assertArrayEquals(new String[]{"1", "two\nlines"}, reader.readRecord());
        assertArrayEquals(new String[]{"3", "4"}, reader.readRecord());
        assertNull(reader.readRecord());
    }
}
