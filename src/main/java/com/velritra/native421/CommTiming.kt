/*
 * Holds timing constants for the connection plus an exponential backoff helper. reconnectDelay(0)
 * is 800 and reconnectDelay(3) is 6400. Attempt 4 and above give 12800, clamped to 12000, and
 * negative attempts act as 0.
 */
package com.velritra.native421

/**
 * MQTT 通信相关的时延常量。
 */
object CommTiming {
    /** 订阅后延迟多久再请求一次状态 */
    const val STATUS_REQUEST_AFTER_SUBSCRIBE_MS = 150L

    /** 快速状态探测的延迟 */
    const val QUICK_STATUS_MS = 200L

    /** 前台维护间隔 */
    const val FOREGROUND_MAINTENANCE_MS = 10_000L

    /** 同步轮询间隔 */
    const val SYNC_POLL_MS = 250L
    const val SYNC_CONNECT_POLL_MS = 100L

    /** 同步重试间隔 */
    const val SYNC_RETRY_MS = 400L

    /** 断线重连初始退避 */
    const val RECONNECT_BASE_MS = 800L

    /** 断线重连退避上限 */
    const val RECONNECT_MAX_MS = 12_000L

    /** 连接稳定阈值 */
    const val RECONNECT_STABLE_MS = 3_000L

    /** MQTT 的 keepAlive / 连接超时（秒） */
    const val MQTT_KEEP_ALIVE_SECONDS = 20
    /**
     * Measured in seconds, unlike the millisecond constants above.
     */
    const val MQTT_CONNECT_TIMEOUT_SECONDS = 6

    /**
     * 指数退避。
     *
     * [attempt] 从 0 开始计数；第 N 次重试等 baseMs * 2^N（最多按 2^4 生长），
     * 再被 [RECONNECT_MAX_MS] 钳上限。
     */
    fun reconnectDelay(attempt: Int): Long =
        (RECONNECT_BASE_MS shl attempt.coerceIn(0, 4)).coerceAtMost(RECONNECT_MAX_MS)
}
