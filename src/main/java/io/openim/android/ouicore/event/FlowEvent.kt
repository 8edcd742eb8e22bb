/*
 * Process-wide event bus without replay: only collectors that are active when an event is posted
 * receive it.
 */
package io.openim.android.ouicore.event

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/** App 内 IM 事件 */
sealed class ImAppEvent {
    /** 有消息写入（发送成功或本地落库），会话需刷新 */
    object InsertMsg : ImAppEvent()
}

/** 基于 Flow 的事件总线 */
object FlowEvent {
    private val imApp = MutableSharedFlow<ImAppEvent>(extraBufferCapacity = 64)
    val imAppEvents: SharedFlow<ImAppEvent> = imApp

    fun postImApp(event: ImAppEvent) {
        // tryEmit never suspends; if all 64 buffer slots are full, the event is dropped.
        imApp.tryEmit(event)
    }
}
