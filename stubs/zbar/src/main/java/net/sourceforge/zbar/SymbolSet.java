/*
 * Stand-in for the zbar library (net.sourceforge.zbar), whose native part can't load here; the
 * decoding is done with ZXing. Only the members the app calls are present.
 */
package net.sourceforge.zbar;

import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.List;

/**
 * The symbols found by the last ImageScanner.scanImage call.
 */
public class SymbolSet extends AbstractCollection<Symbol> {
    private final List<Symbol> symbols;

    SymbolSet(List<Symbol> symbols) {
        this.symbols = symbols;
    }

    @Override
    public Iterator<Symbol> iterator() {
        return symbols.iterator();
    }

    @Override
    public int size() {
        return symbols.size();
    }
}
