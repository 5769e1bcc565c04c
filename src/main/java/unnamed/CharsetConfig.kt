package unnamed

import java.nio.charset.Charset

object CharsetConfig {
    @JvmField
    val utf8: Charset = Charsets.UTF_8
}
