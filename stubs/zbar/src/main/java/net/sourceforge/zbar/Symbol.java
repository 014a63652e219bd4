/*
 * Stand-in for the zbar library (net.sourceforge.zbar), whose native part can't load here; the
 * decoding is done with ZXing. Only the members the app calls are present.
 */
package net.sourceforge.zbar;

/**
 * One decoded bar code.
 */
public class Symbol {
    /** No symbology: a setting given for NONE applies to all of them. */
    public static final int NONE = 0;

    private final String data;

    Symbol(String data) {
        this.data = data;
    }

    /** The decoded text. */
    public String getData() {
        return data;
    }
}
