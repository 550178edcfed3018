package n;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;

import java.util.Map;

/**
 * A barcode reader for every format, handing the work to zxing's MultiFormatReader. readers stays
 * null until setHints has configured the reader.
 */
public final class f_2 {
    public final MultiFormatReader reader;
    public Reader[] readers;

    public f_2() {
        this.reader = new MultiFormatReader();
    }

    public final void setHints(Map<DecodeHintType, ?> hints) {
        reader.setHints(hints);
        readers = new Reader[]{reader};
    }

    /** Decodes with the hints already set; throws NotFoundException when no code is found. */
    public final DecodeResult decodeInternal(BinaryBitmap image) throws NotFoundException {
        return new DecodeResult(reader.decodeWithState(image));
    }

    public final void reset() {
        reader.reset();
    }
}
