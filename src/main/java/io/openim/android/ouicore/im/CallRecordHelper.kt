/*
 * Builds, parses and sends one-to-one call record messages as IM custom messages with customType
 * 901. When a call ends, reportCallRecord turns the signaling invitation and CallHistory into a
 * CallRecordPayload through fromCallHistory, resolveState and buildMsg. It wraps that payload in a
 * {customType, data} JSON envelope and sends it, falling back to a local insert if the send fails.
 * On the reading side, parse accepts both the 901 envelope and the older LOCAL_CALL_HISTORY shape
 * and turns both into the same payload, which displayText and isConnected then render.
 * REPORTED_KEYS is the only shared state: a synchronized set that lets each call be reported at
 * most once until clearReportedKeys runs.
 */
package io.openim.android.ouicore.im

import android.text.TextUtils
import io.openim.android.ouicore.R
import io.openim.android.ouicore.base.BaseApp
import io.openim.android.ouicore.entity.CallHistory
import io.openim.android.ouicore.entity.CallRecordPayload
import io.openim.android.ouicore.event.FlowEvent
import io.openim.android.ouicore.event.ImAppEvent
import io.openim.android.ouicore.logs.CallSessionLog
import io.openim.android.ouicore.net.bage.GsonHel
import io.openim.android.ouicore.utils.Constants
import io.openim.android.ouicore.utils.TimeUtil
import io.openim.android.ouicore.utils.XLog
import io.openim.android.sdk.OpenIMClient
import io.openim.android.sdk.models.Message
import io.openim.android.sdk.models.OfflinePushInfo
import io.openim.android.sdk.models.SignalingInfo
import java.util.Collections
import java.util.HashMap
import java.util.HashSet
import kotlin.math.max
import org.json.JSONObject

/**
 * 单聊通话记录（customType=901）的构建、解析与上报
 */
object CallRecordHelper {

    /** 已上报的 roomID，防止重复调 901 */
    private val REPORTED_KEYS = Collections.synchronizedSet(HashSet<String>())

    /** 清空去重集 */
    fun clearReportedKeys() {
        // Dropping the keys lets a call whose record roomID was already seen be reported again.
        REPORTED_KEYS.clear()
    }

    /** 协议 state 字符串 */
    const val STATE_HANGUP = "hangup"
    const val STATE_CANCEL = "cancel"
    const val STATE_REJECT = "reject"
    const val STATE_TIMEOUT = "timeout"
    const val STATE_NO_ANSWER = "no_answer"

    /**
     * 由 SignalingInfo 计算 roomID："1:smaller:larger"
     */
    fun buildSignalingRoomId(info: SignalingInfo?): String {
        // Returns an empty string whenever the invitation, the inviter or the first invitee is
        // missing.
        val invitation = info?.invitation ?: return ""
        val inviter = invitation.inviterUserID ?: return ""
        val invitee = invitation.inviteeUserIDList?.firstOrNull() ?: return ""
        // The pair is ordered by string comparison so both sides get the same ID: inviter "b" with
        // invitee "a" and inviter "a" with invitee "b" both give "1:a:b".
        val smaller = if (inviter < invitee) inviter else invitee
        val larger = if (inviter < invitee) invitee else inviter
        return "1:$smaller:$larger"
    }

    /** 通话记录用的 rtc_room_{秒级时间戳}；信令中已是该格式时直接使用 */
    fun buildRecordRoomId(info: SignalingInfo?): String {
        val invitation = info?.invitation ?: return ""
        // A roomID already in rtc_room_ form is reused unchanged, so the record carries the same
        // ID the call used.
        if (!TextUtils.isEmpty(invitation.roomID) && invitation.roomID.startsWith("rtc_room_")) {
            return invitation.roomID
        }
        val ts = invitation.initiateTime
        // An initiateTime above 1,000,000,000,000 is treated as milliseconds and cut to seconds:
        // 1,500,000,000,000 becomes rtc_room_1500000000, while 1,500,000,000 is used as is.
        val seconds = if (ts > 1_000_000_000_000L) ts / 1000L else ts
        return "rtc_room_$seconds"
    }

    /** 去重 key：与记录 roomID 一致，同一场通话只上报一次 901 */
    fun buildReportKey(info: SignalingInfo?): String = buildRecordRoomId(info)

    /**
     * A successful call is always hangup, whatever failedState holds. Otherwise 1 maps to cancel,
     * 2 and 3 both map to reject, 4 maps to timeout, and every other value, including 0, maps to
     * no_answer.
     */
    fun resolveState(success: Boolean, failedState: Int): String {
        if (success) return STATE_HANGUP
        return when (failedState) {
            1 -> STATE_CANCEL
            2, 3 -> STATE_REJECT
            4 -> STATE_TIMEOUT
            else -> STATE_NO_ANSWER
        }
    }

