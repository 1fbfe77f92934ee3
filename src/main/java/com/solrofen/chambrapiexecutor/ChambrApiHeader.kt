/*
 * Holds the five values sent as request headers and turns them into a map keyed by fixed chambr-
 * header names, with the two numeric fields kept as Int values.
 */
package com.solrofen.chambrapiexecutor

data class ChambrApiHeader (
    var sequenceNo: Int = 0,
    var platformType: Int = 0,
    var deviceName: String = "",
    var version: String = "",
    var sessionId: String = "",
) {
    // HeadersオブジェクトはHTTPリクエストに追加可能な形式にConvert
    fun toMap(): Map<String, Any> {
        return mapOf(
            "chambr-sequence-no" to sequenceNo,
            "chambr-platform-type" to platformType,
            "chambr-device-name" to deviceName,
            "chambr-version" to version,
            "chambr-session-id" to sessionId
        )
    }
}
