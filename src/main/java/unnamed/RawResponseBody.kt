package unnamed

/**
 * The content type stays a raw string and is parsed on each contentType call; null gives no media
 * type.
 */
class RawResponseBody(
    private val contentType: String?,
    private val contentLength: Long,
    private val bodySource: BufferedSource2
) : ResponseBody() {

    override fun contentLength() = contentLength

    override fun contentType() = if (contentType != null) MediaType.parse(contentType) else null

    override fun source() = bodySource
}
