package com.norvinia.time_and_attendance.data.location

/**
 * A row of the Location table, in the camel-case form the app uses. The fields are plain JVM
 * fields, as LocationDaoImpl reads them. Only uuid is required; syncBln is set to true once the
 * server has accepted the location.
 */
data class TrackedLocation(
    @JvmField val uuid: String,
    @JvmField val companyEmployeeId: String?,
    @JvmField val companyId: Int?,
    @JvmField val latitude: Double?,
    @JvmField val longitude: Double?,
    @JvmField val timeStamp: Long?,
    @JvmField val timezone: String?,
    @JvmField val device: String?,
    @JvmField val accuracy: Float?,
    @JvmField var syncBln: Boolean?,
    @JvmField val punchUuid: String?,
    @JvmField val punchType: String?,
    @JvmField val originalPunchUuid: String?,
    @JvmField val originalPunchType: String?
)
