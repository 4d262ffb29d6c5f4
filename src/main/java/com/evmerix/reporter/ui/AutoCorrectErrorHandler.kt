/*
 * Serves as the flow's catch handler: for an upstream exception it shows the message, or the
 * exception's simple class name when the message is null, clears refining, and sets the shared
 * flag so no fallback fetch follows.
 */
package com.evmerix.reporter.ui

import androidx.compose.runtime.MutableState
import com.evmerix.reporter.data.StreamEvent
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

/**
 * Flow 의 catch 핸들러 — 예외 메시지를 에러로 노출하고 수정 진행 상태를 해제.
 */
internal class AutoCorrectErrorHandler(
    private val sawDoneOrError: Ref.BooleanRef,
    private val errMsg: MutableState<String?>,
    private val refining: MutableState<Boolean>,
) : suspend (FlowCollector<StreamEvent>, Throwable) -> Unit {
    override suspend fun invoke(collector: FlowCollector<StreamEvent>, e: Throwable) {
        errMsg.value = e.message ?: e::class.java.simpleName
        refining.value = false
        sawDoneOrError.element = true
    }
}
