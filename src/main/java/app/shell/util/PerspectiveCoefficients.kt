package app.shell.util

/**
 * The nine coefficients of a perspective transform (zxing's PerspectiveTransform keeps them
 * private). A point (x, y) maps to ((a11 x + a21 y + a31) / d, (a12 x + a22 y + a32) / d) with
 * d = a13 x + a23 y + a33.
 */
class PerspectiveCoefficients(
    val a11: Float, val a21: Float, val a31: Float,
    val a12: Float, val a22: Float, val a32: Float,
    val a13: Float, val a23: Float, val a33: Float,
)
