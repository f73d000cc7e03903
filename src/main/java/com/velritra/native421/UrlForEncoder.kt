/*
 * Percent-encodes a string as UTF-8, then rewrites the plus signs URLEncoder uses for spaces as
 * %20.
 */
package com.velritra.native421

import java.net.URLEncoder

internal object UrlForEncoder : (String) -> CharSequence {
    override fun invoke(value: String): CharSequence = 
                        URLEncoder.encode(value, Charsets.UTF_8.name())
                            .replace("+", "%20")
    
}
