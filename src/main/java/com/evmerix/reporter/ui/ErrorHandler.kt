/*
 * Records a stream failure into shared UI state: sets the error text, clears refining, and marks
 * the stream as ended.
 */
package com.evmerix.reporter.ui

import androidx.compose.runtime.MutableState
import com.evmerix.reporter.data.StreamEvent
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

internal class ErrorHandler(
    private val sawDoneOrError: Ref.BooleanRef,
    private val errMsg: MutableState<String?>,
    private val refining: MutableState<Boolean>,
) {

    suspend operator fun invoke(collector: FlowCollector<StreamEvent>, e: Throwable) {
        errMsg.value = e.message ?: e::class.java.simpleName
        refining.value = false
        // Marking it ended stops RefineJob's server status check.
        sawDoneOrError.element = true
    }
}
