/*
 * Wraps the Drive v3 REST endpoints in blocking HttpURLConnection calls. They cover creating,
 * reading and updating file metadata, paged listing, the storage quota, whole-file and byte-range
 * downloads, and resumable uploads. Three builders prepare JSON, media-download and chunked-upload
 * connections. Most public methods open one connection, map the HTTP status to an internal code
 * and disconnect it in finally: 0 for success, 102 for 401, 101 for 404, 103 for a 308 after a
 * partial upload, 107 when more pages remain, 1 when cancelled and -1 otherwise. An upload needs
 * startResumableUpload first for its upload id, which uploadFile, uploadRange and resumeUpload
 * then use. Exceptions are printed and turned into result codes or null returns.
 */
package drive.rest

import android.net.Uri
import androidx.annotation.WorkerThread
import com.alvato.support.core.exts.getContentLen as readContentLength
import com.alvato.support.core.exts.mkdirsParent
import com.alvato.support.core.exts.readBest
import com.alvato.support.core.exts.safeDisconnect
import com.alvato.support.core.exts.skipBest
import app.log.AppLogger
import org.json.JSONArray
import org.json.JSONObject
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.ProtocolException
import java.net.URL
import java.net.URLEncoder

object DriveClient {
    /**
     * Tag passed to AppLogger for every log line written here.
     */
    private const val TAG = "DriveKit"

    /** Drive's address; a run points it at the Drive stand-in with -Ddrive.base=<url>. */
    private val base: String get() = System.getProperty("drive.base") ?: "https://www.googleapis.com"

    /**
     * Percent-encodes a query value with URLEncoder in UTF-8, e.g. "id,name" becomes "id%2Cname"
     * and parentheses become %28 and %29.
     */
    private fun String.urlEncode(): String {
        return try {
            URLEncoder.encode(this, "UTF-8")
        } catch (e: Throwable) {
            // If encoding fails, the text goes into the URL unchanged.
            this
        }
    }

    /**
     * Prepares a metadata connection with 30-second connect and read timeouts and the token as a
     * Bearer Authorization header. Nothing is sent until the caller writes a body or reads
     * responseCode, so headers can still be added after this returns.
     */
    @Throws(Throwable::class)
    private fun openRequest(url: String, access_token: String, method: String): HttpURLConnection {
        return (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 30000//连接超时
            readTimeout = 30000//读取超时
            setRequestProperty("connection", "Keep-Alive")
            //UTF-8编码
            setRequestProperty("charset", "UTF-8")
            setRequestProperty("content-type", "application/json; charset=UTF-8")
            setRequestProperty("Authorization", "Bearer $access_token")
            when (method) {
                "PATCH" -> {//HttpUrlConnection 不直接支持PATCH方法
                    // Output is enabled only for POST and PATCH, the two methods whose callers
                    // (createFile, updateFile) write a JSON body.
                    doInput = true
                    doOutput = true
                    // HttpURLConnection's setRequestMethod accepts only a fixed set of verbs and
                    // throws ProtocolException for PATCH. In that case the request goes out as
                    // POST with X-HTTP-Method-Override naming PATCH.
                    try {
                        requestMethod = "PATCH"
                    } catch (e: ProtocolException) {
                        requestMethod = "POST"
                        setRequestProperty("X-HTTP-Method-Override", "PATCH")
                    }
                }
                "POST" -> {
                    doInput = true
                    doOutput = true
                    requestMethod = "POST"
                }
                else -> requestMethod = method
            }
        }
    }

    /**
     * Prepares a GET for raw file bytes with keep-alive disabled. downloadRange adds its Range
     * header to the returned connection before reading the status.
     */
    @Throws(Throwable::class)
    private fun openDownload(url: String, access_token: String): HttpURLConnection {
        return (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 30000
            readTimeout = 30000
            requestMethod = "GET"
            //不需要保持连接状态
            setRequestProperty("connection", "close")
            //UTF-8编码
            setRequestProperty("charset", "UTF-8")
            setRequestProperty("content-type", "application/octet-stream")
            setRequestProperty("Authorization", "Bearer $access_token")
            doInput = true
            doOutput = false
        }
    }

