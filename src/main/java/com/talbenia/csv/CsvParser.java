package com.talbenia.csv;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits one line of CSV into fields. A quote at the start of a field opens a quoted field, which
 * may hold separators, doubled quotes and line breaks; the escape character before a quote or
 * another escape character gives that character. When a line ends inside a quoted field, the
 * fields completed so far are returned, inRecord() is true, and the next line goes on with that
 * field after a line break.
 */
public class CsvParser {
    private final char separator;
    private final char quote;
    private final char escape;
    private final boolean trim;
    private final boolean keepEmpties;
    /**
     * Holds an unfinished quoted field between lines. It is non-null only while a record spans
     * lines.
     */
    private StringBuilder pending;

    public CsvParser(char separator, char quote, char escape, boolean trim, boolean keepEmpties) {
        this.separator = separator;
        this.quote = quote;
        this.escape = escape;
        this.trim = trim;
        this.keepEmpties = keepEmpties;
    }

    public boolean inRecord() {
        return pending != null;
    }

    public String[] parse(String line) {
        List<String> fields = new ArrayList<>();
        boolean quoted = pending != null;
        boolean inQuotes = quoted;
        // A continued line starts inside the quotes, with a line break appended first. "first"
        // then "" then "last\"" gives "first\n\nlast".
        StringBuilder field = quoted ? pending.append('\n') : new StringBuilder();
        // Cleared at once, so a line that closes the quote ends the record. A line that does not
        // close it sets it again below.
        pending = null;

        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            // 0 stands for "no next character" at the end of the line.
            char next = i + 1 < line.length() ? line.charAt(i + 1) : 0;

            // Escapes are checked before the quote rules, so an escaped quote never opens or
            // closes a field: x\"y gives x"y.
            if (c == escape && (next == quote || next == escape)) {
                field.append(next);
                i++;
            } else if (c == quote && inQuotes && next == quote) {
                field.append(quote);
                i++;
            } else if (c == quote && (inQuotes || field.length() == 0)) {
                inQuotes = !inQuotes;
                quoted = true;
            } else if (c == separator && !inQuotes) {
                add(fields, field, quoted);
                field = new StringBuilder();
                quoted = false;
            } else {
                field.append(c);
            }
        }

        if (inQuotes) {
            pending = field;
        } else {
            add(fields, field, quoted);
        }
        return fields.toArray(new String[0]);
    }

    private void add(List<String> fields, StringBuilder field, boolean quoted) {
        // Quoted fields are never trimmed, so "\" d \"" keeps its spaces.
        String value = trim && !quoted ? field.toString().trim() : field.toString();
        // Without keepEmpties an empty field is dropped, so later fields move down one position.
        if (keepEmpties || !value.isEmpty()) {
            fields.add(value);
        }
    }
}
