/*
 * Four error cases, each mapped to one card.
 */
package app.bridge

/** Which error card showErrorPage draws. */
enum class ErrorKind {
    OFFLINE,
    SERVER,
    TIMEOUT,
    SSL
}
