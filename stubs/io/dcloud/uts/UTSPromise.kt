/*
 * Stand-in for the uni-app UTS runtime: a promise with then and catch. Handlers run as soon as
 * the promise settles, on the thread that settles it.
 */
package io.dcloud.uts

class UTSPromise<T>(executor: (resolve: (T) -> Unit, reject: (Any?) -> Unit) -> Unit) {
    private var settled = false
    private var rejected = false
    private var reason: Any? = null
    private val handlers = ArrayList<() -> Unit>()

    init {
        try {
            executor({ settle(false, null) }, { settle(true, it) })
        } catch (e: Throwable) {
            settle(true, e)
        }
    }

    private fun settle(rejected: Boolean, reason: Any?) {
        val toRun: List<() -> Unit>
        synchronized(this) {
            if (settled) return
            settled = true
            this.rejected = rejected
            this.reason = reason
            toRun = ArrayList(handlers)
            handlers.clear()
        }
        toRun.forEach { it() }
    }

    private fun whenSettled(handler: () -> Unit) {
        synchronized(this) {
            if (!settled) {
                handlers.add(handler)
                return
            }
        }
        handler()
    }

    /** Runs onFulfilled once resolved; a throw inside it rejects the returned promise. */
    fun then(onFulfilled: () -> Unit): UTSPromise<Unit> = UTSPromise { resolve, reject ->
        whenSettled {
            if (rejected) {
                reject(reason)
            } else {
                try {
                    onFulfilled()
                    resolve(Unit)
                } catch (e: Throwable) {
                    reject(e)
                }
            }
        }
    }

    fun `catch`(onRejected: (Any?) -> Unit): UTSPromise<Unit> = UTSPromise { resolve, reject ->
        whenSettled {
            if (rejected) {
                try {
                    onRejected(reason)
                    resolve(Unit)
                } catch (e: Throwable) {
                    reject(e)
                }
            } else {
                resolve(Unit)
            }
        }
    }
}
