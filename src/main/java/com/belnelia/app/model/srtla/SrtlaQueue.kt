/*
 * Wraps a one-thread ScheduledThreadPoolExecutor so every task runs in submission order on the
 * same daemon thread, whether it is fire-and-forget, blocking, delayed or periodic. Tasks
 * submitted after shutdown are dropped without error. async, schedule and periodic log thrown
 * errors instead of letting them reach the executor.
 */
package com.belnelia.app.model.srtla

import java.util.concurrent.Callable
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Tek iş parçacıklı sıra: tüm durum değişimleri burada sırayla yürütülür.
 */

class SrtlaQueue(name: String) {
    @Volatile private var thread: Thread? = null

    // Tek, yüksek öncelikli daemon iş parçacığı; iptal edilen işler kuyruktan çıkarılır.
    private val exec = ScheduledThreadPoolExecutor(1) { r ->
        Thread(r, name).also {
            it.isDaemon = true
            it.priority = Thread.MAX_PRIORITY
            // Records the worker thread so isCurrent can tell when code is already running on the
            // queue.
            thread = it
        }
    }.apply { removeOnCancelPolicy = true }

    val isCurrent get() = Thread.currentThread() === thread

    // İş hataları iş parçacığını düşürmesin diye günlüğe yazılır.
    private fun guarded(block: () -> Unit) = Runnable {
        try {
            block()
        } catch (t: Throwable) {
            SrtlaLog.info("srtla: hata: $t")
        }
    }

    fun async(block: () -> Unit) {
        try {
            exec.execute(guarded(block))
        } catch (_: RejectedExecutionException) {
        }
    }

    fun <T> sync(timeoutMs: Long = 500L, block: () -> T): T {
        // Running the block directly when already on the queue thread avoids waiting on itself
        // until the timeout.
        if (isCurrent) return block()
        val f = try {
            exec.submit(Callable { block() })
        } catch (_: RejectedExecutionException) {
            return null as T
        }
        // On timeout or failure the wait ends after timeoutMs, but the task is not cancelled and
        // may still run later.
        return try {
            f.get(timeoutMs, TimeUnit.MILLISECONDS)
        } catch (_: Exception) {
            null as T
        }
    }

    fun schedule(delayMs: Long, block: () -> Unit): ScheduledFuture<*>? =
        try {
            exec.schedule(guarded(block), delayMs, TimeUnit.MILLISECONDS)
        } catch (_: RejectedExecutionException) {
            null
        }

    fun periodic(initialMs: Long, intervalMs: Long, block: () -> Unit): ScheduledFuture<*>? =
        try {
            exec.scheduleAtFixedRate(guarded(block), initialMs, intervalMs, TimeUnit.MILLISECONDS)
        } catch (_: RejectedExecutionException) {
            null
        }

    fun shutdown() = exec.shutdown()
}
