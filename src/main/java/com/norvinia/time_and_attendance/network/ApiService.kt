/*
 * Declares the server endpoints for Retrofit, each returning an Observable<ApiResponse> through
 * the RxJava2 adapter that ApiClient registers. Form calls send a flat string map, and multipart
 * calls send RequestBody parts. Where a call needs authorization, the caller passes the
 * Authorization header value itself, since no interceptor adds it. Paths that start with '/'
 * resolve from the host root and drop any path in the base URL, while the two save-profile-image
 * paths have no leading '/' and are appended to the base URL's path.
 */
package com.norvinia.time_and_attendance.network

import io.reactivex.Observable

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Path

interface ApiService {

    /**
     * Takes no Authorization header, so the credentials travel only in the field map.
     */
    @FormUrlEncoded
    @POST("/secure/auth/mobile/")
    fun login(
        @FieldMap params: Map<String, String>
    ): Observable<ApiResponse>

    @FormUrlEncoded
    @POST("/get/user/data/")
    fun fetchUserData(
        @FieldMap fields: Map<String, String>,
        @Header("Authorization") userToken: String
    ): Observable<ApiResponse>

    @Multipart
    @POST("secure/company-employee/save-profile-image")
    fun saveProfileImage(
        @Part("company_employee_id") companyEmployeeId: RequestBody,
        @Part("auth_company_employee_id") authCompanyEmployeeId: RequestBody,
        @Part("x") x: RequestBody,
        @Part("y") y: RequestBody,
        @Part("w") w: RequestBody,
        @Part("h") h: RequestBody,
        @Part profile_image: MultipartBody.Part,
        @Header("Authorization") userToken: String
    ): Observable<ApiResponse>

    /**
     * Sends no Authorization header, unlike punchEmployee, which posts to a different path.
     */
    @FormUrlEncoded
    @POST("/time/punch/upload")
    fun uploadPunch(
        @FieldMap fields: Map<String, String>
    ): Observable<ApiResponse>

    @FormUrlEncoded
    @POST("/auth/passwordresetrequest/format/json")
    fun requestPasswordReset(
        @FieldMap fields: Map<String, String>
    ): Observable<ApiResponse>

    @FormUrlEncoded
    @POST("/mobile/send/email")
    fun sendEmail(
        @FieldMap fields: Map<String, String>,
        @Header("Authorization") authorization: String
    ): Observable<ApiResponse>

    @FormUrlEncoded
    @POST("/secure/aws/sns-endpoint/create/")
    fun registerSnsEndpoint(
        @FieldMap fields: Map<String, String>
    ): Observable<ApiResponse>

    @FormUrlEncoded
    @POST("/mobile/reversegeolookup/")
    fun reverseGeolookup(
        @FieldMap fields: Map<String, String>,
        @Header("Authorization") authorization: String
    ): Observable<ApiResponse>

    @FormUrlEncoded
    @POST("/time/create/clock/location")
    fun createClockLocation(
        @FieldMap fields: Map<String, String>,
        @Header("Authorization") authorization: String
    ): Observable<ApiResponse>

    @FormUrlEncoded
    @POST("/secure/aws/sns-endpoint/delete/")
    fun deleteSnsEndpoint(
        @FieldMap fields: Map<String, String>
    ): Observable<ApiResponse>

    @FormUrlEncoded
    @POST("/secure/mfa/verify")
    fun verifyMfa(
        @FieldMap fields: Map<String, String>
    ): Observable<ApiResponse>

    @FormUrlEncoded
    @POST("/secure/mfa/resend")
    fun resendMfa(
        @FieldMap fields: Map<String, String>
    ): Observable<ApiResponse>

    /**
     * The id is placed into the path, and Retrofit URL-encodes it unless told otherwise.
     */
    @FormUrlEncoded
    @POST("/ai/face/profileimage/{id}")
    fun uploadFaceProfileImage(
        @Path("id") id: String,
        @FieldMap fields: MutableMap<String, String>,
        @Header("Authorization") authtoken: String
    ): Observable<ApiResponse>


    /**
     * Shares its path with submitPunchWithImages, but sends form fields instead of multipart
     * parts.
     */
    @FormUrlEncoded
    @POST("/secure/time/employee/punch/")
    fun punchEmployee(
        @FieldMap fields: Map<String, String>,
        @Header("Authorization") authorization: String
    ): Observable<ApiResponse>

    @Multipart
    @POST("/secure/time/employee/punch/")
    fun submitPunchWithImages(
        @PartMap partMap: Map<String, @JvmSuppressWildcards RequestBody>,
        @Part captured_images: MutableList<MultipartBody.Part>,
        @Header("Authorization") authorization: String
    ): Observable<ApiResponse>

    /**
     * Same path as saveProfileImage, but every field, the image included, comes in one map of
     * named RequestBody parts.
     */
    @Multipart
    @POST("secure/company-employee/save-profile-image")
    fun saveProfileImageParts(
        @PartMap parts: Map<String, @JvmSuppressWildcards RequestBody>,
        @Header("Authorization") authorization: String
    ): Observable<ApiResponse>

}
