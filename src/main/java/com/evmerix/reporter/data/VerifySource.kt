/*
 * Serializable source citation; url, title and quote are each optional and default to null.
 */
package com.evmerix.reporter.data

import kotlinx.serialization.Serializable

@Serializable
data class VerifySource(
    val url: String? = null,
    val title: String? = null,
    val quote: String? = null,
)