    /**
     * Prepares an upload-endpoint connection. Callers then replace content-type and add length or
     * Content-Range headers, because setRequestProperty overwrites an earlier value under the same
     * key.
     */
    @Throws(Throwable::class)
    private fun openUpload(url: String, access_token: String, method: String): HttpURLConnection {
        return (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 30000
            readTimeout = 30000
            setRequestProperty("connection", "Keep-Alive")
            //UTF-8编码
            setRequestProperty("charset", "UTF-8")
            setRequestProperty("content-type", "application/octet-stream")
            setRequestProperty("Authorization", "Bearer $access_token")
            doInput = true
            // Chunked streaming with 256 KiB chunks, set just below, lets the body be written as
            // it is read instead of being buffered whole to compute its length.
            doOutput = true

            //开启分块传输
            setChunkedStreamingMode(256 * 1024)

            when (method) {
                "PATCH" -> {
                    // Same PATCH fallback as in openRequest.
                    try {
                        requestMethod = "PATCH"
                    } catch (e: ProtocolException) {
                        requestMethod = "POST"
                        setRequestProperty("X-HTTP-Method-Override", "PATCH")
                    }
                }
                else -> {
                    requestMethod = method
                }
            }
        }
    }

    /**
     * Ignores a null receiver and swallows only IOException from close; any other throwable still
     * escapes the finally blocks that call this.
     */
    private fun Closeable?.closeQuietly() {
        try {
            this?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * POSTs a metadata-only JSON body and returns DriveFile.parseText of the reply. The callback
     * gets 0 on 200, 102 on 401, and -1 for any other status or an exception. In those failure
     * cases body stays empty when it is handed to parseText.
     */
    @WorkerThread
    fun createFile(token: String, name: String, mimeType: String, properties: HashMap<String, String>, appDataFolder: Boolean, function: ((Int) -> Unit)?): DriveFile? {
        var rCode = -1
        var body = ""
        var inputStreamReader: BufferedReader? = null
        var connection: HttpURLConnection? = null
        var outputStream: OutputStream
        try {
            // The fields list limits the JSON reply to these six properties, which is what
            // parseText receives.
            val str = "id,appProperties,md5Checksum,name,size,mimeType".urlEncode()
            val urlStr = "$base/drive/v3/files?fields=$str"
            AppLogger.log(TAG, "Create Url:$urlStr")

            val p = JSONObject()
            properties.forEach { item ->
                p.put(item.key, item.value)
            }

            val json = JSONObject().apply {
                put("name", name)
                put("mimeType", mimeType)
                // An empty map leaves appProperties out entirely rather than sending an empty
                // object.
                if (!properties.isEmpty()) {
                    put("appProperties", p)
                }
                if (appDataFolder) {//是否创建在AppDataFolder中
                    // appDataFolder is given as the only parent.
                    put("parents", JSONArray().apply {
                        put("appDataFolder")
                    })
                }
            }

            connection = openRequest(urlStr, token, "POST")
            outputStream = connection.outputStream
            outputStream.write(json.toString().toByteArray(Charsets.UTF_8))
            // Reading responseCode sends the written body and waits for the reply; the second read
            // in the when below uses the stored value.
            AppLogger.log(TAG, "ResponseCode:" + connection.responseCode)
            when (connection.responseCode) {
                200 -> {
                    rCode = 0
                    inputStreamReader = BufferedReader(InputStreamReader(connection.inputStream, "UTF-8"))
                    body = inputStreamReader.readText()
                }
                401 -> {
                    rCode = 102//需要授权
                }
                else -> {

                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        } finally {
            inputStreamReader.closeQuietly()
            connection?.safeDisconnect()
        }
        AppLogger.log(TAG, "Response:$body")
        // The callback runs after the connection is released and before parsing, on the calling
        // worker thread.
        function?.invoke(rCode)
        return DriveFile.parseText(body)
    }

    @WorkerThread
    fun getFile(token: String, id: String, function: ((Int) -> Unit)?): DriveFile? {
        var rCode = -1
        var body: String = ""
        var inputStreamReader: BufferedReader? = null
        var connection: HttpURLConnection? = null
        try {
            val str = "id,appProperties,md5Checksum,name,size,mimeType".urlEncode()
            val urlStr = "$base/drive/v3/files/$id?fields=$str"
            AppLogger.log(TAG, "Url:$urlStr")

            connection = openRequest(urlStr, token, "GET")
            when (connection.responseCode) {
                200 -> {
                    rCode = 0
                    inputStreamReader = BufferedReader(InputStreamReader(connection.inputStream, "UTF-8"))
                    body = inputStreamReader.readText()
                }
                401 -> {
                    rCode = 102
                }
                404 -> {
                    rCode = 101
                }
                else -> {

                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        } finally {
            inputStreamReader.closeQuietly()
            connection?.safeDisconnect()
        }
        AppLogger.log(TAG, "Response:$body")
        function?.invoke(rCode)
        return DriveFile.parseText(body)
    }

    @WorkerThread
    fun getStorageQuota(token: String, function: ((Int) -> Unit)? = null): TransferProgress? {
        var rCode = -1
        var body = ""
        var response: TransferProgress? = null
        var connection: HttpURLConnection? = null
        var inputStreamReader: BufferedReader? = null
        try {
            val urlStr = "$base/drive/v3/about?fields=storageQuota"
            AppLogger.log(TAG, "Url:$urlStr")

            connection = openRequest(urlStr, token, "GET")
            when (connection.responseCode) {
                200 -> {
                    rCode = 0
                    inputStreamReader = BufferedReader(InputStreamReader(connection.inputStream, "UTF-8"))
                    body = inputStreamReader.readText()
                }
                401 -> {
                    rCode = 102
                }
                else -> {

                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        } finally {
            inputStreamReader.closeQuietly()
            connection?.safeDisconnect()
        }
        AppLogger.log(TAG, "Response:$body Code:$rCode")
        function?.invoke(rCode)
        // Parsing is attempted even after a failed request. An empty body or a missing limit or
        // usage throws inside runCatching and leaves the result null; e.g.
        // {"storageQuota":{"limit":100,"usage":40}} gives total 100 and transferred 40.
        runCatching {
            val quotaJson = JSONObject(body).getJSONObject("storageQuota")
            response = TransferProgress().apply {
                total = quotaJson.getLong("limit")
                transferred = quotaJson.getLong("usage")
            }
        }
        return response
    }

    @WorkerThread
    fun startResumableUpload(token: String, id: String, fileSize: Long, mimeType: String): String? {
        var uploadId: String? = null
        var connection: HttpURLConnection? = null
        try {
            val urlStr = "$base/upload/drive/v3/files/$id?uploadType=resumable"
            AppLogger.log(TAG, "Url:$urlStr")

            connection = openUpload(urlStr, token, "PATCH")
            // These headers replace openUpload's octet-stream type. The X-Upload pair declares the
            // type and byte count of the media that later requests will send.
            connection.setRequestProperty("content-length", "0")
            connection.setRequestProperty("content-type", "application/json; charset=UTF-8")
            connection.setRequestProperty("X-Upload-Content-Type", mimeType)
            connection.setRequestProperty("X-Upload-Content-Length", fileSize.toString())
            when (connection.responseCode) {
                200 -> {
                    // The session id is the upload_id query parameter of the Location header, e.g.
                    // "...&upload_id=abc" yields "abc". A Location without that parameter yields
                    // an empty string rather than null.
                    uploadId = Uri.parse(connection.getHeaderField("Location")).getQueryParameter("upload_id") ?: ""
                }
                else -> {

                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        } finally {
            connection?.safeDisconnect()
        }
        AppLogger.log(TAG, "UploadId:$uploadId")
        return uploadId
    }

    @WorkerThread
    fun queryUploadStatus(token: String, uploadId: String, fileSize: Long): UploadState {
        val response = UploadState()
        var connection: HttpURLConnection? = null
        try {
            val urlStr = "$base/upload/drive/v3/files?uploadType=resumable&upload_id=$uploadId"
            AppLogger.log(TAG, "Url:$urlStr")

            connection = openUpload(urlStr, token, "PATCH")
            connection.setRequestProperty("content-length", "0")
            connection.setRequestProperty("Content-Range", "bytes */$fileSize")
            response.code = connection.responseCode
            when (response.code) {
                // Only 308 carries a Range. For other codes, range keeps whatever UploadState
                // starts with.
                308 -> {
                    //Range格式如：0-1023
                    response.range = connection.getHeaderField("Range") ?: ""
                }
                else -> {

                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        } finally {
            connection?.safeDisconnect()
        }
        AppLogger.log(TAG, response.toString())
        return response
    }

    @WorkerThread
    fun downloadRange(token: String, id: String, savePath: String, startIndex: Long, rangeSize: Long, onDownloadProgress: ((downloadBytes: Long, maxBytes: Long) -> Unit)?, checkCancelled: (() -> Boolean)?, onConnect: ((conn: HttpURLConnection) -> Unit)?): Int {
        var responseCode = -1
        var connection: HttpURLConnection? = null
        var outputStream: BufferedOutputStream? = null
        var inputStream: BufferedInputStream? = null

        // For startIndex 1000 and rangeSize 500, maxBytes is 1500, endIndex is 1499 and the header
        // becomes "bytes=1000-1499".
        val maxBytes = startIndex + rangeSize
        val endIndex = maxBytes - 1
        val urlStr = "$base/drive/v3/files/${id}?alt=media"
        AppLogger.log(TAG, "MultipleDownload Url:$urlStr")

        try {
            val headerRange = "${startIndex}-$endIndex"
            val saveFile = File(savePath)

            connection = openDownload(urlStr, token)
            // onConnect receives the connection before the Range header is set and before anything
            // is sent.
            onConnect?.invoke(connection)
            connection.setRequestProperty("Range", "bytes=$headerRange")// 设置范围，格式为Range：bytes x-y，
            // Both 200 and 206 are accepted. On any other status nothing is written to the file.
            if (connection.responseCode != 200 && connection.responseCode != 206) {
                responseCode = when (connection.responseCode) {
                    401 -> 102
                    404 -> 101
                    else -> -1
                }
                AppLogger.log(TAG, "Response:$responseCode")
                return responseCode
            }
            // Append mode puts the new bytes after those already on disk, so the file must hold
            // exactly startIndex bytes. resumeDownload meets this by passing the file's current
            // length.
            outputStream = BufferedOutputStream(FileOutputStream(saveFile, true))
            inputStream = BufferedInputStream(connection.inputStream)
            var seekIndex = startIndex
            if (startIndex > 0) {//告知起始位置信息
                // Reporting the starting offset first lets a progress display begin at the resumed
                // position rather than zero.
                onDownloadProgress?.invoke(startIndex, maxBytes)
            }
            val buff = ByteArray(256 * 1024)
            var readed = 0
            //前端控制中断
            var isInterrupted = false
            while (true) {
                // Cancellation is checked before every read, so no bytes are written once
                // checkCancelled returns true.
                if (checkCancelled?.invoke() == true) {
                    isInterrupted = true
                    break
                }
                // A result of zero or less from readBest ends the loop and is treated as end of
                // data.
                readed = inputStream.readBest(buff, 0, 256 * 1024)
                if (readed <= 0) {
                    break
                }
                outputStream.write(buff, 0, readed)
                seekIndex += readed
                onDownloadProgress?.invoke(seekIndex, maxBytes)
            }
            outputStream.flush()
            responseCode = when (connection.responseCode) {
                200, 206 -> 0
                401 -> {
                    102
                }
                404 -> {
                    101
                }
                else -> -1
            }
            // A cancelled transfer returns 1 whatever status the server sent.
            if (isInterrupted) {
                responseCode = 1
            }

        } catch (e: Throwable) {
            e.printStackTrace()
            responseCode = -1
        } finally {
            outputStream?.closeQuietly()
            inputStream?.closeQuietly()
            connection?.safeDisconnect()
        }
        AppLogger.log(TAG, "Response:$responseCode")
        return responseCode
    }

    @WorkerThread
    fun uploadRange(token: String, uploadId: String, filePath: String, mimeType: String, startIndex: Long, resume: (rangeStr: String) -> Unit, onUploadProgress: ((Long) -> Unit)?, checkCancelled: (() -> Boolean)?, onConnect: ((conn: HttpURLConnection) -> Unit)?): Int {
        var responseCode = -1
        var connection: HttpURLConnection? = null
        var inputStream: BufferedInputStream? = null
        var outputStream: BufferedOutputStream? = null
        try {
            val urlStr = "$base/upload/drive/v3/files?uploadType=resumable&upload_id=$uploadId"
            AppLogger.log(TAG, "MultipleUpload Url:$urlStr")

            val uploadFile = File(filePath)
            val fileSize = uploadFile.length()
            //Content-Range包含文件原始大小
            val range = "bytes $startIndex-${fileSize - 1}/$fileSize"
            val dataSize = fileSize - startIndex

            connection = openUpload(urlStr, token, "PUT")
            onConnect?.invoke(connection)
            connection.setRequestProperty("content-length", dataSize.toString())
            connection.setRequestProperty("Content-Range", range)
            connection.setRequestProperty("content-type", mimeType)
            outputStream = BufferedOutputStream(connection.outputStream)
            inputStream = BufferedInputStream(FileInputStream(uploadFile))
            if (startIndex > 0) {//移动到当前头
                // Moves the file stream to startIndex so the bytes sent line up with the offset
                // declared in Content-Range.
                inputStream.skipBest(startIndex)
            }
            var seekIndex = startIndex
            if (startIndex > 0) {//告知起始位置信息
                onUploadProgress?.invoke(startIndex)
            }

            val buff = ByteArray(256 * 1024)
            var readed = 0
            var isInterrupted = false
            while (true) {
                if (checkCancelled?.invoke() == true) {
                    isInterrupted = true
                    break
                }
                // Each read is capped at the bytes still owed. With 3976 remaining and a
                // 262144-byte buffer, the read asks for 3976.
                readed = if (fileSize - seekIndex >= buff.size) {
                    buff.size
                } else {
                    (fileSize - seekIndex).toInt()
                }
                readed = inputStream.read(buff, 0, readed)
                if (readed == -1) {//到达了流的末尾
                    break
                }
                outputStream.write(buff, 0, readed)
                seekIndex += readed
                onUploadProgress?.invoke(seekIndex)
                // Stopping at the length measured at the start keeps the body equal to the
                // declared content-length even if the file grows meanwhile.
                if (seekIndex >= fileSize) {//已经上传完所有数据
                    break
                }
            }
            //清空剩余内容
            outputStream.flush()

            responseCode = when (connection.responseCode) {
                200, 201 -> {//上传结束，文件完整
                    0
                }
                308 -> {
                    //Range格式如：0-1023
                    val responseRange = connection.getHeaderField("Range") ?: ""
                    // On 308 the caller is told which bytes the server holds, and 103 signals that
                    // the upload is incomplete.
                    resume.invoke(responseRange)
                    103
                }
                401 -> {
                    102
                }
                else -> -1
            }

            if (isInterrupted) {
                responseCode = 1//中断错误码
            }

        } catch (e: Throwable) {
            e.printStackTrace()
        } finally {
            outputStream?.closeQuietly()
            inputStream?.closeQuietly()
            connection?.safeDisconnect()
        }
        return responseCode
    }

    @WorkerThread
    fun openInputStream(token: String, id: String): InputStream? {
        val urlStr = "$base/drive/v3/files/${id}?alt=media"
        AppLogger.log(TAG, "inputDownload Url:$urlStr")

        return try {
            openDownload(urlStr, token).inputStream
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }
    }

    @WorkerThread
    fun resumeDownload(token: String, id: String, savePath: String, fileSize: Long, onDownloadProgress: ((downloadBytes: Long, maxBytes: Long) -> Unit)?, checkCancelled: (() -> Boolean)?, onConnect: ((conn: HttpURLConnection) -> Unit)?): Int {
        var responseCode = -1
        val downloadFile = File(savePath)
        AppLogger.log(TAG, "ResumableDownload")

        //文件已经下载的大小
        val loadedFileSize = downloadFile.length()
        // For fileSize 10000 and 4000 bytes on disk, it requests range 4000 with size 6000. A
        // missing file, an unknown size of 0 or a file already at full length takes the else
        // branch.
        return if (downloadFile.exists() && fileSize > 0 && loadedFileSize < fileSize) {//支持断点续传
            responseCode = downloadRange(token, id, savePath, loadedFileSize, fileSize - loadedFileSize, onDownloadProgress, checkCancelled, onConnect)
            responseCode
        } else {//不支持断点，也不需要区分中断，总之都是重新下载
            // downloadFile opens savePath without append, so any existing content is replaced.
            responseCode = downloadFile(token, id, savePath, onDownloadProgress, checkCancelled, onConnect)
            responseCode
        }
    }

    @WorkerThread
    fun resumeUpload(token: String, uploadId: String, filePath: String, mimeType: String, onUploadProgress: ((Long) -> Unit)?, checkCancelled: (() -> Boolean)?, onConnect: ((conn: HttpURLConnection) -> Unit)?): Int {
        var responseCode = -1

        try {
            //查询文件是否已经上传完整
            val queryState = queryUploadStatus(token, uploadId, File(filePath).length())
            responseCode = when (queryState.code) {
                200, 201 -> 0//上传完成
                308 -> {//该uploadid可续传
                    when {
                        queryState.range.isEmpty() -> {//空的Range，表示未上传任何数据
                            uploadFile(token, uploadId, filePath, mimeType, onUploadProgress, checkCancelled, onConnect)
                        }
                        else -> {//正常情况下，该Range为0-index格式
                            // With a Range of "bytes=0-1023", the part after the dash is 1023, so
                            // sending starts at byte 1024.
                            val values = queryState.range.split("-")
                            //增加1字节得到有效开始位置
                            val startPosition = 1 + values[1].toLong()//抛弃endIndex
                            // The 308 Range from this attempt is dropped. A 103 result reaches the
                            // caller, and a further resumeUpload call queries the new offset.
                            uploadRange(token, uploadId, filePath, mimeType, startPosition, { range -> }, onUploadProgress, checkCancelled, onConnect)
                        }
                    }
                }
                401 -> {//需要授权
                    102
                }
                else -> -1
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return responseCode
    }

    @WorkerThread
    fun listFiles(token: String, q: String, includeAppData: Boolean = true, function: ((Int) -> Unit)? = null, onNextPage: ((result: MutableList<DriveFile>, nextPageToken: String) -> Unit)? = null, pageToken: String = "", pageSize: Int = 1000): MutableList<DriveFile> {
        var rCode = -1
        var body = ""
        var inputStreamReader: BufferedReader? = null
        val list = mutableListOf<DriveFile>()
        var connection: HttpURLConnection? = null
        try {
            val qEncoded = q.urlEncode()
            val fields = "nextPageToken," + "files(id,appProperties,md5Checksum,name,size,mimeType)".urlEncode()

            var url = if (includeAppData) {
                "$base/drive/v3/files?spaces=appDataFolder&"
            } else {
                "$base/drive/v3/files?"
            }
            // Results are sorted by creation time, so successive pages continue one ordering.
            url += "q=$qEncoded&fields=$fields&orderBy=createdTime&pageSize=$pageSize"

            if (pageToken.isNotEmpty()) {//翻页任务
                // The token is appended unencoded, exactly as the previous page returned it.
                url += "&pageToken=$pageToken"
            }
            AppLogger.log(TAG, "SearchFiles Url:$url")

            connection = openRequest(url, token, "GET")
            when (connection.responseCode) {
                200 -> {
                    rCode = 0
                    inputStreamReader = BufferedReader(InputStreamReader(connection.inputStream, "UTF-8"))
                    body = inputStreamReader.readText()
                }
                401 -> {
                    rCode = 102
                }
                else -> {

                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        } finally {
            inputStreamReader.closeQuietly()
            connection?.disconnect()
        }
        AppLogger.log(TAG, "Response:$body")

        list.apply {
            // Whatever the body holds is parsed, including an empty body after a failed request.
            addAll(DriveFile.parseList(body))
        }
        //检测是否是有下一页
        runCatching {
            // A missing nextPageToken gives an empty token, so the last page keeps its earlier
            // code.
            val nextToken = JSONObject(body).optString("nextPageToken")
            if (nextToken.isNotEmpty()) {
                AppLogger.log(TAG, "Has Next Page")
                // onNextPage runs synchronously before function. A recursive pager therefore
                // fetches every later page before this page's callback fires with 107.
                rCode = 107
                onNextPage?.invoke(list, nextToken)
            }
        }

        function?.invoke(rCode)
        return list
    }

    //有序递归获取
    @WorkerThread
    fun listAllFiles(token: String, q: String, includeAppData: Boolean, function: ((Int) -> Unit)?): MutableList<DriveFile> {
        // Collects every page into the list returned by the first listFiles call, in page order.
        // The 107 codes of intermediate pages are filtered out, so function fires once with the
        // last page's code or the first failure's code.
        return listFiles(token, q, includeAppData, { rCode ->
            //需要分页，则不回调多余的结果
            if (rCode != 107) {
                function?.invoke(rCode)
            }
        }, { result, tempToken ->
            //继续加载下一页数据
            appendFilesPage(token, q, includeAppData, tempToken, result) {
                if (it != 107) {
                    function?.invoke(it)
                }
            }
        })
    }

    //有序递归获取，翻页新结果追加到已存在的结果之后
    @WorkerThread
    fun appendFilesPage(token: String, q: String, includeAppData: Boolean, pageToken: String, result: MutableList<DriveFile>, function: ((Int) -> Unit)?) {
        // Fetches the page for pageToken and appends it to result. If more pages follow, the
        // nested callback appends this page first and recurses for the next, so pages arrive in
        // order.
        result.addAll(listFiles(token, q, includeAppData, function, { list, nextTempToken ->
            result.addAll(list)
            // The list given to onNextPage is the same one listFiles then returns. Clearing it
            // makes the outer addAll add nothing, so this page's items are not added twice.
            list.clear()
            appendFilesPage(token, q, includeAppData, nextTempToken, result, function)
        }, pageToken))
    }

    /**
     * 下载文件单个会话，单个网络链接
     */
    @WorkerThread
    fun downloadFile(token: String, id: String, savePath: String, onDownloadProgress: ((downloadBytes: Long, maxBytes: Long) -> Unit)?, checkCancelled: (() -> Boolean)?, onConnect: ((conn: HttpURLConnection) -> Unit)?): Int {
        // Downloads the whole file in one GET, replacing any existing content, and reports
        // progress as (bytes written, declared length). It returns 0 only on 200, 1 if cancelled,
        // 102, 101 or -1.
        var rCode = -1
        var connection: HttpURLConnection? = null
        var outputStream: BufferedOutputStream? = null
        var inputStream: BufferedInputStream? = null
        val urlStr = "$base/drive/v3/files/${id}?alt=media"
        AppLogger.log(TAG, "SingleDownload Url:$urlStr")

        try {
            val saveFile = File(savePath)
            //创建父目录
            saveFile.mkdirsParent()

            connection = openDownload(urlStr, token)
            onConnect?.invoke(connection)

            // The declared length is read before the status, which sends the request. It is passed
            // unchanged to every progress call.
            val maxBytes = connection.readContentLength()
            // A 206 is not accepted here, unlike in downloadRange.
            if (connection.responseCode != 200) {
                rCode = when (connection.responseCode) {
                    401 -> 102
                    404 -> 101
                    else -> -1
                }
                AppLogger.log(TAG, "Response:$rCode")
                return rCode
            }
            // Without append, the file is truncated, so a cancelled or failed run leaves only the
            // bytes written so far.
            outputStream = BufferedOutputStream(FileOutputStream(saveFile))
            inputStream = BufferedInputStream(connection.inputStream)

            val buff = ByteArray(256 * 1024)
            var readed: Int
            var complete = 0L
            var isInterrupted = false
            while (true) {
                if (checkCancelled?.invoke() == true) {
                    isInterrupted = true
                    break
                }
                readed = inputStream.readBest(buff, 0, 256 * 1024)
                if (readed <= 0) {//到达了流的末尾，或者没有可读数据
                    break
                }
                outputStream.write(buff, 0, readed)
                complete += readed
                onDownloadProgress?.invoke(complete, maxBytes)
            }
            outputStream.flush()

            rCode = when (connection.responseCode) {
                200 -> 0
                401 -> {
                    102
                }
                404 -> {
                    101
                }
                else -> -1
            }
            // A cancelled transfer returns 1 whatever status the server sent.
            if (isInterrupted) {
                rCode = 1
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        } finally {
            outputStream?.closeQuietly()
            inputStream?.closeQuietly()
            connection?.safeDisconnect()
        }
        AppLogger.log(TAG, "Response:$rCode")

        return rCode
    }

    /**
     * 上传文件单个会话，单个网络链接
     */
    @WorkerThread
    fun uploadFile(token: String, uploadId: String, filePath: String, mimeType: String, onUploadProgress: ((Long) -> Unit)?, checkCancelled: (() -> Boolean)?, onConnect: ((conn: HttpURLConnection) -> Unit)?): Int {
        // Sends the whole file from byte 0 to an open upload session in one request. Progress is
        // the running byte count. It returns 0 only on 200, 1 if cancelled, 102 on 401 and -1
        // otherwise.
        var rCode = -1
        var connection: HttpURLConnection? = null
        var outputStream: BufferedOutputStream? = null
        var inputStream: BufferedInputStream? = null
        val urlStr = "$base/upload/drive/v3/files?uploadType=resumable&upload_id=$uploadId"
        AppLogger.log(TAG, "SingleUpload Url:$urlStr")

        try {
            val uploadFile = File(filePath)
            val fileSize = uploadFile.length()

            // Through openUpload this goes out as PATCH, or as POST with the method-override
            // header where PATCH is refused.
            connection = openUpload(urlStr, token, "PATCH")
            onConnect?.invoke(connection)
            connection.setRequestProperty("content-length", fileSize.toString())
            connection.setRequestProperty("content-type", mimeType)
            outputStream = BufferedOutputStream(connection.outputStream)
            inputStream = BufferedInputStream(FileInputStream(uploadFile))

            val buff = ByteArray(256 * 1024)
            var readed: Int
            var seekIndex = 0L
            var isInterrupted = false
            while (true) {
                if (checkCancelled?.invoke() == true) {
                    isInterrupted = true
                    break
                }
                // Reads run until end of stream, so the body is whatever the file holds while it
                // is being read.
                readed = inputStream.read(buff, 0, buff.size)
                if (readed == -1) {//到达了流的末尾
                    break
                }
                outputStream.write(buff, 0, readed)
                seekIndex += readed
                onUploadProgress?.invoke(seekIndex)
            }
            outputStream.flush()
            // A 201 falls into the -1 branch here, unlike uploadRange and resumeUpload, which
            // count it as complete.
            rCode = when (connection.responseCode) {
                200 -> {//上传结束，文件完整
                    0
                }
                401 -> {
                    102
                }
                else -> -1//出错了
            }
            if (isInterrupted) {
                rCode = 1
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        } finally {
            outputStream?.closeQuietly()
            inputStream?.closeQuietly()
            connection?.safeDisconnect()
        }
        AppLogger.log(TAG, "Response:$rCode")

        return rCode
    }

    @WorkerThread
    fun updateFile(token: String, id: String, name: String, properties: HashMap<String, String>, function: ((Int) -> Unit)?): DriveFile? {
        var rCode = -1
        var body: String = ""
        var connection: HttpURLConnection? = null
        var inputStreamReader: BufferedReader? = null

        try {
            val str = "id,appProperties,md5Checksum,name,size,mimeType".urlEncode()
            val urlStr = "$base/drive/v3/files/$id?fields=$str"
            AppLogger.log(TAG, "Update Url:$urlStr")

            val p = JSONObject()
            properties.forEach { item ->
                p.put(item.key, item.value)
            }
            val json = JSONObject().apply {
                put("name", name)
                // name is always sent, and appProperties only for a non-empty map, so an empty map
                // leaves the stored properties out of the request.
                if (!properties.isEmpty()) {
                    put("appProperties", p)
                }
            }

            connection = openRequest(urlStr, token, "PATCH")
            // Writing the body before reading responseCode is required; reading the status first
            // would send the PATCH without its JSON.
            val outputStream = connection.outputStream
            outputStream.write(json.toString().toByteArray(Charsets.UTF_8))

            when (connection.responseCode) {
                200 -> {
                    rCode = 0
                    inputStreamReader = BufferedReader(InputStreamReader(connection.inputStream, "UTF-8"))
                    body = inputStreamReader.readText()
                }
                401 -> {
                    rCode = 102
                }
                404 -> {
                    rCode = 101
                }
                else -> {

                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        } finally {
            inputStreamReader.closeQuietly()
            connection?.safeDisconnect()
        }
        AppLogger.log(TAG, "Response:$body")
        function?.invoke(rCode)
        return DriveFile.parseText(body)
    }

}