    /**
     * Only hangup carries the duration, formatted through formatDuration. A null or unknown state
     * falls through to the no-response text.
     */
    fun buildMsg(state: String?, durationSeconds: Long): String {
        return when (state) {
            STATE_HANGUP ->
                BaseApp.inst().getString(
                    R.string.call_record_duration_fmt,
                    formatDuration(durationSeconds)
                )
            STATE_CANCEL ->
                BaseApp.inst().getString(R.string.cancelled)
            STATE_REJECT ->
                BaseApp.inst().getString(R.string.ot_refuses)
            STATE_TIMEOUT ->
                BaseApp.inst().getString(R.string.call_record_timeout)
            else ->
                BaseApp.inst().getString(R.string.call_record_no_response)
        }
    }

    /** 秒数转 mm:ss，展示用 */
    fun formatDuration(durationSeconds: Long): String =
        TimeUtil.secondsToMmSs(max(0L, durationSeconds))

    /** IM 单聊气泡文案；未接通时返回状态文案 */
    fun displayText(payload: CallRecordPayload?, isFromSelf: Boolean): String {
        if (payload == null) return ""
        // A reject record is worded by who sent it and ignores any stored msg. All other states
        // prefer the stored msg and rebuild it from state and duration only when it is empty.
        if (STATE_REJECT == payload.state) {
            return if (isFromSelf) {
                BaseApp.inst().getString(R.string.ot_refuses)
            } else {
                BaseApp.inst().getString(R.string.declined)
            }
        }
        return if (!TextUtils.isEmpty(payload.msg)) payload.msg else buildMsg(payload.state, payload.duration)
    }

    /**
     * Only hangup counts as connected; cancel, reject, timeout, no_answer and a null payload all
     * give false.
     */
    fun isConnected(payload: CallRecordPayload?): Boolean = payload != null && STATE_HANGUP == payload.state

    fun fromCallHistory(info: SignalingInfo?, history: CallHistory): CallRecordPayload {
        val payload = CallRecordPayload()
        payload.roomID = buildRecordRoomId(info)
        // The CallHistory duration is read as milliseconds, truncated to whole seconds and clamped
        // at 0: 65,900 becomes 65.
        payload.duration = max(0L, history.duration / 1000L)
        payload.type = history.type
        payload.state = resolveState(history.isSuccess, history.failedState)
        payload.msg = buildMsg(payload.state, payload.duration)
        return payload
    }

    fun parse(customElemData: String?): CallRecordPayload? {
        // Empty input, JSON that fails to parse, and any customType other than 901 or
        // LOCAL_CALL_HISTORY all yield null. A missing customType reads as Int.MIN_VALUE, so it
        // also lands in the null branch.
        if (TextUtils.isEmpty(customElemData)) return null
        return try {
            val root = JSONObject(customElemData!!)
            val customType = root.optInt("customType", Int.MIN_VALUE)
            when (customType) {
                901 -> parse901(root)
                Constants.MsgType.LOCAL_CALL_HISTORY -> parseLegacy(root)
                else -> null
            }
        } catch (e: Exception) {
            XLog.e(e.message)
            null
        }
    }

    private fun parse901(root: JSONObject): CallRecordPayload {
        // A 901 body without a data object is read from the root itself, so both flat and nested
        // forms parse.
        val data = root.optJSONObject("data") ?: root
        val payload = CallRecordPayload()
        payload.duration = parseDurationSeconds(data)
        payload.state = parseStateString(data)
        payload.type = data.optString("type", "audio")
        payload.msg = data.optString("msg", "")
        payload.roomID = data.optString("roomID", "")
        if (TextUtils.isEmpty(payload.msg)) {
            payload.msg = buildMsg(payload.state, payload.duration)
        }
        return payload
    }

    private fun parseDurationSeconds(data: JSONObject): Long {
        val raw = data.optLong("duration", 0L)
        // Values up to 86,400 are taken as seconds and larger ones as milliseconds: 45 stays 45,
        // and 125,000 becomes 125.
        return if (raw > 86_400L) raw / 1000L else raw
    }

    private fun parseStateString(data: JSONObject): String {
        // The state may be a protocol string or a number. Numbers go through mapLegacyIntState,
        // and a missing or empty value becomes no_answer.
        val stateValue = data.opt("state")
        return when {
            stateValue is String && stateValue.isNotEmpty() -> stateValue
            stateValue is Number -> mapLegacyIntState(stateValue.toInt())
            else -> STATE_NO_ANSWER
        }
    }

