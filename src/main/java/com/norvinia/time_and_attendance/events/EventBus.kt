package com.norvinia.time_and_attendance.events

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

object EventBus {
    /**
     * PublishSubject gives subscribers only the events posted after they subscribe; nothing is
     * replayed.
     */
    private val subject = PublishSubject.create<Any>()

    fun post(event: Any) {
        subject.onNext(event)
    }

    fun asObservable(): Observable<Any> = subject
}
