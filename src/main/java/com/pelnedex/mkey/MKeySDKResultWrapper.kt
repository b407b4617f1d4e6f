/*
 * Turns an MKeySDKResult into a map for the platform channel, and builds results locally for
 * replies that never reach the SDK.
 */
package com.pelnedex.mkey

import com.custle.ksmkey.MKeySDKResult

class MKeySDKResultWrapper(private val original: MKeySDKResult) {

    private val code: Int
        get() = original.code.toInt()
    private val msg: String
        get() = original.msg
    private val data: String?
        get() = original.data

    /**
     * A null data omits the key, so code "0" with no data yields only code=0 and msg.
     */
    fun toJson() = mutableMapOf("code" to code, "msg" to msg)
        .apply { data?.let { put("data", it) } }
        .toMap()

    companion object {

        fun success(msg: String = "执行成功") = MKeySDKResultWrapper(MKeySDKResult().apply {
            code = "0"
            this.msg = msg
        })

        fun failure(msg: String = "执行失败") = MKeySDKResultWrapper(MKeySDKResult().apply {
            code = "-1"
            this.msg = msg
        })
        
    }

}
