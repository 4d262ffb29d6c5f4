/*
 * Serializable record of a build id, a size and a URL.
 */
package com.evmerix.reporter.data

import kotlinx.serialization.Serializable

@Serializable
data class VersionResponse(val build_id: Long, val size: Long, val url: String)
