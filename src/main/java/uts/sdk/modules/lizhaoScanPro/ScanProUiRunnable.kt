/*
 * Adapts a Kotlin lambda to Runnable, and run() invokes the stored action.
 */
package uts.sdk.modules.lizhaoScanPro

open class ScanProUiRunnable : Runnable {

    open lateinit var action: () -> Unit

    constructor(action: () -> Unit) {
        this.action = action
    }

    override fun run() {
        this.action()
    }
}
