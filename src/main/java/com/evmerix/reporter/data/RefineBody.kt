/*
 * Wraps one message string in a kotlinx-serializable object whose only key is message.
 */
package com.evmerix.reporter.data

import kotlinx.serialization.Serializable

@Serializable
data class RefineBody(val message: String)
