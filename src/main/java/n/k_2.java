package n;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

/** A decoded barcode (zxing Result): a is its text and d its format. */
public final class k_2 {
    public final Result result;
    public final String a;
    public final BarcodeFormat d;

    public k_2(Result result) {
        this.result = result;
        this.a = result.getText();
        this.d = result.getBarcodeFormat();
    }
}
