/*
 * Parses a header of the form "<textLen>_<byteLen>" from raw bytes and exposes both lengths and
 * their totals; joinLengths builds that same string. Any parse failure is printed and leaves the
 * unparsed lengths at zero.
 */
package app.crypto.file

class AesHeader(headerData: ByteArray) {
    private val selfLen = headerData.size
    private var textLen = 0
    private var byteLen = 0

    init {
        val headerString = String(headerData)
        val headerParts = headerString.split("_")
        try {
            textLen = headerParts[0].toInt()
            byteLen = headerParts[1].toInt()
        } catch (th: Throwable) {
            th.printStackTrace()
        }
    }

    fun byteLen(): Int = byteLen
    fun textAndByteLen(): Int = textLen + byteLen

    fun textLen(): Int = textLen

    fun totalLen(): Int {
        // Adds one byte past the header and both lengths; for a 5-byte header "10_20" this gives 5
        // + 10 + 20 + 1 = 36.
        return selfLen + textLen + byteLen + 1
    }

    override fun toString(): String {
        return "AESHeader(selfLen=$selfLen, textLen=$textLen, byteLen=$byteLen)"
    }

    companion object {
        fun joinLengths(t: Int, b: Int): String {
            return "${t}_$b"
        }
    }
}
