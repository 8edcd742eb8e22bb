/*
 * Every field has a default, so a new instance is complete before anything fills it.
 */
package io.openim.android.ouicore.entity

/** 通话记录消息（customType=901）的 data；duration 单位秒。 */
class CallRecordPayload {
    var roomID: String = ""
    var duration: Long = 0
    var type: String = "audio"
    var state: String = ""
    var msg: String = ""
}
