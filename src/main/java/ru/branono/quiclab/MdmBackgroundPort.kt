/*
 * Lists the side effects that MdmBackground.reconcile drives, so the mode logic can run against
 * any implementation.
 */
package ru.branono.quiclab

interface MdmBackgroundPort {
    fun periodic(): Unit
    fun immediate(): Unit
    fun cancelJobs(): Unit
    fun cancelQuiet(): Unit
    fun startContinuous(): Unit
    fun stopContinuous(): Unit
    fun stopCollector(): Unit
}
