/*
 * Process-wide bus built on a PublishSubject: post pushes each event to current subscribers, and
 * anyone who subscribes later misses earlier events.
 */
package com.norvinia.time_and_attendance.events

import com.norvinia.time_and_attendance.application.MyApplication
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

object EventBus {
    private val subject = PublishSubject.create<Any>()

    fun post(event: Any) {
        subject.onNext(event)
    }

    fun asObservable(): Observable<Any> = subject
}

/**
 * Posts event on the app's EventBus.
 */
fun MyApplication.post(event: Any) = EventBus.post(event)
