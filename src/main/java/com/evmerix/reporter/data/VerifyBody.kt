/*
 * Serializable body carrying one section_id, serialized under that exact snake_case key name.
 */
package com.evmerix.reporter.data

import kotlinx.serialization.Serializable

@Serializable
data class VerifyBody(val section_id: String)
