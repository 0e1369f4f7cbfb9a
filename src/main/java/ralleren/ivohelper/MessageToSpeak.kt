/*
 * Holds one message for a face ID, its language and spoken flag.
 */
package ralleren.ivohelper

data class MessageToSpeak(
    val faceID: String,
    var message: String,
    var language: String,
    var msgSpoken: Boolean
)
