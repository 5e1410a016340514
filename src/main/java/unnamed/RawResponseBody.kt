package unnamed

import okhttp3.MediaType.Companion.toMediaTypeOrNull

/**
 * The content type stays a raw string and is parsed on each contentType call; null gives no media
 * type.
 */
class RawResponseBody(
    private val contentType: String?,
    private val contentLength: Long,
    private val bodySource: BufferedSource
) : ResponseBody() {

    override fun getContentLength() = contentLength

    override fun getContentType() = contentType?.toMediaTypeOrNull()

    override fun getSource() = bodySource
}
