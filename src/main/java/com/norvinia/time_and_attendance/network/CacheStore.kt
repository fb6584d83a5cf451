/*
 * Holds an in-memory map from URL to stored response text; get returns null for any URL that has
 * no entry.
 */
package com.norvinia.time_and_attendance.network

import androidx.lifecycle.MutableLiveData

import java.util.HashMap

object CacheStore {

    private val responseLiveData: MutableLiveData<HashMap<String, String>> = MutableLiveData()
    private var cache: HashMap<String, String> = HashMap()

    /**
     * As an operator, this lets callers write CacheStore[url].
     */
    operator fun get(url: String): String? {
        return cache[url]
    }
}
