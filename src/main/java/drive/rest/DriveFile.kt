/*
 * Builds DriveFile objects from JSON metadata: parse fills one from a JSONObject, parseText wraps
 * raw text, and parseList parses each entry of a listing's "files" array in order. None of them
 * throws; errors are printed or silently dropped.
 */
package drive.rest

import com.alvato.support.core.exts.toUpperCaseDef
import org.json.JSONObject

class DriveFile {
    var id = ""
    var name = ""
    var size = 0L
    val appProperties = HashMap<String, String>()

    var md5Checksum = ""

    var mimeType = ""

    companion object Parser {
        /**
         * Missing fields keep the optString and optLong defaults, empty text and 0; if a step
         * throws, the fields set before it stay and the object is still returned.
         */
        fun parse(json: JSONObject): DriveFile {
            val driveFile = DriveFile()
            try {
                driveFile.id = json.optString("id")
                driveFile.name = json.optString("name")
                driveFile.md5Checksum = json.optString("md5Checksum").toUpperCaseDef()
                driveFile.size = json.optLong("size")
                driveFile.mimeType = json.optString("mimeType")
                val props = json.optJSONObject("appProperties") ?: JSONObject()
                for (key in props.keys()) {
                    driveFile.appProperties[key] = props.getString(key)
                }
            } catch (t: Throwable) {
                t.printStackTrace()
            }
            return driveFile
        }

        fun parseText(text: String): DriveFile? {
            // Both empty and malformed text give null; parse itself never throws, so only the
            // JSONObject constructor can fail here.
            if (text.isEmpty()) return null
            return try {
                parse(JSONObject(text))
            } catch (t: Throwable) {
                t.printStackTrace()
                null
            }
        }

        /**
         * Missing "files" or invalid JSON gives an empty list; if entry 3 is not an object,
         * entries 1 and 2 are kept and the rest are dropped.
         */
        fun parseList(json: String): List<DriveFile> {
            return ArrayList<DriveFile>().apply {
                try {
                    val root = JSONObject(json)
                    val filesJson = root.optJSONArray("files")
                    if (filesJson != null) {
                        val length = filesJson.length()
                        for (i in 0 until length) {
                            val jsonFile = filesJson.getJSONObject(i)
                            val driveFile = parse(jsonFile)
                            add(driveFile)
                        }
                    }
                } catch (t: Throwable) {

                }
            }
        }
    }
}