    /**
     * Unlike resolveState, 0 here means hangup, and 3 is not reject, so it falls through to
     * no_answer.
     */
    private fun mapLegacyIntState(state: Int): String = when (state) {
        0 -> STATE_HANGUP
        1 -> STATE_CANCEL
        2 -> STATE_REJECT
        4 -> STATE_TIMEOUT
        else -> STATE_NO_ANSWER
    }

    /**
     * 兼容旧格式：{ "customType": LOCAL_CALL_HISTORY, "data": { "success", "duration", "type", "failedState" } }
     */
    private fun parseLegacy(root: JSONObject): CallRecordPayload? {
        // Unlike parse901, the legacy shape needs a data object and returns null without one; its
        // duration rule matches parseDurationSeconds.
        val data = root.optJSONObject("data") ?: return null
        val payload = CallRecordPayload()
        val raw = data.optLong("duration", 0L)
        payload.duration = if (raw > 86_400L) raw / 1000L else raw
        payload.type = data.optString("type", "audio")
        payload.state = resolveState(
            data.optBoolean("success", false),
            data.optInt("failedState", 0)
        )
        payload.msg = buildMsg(payload.state, payload.duration)
        return payload
    }

    fun reportCallRecord(signalingInfo: SignalingInfo?, callHistory: CallHistory?) {
        if (signalingInfo == null || signalingInfo.invitation == null || callHistory == null) return
        val myUid = BaseApp.inst().loginUserId()
        val inviterUid = signalingInfo.invitation.inviterUserID
        // 仅发起方上报 901
        if (!TextUtils.equals(myUid, inviterUid)) {
            CallSessionLog.d("reportCallRecord skip: not inviter myUid=$myUid")
            return
        }
        // The key is added before sending and stays in the set even when the send fails, so the
        // same call is not sent again until clearReportedKeys runs. An empty key means no roomID
        // could be built, and nothing is sent.
        val key = buildReportKey(signalingInfo)
        if (TextUtils.isEmpty(key) || !REPORTED_KEYS.add(key)) {
            CallSessionLog.d("reportCallRecord skip: duplicate key=$key")
            return
        }
        val payload = fromCallHistory(signalingInfo, callHistory)
        // The record goes to the first invitee, the peer in this one-to-one call.
        val peerUid = signalingInfo.invitation.inviteeUserIDList[0]

        val data = HashMap<String, Any?>()
        data["duration"] = payload.duration
        data["state"] = payload.state
        data["type"] = payload.type
        data["msg"] = payload.msg
        data["roomID"] = payload.roomID

        val envelope = HashMap<String, Any?>()
        envelope["customType"] = 901
        envelope["data"] = data
        // Gson serialises the envelope as {"customType":901,"data":{duration, state, type, msg,
        // roomID}}, which is the shape parse901 reads back.
        val text = GsonHel.toJson(envelope)

        val msg = OpenIMClient.getInstance().messageManager.createCustomMessage(text, "", "")
        // The sender's own copy is marked read before it is sent.
        msg.isRead = true
        val offlinePushInfo = OfflinePushInfo()
        offlinePushInfo.title = ""
        offlinePushInfo.desc = ""
        CallSessionLog.w("reportCallRecord send 901 roomID=${payload.roomID} state=${payload.state} durationSec=${payload.duration}")
        OpenIMClient.getInstance().messageManager.sendMessageNotOss(
            SafeOnMsgSendCallback.bindGlobal({ m: Message ->
                CallSessionLog.w("reportCallRecord send success clientMsgId=${m.clientMsgID}")
                // Posting InsertMsg tells listeners a new message is in storage so they can
                // refresh.
                FlowEvent.postImApp(ImAppEvent.InsertMsg)
            }, { code: Int, error: String? ->
                CallSessionLog.e("reportCallRecord send failed code=$code $error", null)
                // On failure the unsent message is written to local storage instead, so the record
                // still appears on this device.
                insertLocalFallback(msg, peerUid, inviterUid)
            }),
            msg,
            peerUid,
            null,
            offlinePushInfo,
            false
        )
    }

    /** IM 落库兜底：发送失败时本地展示，不做业务重试 */
    private fun insertLocalFallback(msg: Message, peerUid: String, inviterUid: String) {
        // The same message is stored locally with the peer and inviter IDs, and InsertMsg is
        // posted only once the insert succeeds.
        OpenIMClient.getInstance().messageManager.insertSingleMessageToLocalStorage(
            SafeOnBase.bindGlobal({ _: String ->
                FlowEvent.postImApp(ImAppEvent.InsertMsg)
            }),
            msg,
            peerUid,
            inviterUid
        )
    }
}
