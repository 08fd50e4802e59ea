package ru.branono.quiclab

import android.os.Handler
import android.os.Looper
import java.util.concurrent.FutureTask

object MdmApplyCoordinator {
    /** Runs block on the main thread, waits for it and returns its value or rethrows its failure. */
    fun <T> onMain(block: () -> T): T {
        if (Looper.myLooper() == Looper.getMainLooper()) return block()
        val task = FutureTask(block)
        Handler(Looper.getMainLooper()).post(task)
        return try { task.get() } catch (e: java.util.concurrent.ExecutionException) { throw e.cause ?: e }
    }
}
