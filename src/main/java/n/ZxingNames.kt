package n

import com.google.zxing.BinaryBitmap
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource

/** FhtaUtilsKt's name for the zxing type it decodes. */
typealias BinarizedSource = BinaryBitmap

/** The part left, top, width x height of a luminance frame dataWidth x dataHeight, not mirrored. */
fun RegionSource(data: ByteArray, dataWidth: Int, dataHeight: Int, left: Int, top: Int, width: Int, height: Int) =
    PlanarYUVLuminanceSource(data, dataWidth, dataHeight, left, top, width, height, false)

/** "No code found". */
object DecodeException {
    fun create(): NotFoundException = NotFoundException.getNotFoundInstance()
}
