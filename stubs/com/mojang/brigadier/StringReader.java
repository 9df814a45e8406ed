// Stand-in for Brigadier's StringReader: a cursor over the command input.
package com.mojang.brigadier;

/**
 * Cursor access only; Brigadier's reader also reads words, numbers and quoted strings.
 */
public final class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public String getString() { return string; }
    public int getCursor() { return cursor; }
    public void setCursor(int cursor) { this.cursor = cursor; }
    public boolean canRead() { return cursor < string.length(); }
    public String getRemaining() { return string.substring(cursor); }
}
