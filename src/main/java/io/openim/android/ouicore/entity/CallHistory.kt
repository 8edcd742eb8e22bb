package io.openim.android.ouicore.entity

/** 一次通话的结果；duration 单位毫秒，failedState 为未接通原因（1 取消、2/3 拒绝、4 超时）。 */
class CallHistory(
    var duration: Long = 0,
    var type: String = "audio",
    var isSuccess: Boolean = false,
    var failedState: Int = 0,
)
