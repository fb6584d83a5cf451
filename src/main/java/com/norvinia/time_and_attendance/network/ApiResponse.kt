/*
 * Gson model of the server's reply envelope; success is kept private and read only through
 * isSuccess.
 */
package com.norvinia.time_and_attendance.network

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ApiResponse {

    @Expose
    @SerializedName("data")
    var data: Any? = null

    @Expose
    @SerializedName("msg")
    var msg: String = ""

    @Expose
    @SerializedName("status")
    var status: String = ""

    @Expose
    @SerializedName("success")
    private var success: Int = 0

    @Expose
    @SerializedName("message")
    var message: String = ""

    @Expose
    @SerializedName("detail")
    var detail: String = ""

    /**
     * Only the value 1 counts as success, so a reply without a success field keeps 0 and reads as
     * false.
     */
    val isSuccess: Boolean
        get() = success == 1
}
