package n;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

/** A decoded barcode (zxing Result): a is its text and d its format. */
public final class DecodeResult {
    public final Result result;
    public final String a;
    public final BarcodeFormat d;

    public DecodeResult(Result result) {
        this.result = result;
        this.a = result.getText();
        this.d = result.getBarcodeFormat();
    }
}
