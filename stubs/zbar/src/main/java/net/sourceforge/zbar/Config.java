/*
 * Stand-in for the zbar library (net.sourceforge.zbar), whose native part can't load here; the
 * decoding is done with ZXing. Only the members the app calls are present.
 */
package net.sourceforge.zbar;

/**
 * Names of the scanner settings given to ImageScanner.setConfig.
 */
public class Config {
    /** Stride between vertical scan passes (columns); 0 turns them off. */
    public static final int X_DENSITY = 0x100;
    /** Stride between horizontal scan passes (rows); 0 turns them off. */
    public static final int Y_DENSITY = 0x101;
}
