package com.telrotro.shybase.net.log

/** 接收每次 HTTP 交换的摘要（由 [com.telrotro.shybase.net.classic.ImHttp.setRemoteLogService] 的调用方提供实现）。 */
interface RemoteLogService {
    fun report(summary: String)
}
