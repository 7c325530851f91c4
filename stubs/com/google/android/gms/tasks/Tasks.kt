// Stand-in for Google Play services' Task API (play-services-tasks is an AAR that Maven can't put on a
// class path). It holds just what kotlinx-coroutines-play-services' await() and the Firebase stand-ins
// use: a Task completed once with a result or an exception, listeners run on completion.
package com.google.android.gms.tasks

import java.util.concurrent.Executor

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}

fun interface OnTokenCanceledListener {
    fun onCanceled()
}

class RuntimeExecutionException(cause: Throwable) : RuntimeException(cause)

abstract class CancellationToken {
    abstract fun isCancellationRequested(): Boolean
    abstract fun onCanceledRequested(listener: OnTokenCanceledListener): CancellationToken
}

class CancellationTokenSource {
    private val listeners = mutableListOf<OnTokenCanceledListener>()
    private var cancelled = false

    val token: CancellationToken = object : CancellationToken() {
        override fun isCancellationRequested(): Boolean = synchronized(listeners) { cancelled }
        override fun onCanceledRequested(listener: OnTokenCanceledListener): CancellationToken {
            val now = synchronized(listeners) { if (!cancelled) listeners += listener; cancelled }
            if (now) listener.onCanceled()
            return this
        }
    }

    fun cancel() {
        val toRun = synchronized(listeners) {
            if (cancelled) return
            cancelled = true
            listeners.toList().also { listeners.clear() }
        }
        toRun.forEach { it.onCanceled() }
    }
}

class Task<T> internal constructor() {
    private val lock = Any()
    private var complete = false
    private var canceled = false
    private var value: T? = null
    private var error: Exception? = null
    private val listeners = mutableListOf<Pair<Executor?, OnCompleteListener<T>>>()

    fun isComplete(): Boolean = synchronized(lock) { complete }
    fun isCanceled(): Boolean = synchronized(lock) { canceled }
    fun isSuccessful(): Boolean = synchronized(lock) { complete && !canceled && error == null }
    fun getException(): Exception? = synchronized(lock) { error }

    fun getResult(): T = synchronized(lock) {
        check(complete) { "Task is not yet complete" }
        if (canceled) throw java.util.concurrent.CancellationException("Task was cancelled")
        error?.let { throw RuntimeExecutionException(it) }
        @Suppress("UNCHECKED_CAST")
        value as T
    }

    /**
     * Without an executor, the listener runs on the calling thread: at once if the task is already
     * complete, otherwise on whichever thread completes it. Play services instead runs listeners
     * added without an executor on the main thread.
     */
    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> = addOnCompleteListener(null, listener)
    fun addOnSuccessListener(listener: (T) -> Unit): Task<T> = addOnCompleteListener { if (it.isSuccessful()) listener(it.getResult()) }
    fun addOnFailureListener(listener: (Exception) -> Unit): Task<T> = addOnCompleteListener { task -> task.getException()?.let(listener) }

    fun addOnCompleteListener(executor: Executor?, listener: OnCompleteListener<T>): Task<T> {
        val runNow = synchronized(lock) { if (!complete) listeners += executor to listener; complete }
        if (runNow) dispatch(executor, listener)
        return this
    }

    private fun dispatch(executor: Executor?, listener: OnCompleteListener<T>) {
        if (executor == null) listener.onComplete(this) else executor.execute { listener.onComplete(this) }
    }

    internal fun finish(result: T?, exception: Exception?, cancel: Boolean): Boolean {
        val toRun = synchronized(lock) {
            if (complete) return false
            complete = true
            value = result
            error = exception
            canceled = cancel
            listeners.toList().also { listeners.clear() }
        }
        toRun.forEach { (executor, listener) -> dispatch(executor, listener) }
        return true
    }
}

class TaskCompletionSource<T> {
    val task: Task<T> = Task()

    fun setResult(result: T) {
        check(task.finish(result, null, false)) { "Task is already complete" }
    }

    fun trySetResult(result: T): Boolean = task.finish(result, null, false)
    fun setException(e: Exception) {
        check(task.finish(null, e, false)) { "Task is already complete" }
    }

    fun trySetException(e: Exception): Boolean = task.finish(null, e, false)
    fun trySetCanceled(): Boolean = task.finish(null, null, true)
}

object Tasks {
    fun <T> forResult(result: T): Task<T> = TaskCompletionSource<T>().also { it.setResult(result) }.task
    fun <T> forException(e: Exception): Task<T> = TaskCompletionSource<T>().also { it.setException(e) }.task
}
