/*
 * Stand-in for the zbar library (net.sourceforge.zbar), whose native part can't load here; the
 * decoding is done with ZXing. Only the members the app calls are present.
 */
package net.sourceforge.zbar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Scans a greyscale Image for bar codes with ZXing. The symbologies are those zbar reads by
 * default. A density of 0 turns off the scan passes across that axis, as in zbar; any other stride
 * is kept, but ZXing chooses its own lines.
 */
public class ImageScanner {
    private int xDensity = 1;
    private int yDensity = 1;
    private SymbolSet results = new SymbolSet(new ArrayList<Symbol>());

    private static final List<BarcodeFormat> LINEAR_FORMATS = Arrays.asList(
            BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E,
            BarcodeFormat.ITF, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODE_128,
            BarcodeFormat.CODABAR, BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED);

    public ImageScanner() {
    }

    /**
     * Only the densities are settings of this stand-in; the symbol argument is accepted for any
     * symbology, as zbar applies the density to the whole scanner.
     */
    public void setConfig(int symbol, int config, int value) {
        if (config == Config.X_DENSITY) {
            xDensity = value;
        } else if (config == Config.Y_DENSITY) {
            yDensity = value;
        }
    }

    /**
     * Returns the number of symbols found (0 for none), or -1 when the image holds no greyscale
     * data of its size. The symbols are then given by getResults.
     */
    public int scanImage(Image image) {
        List<Symbol> found = new ArrayList<Symbol>();
        results = new SymbolSet(found);
        byte[] data = image.getData();
        int width = image.getWidth();
        int height = image.getHeight();
        String format = image.getFormat();
        if (data == null || width <= 0 || height <= 0 || data.length < width * height
                || !("Y800".equals(format) || "GREY".equals(format))) {
            return -1;
        }

        List<String> texts = new ArrayList<String>();
        if (yDensity > 0) {
            // Rows: the frame as it is, 2-D codes included.
            List<BarcodeFormat> formats = new ArrayList<BarcodeFormat>(LINEAR_FORMATS);
            formats.add(BarcodeFormat.QR_CODE);
            decode(data, width, height, formats, texts);
        }
        if (xDensity > 0) {
            // Columns: the frame turned a quarter, so that linear codes standing upright are read.
            byte[] turned = new byte[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    turned[x * height + (height - 1 - y)] = data[y * width + x];
                }
            }
            decode(turned, height, width, LINEAR_FORMATS, texts);
        }
        for (String text : texts) {
            found.add(new Symbol(text));
        }
        return found.size();
    }

    public SymbolSet getResults() {
        return results;
    }

    private static void decode(byte[] luminance, int width, int height, List<BarcodeFormat> formats,
                               List<String> texts) {
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        MultiFormatReader reader = new MultiFormatReader();
        reader.setHints(hints);
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(luminance, width, height,
                0, 0, width, height, false);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        try {
            Result[] decoded = new GenericMultipleBarcodeReader(reader).decodeMultiple(bitmap, hints);
            for (Result result : decoded) {
                if (!texts.contains(result.getText())) {
                    texts.add(result.getText());
                }
            }
        } catch (NotFoundException e) {
            // Nothing readable in this pass.
        }
    }
}
