/*
 * Stand-in for the uni-app UTS runtime: the bridge that keeps class instances for JavaScript, and
 * the JavaScript callback that it hands to them.
 */
package io.dcloud.uts

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

object UTSBridge {
    private val instances = ConcurrentHashMap<Int, Any>()
    private val nextId = AtomicInteger()

    /** Keeps the instance and returns the id under which JavaScript finds it again. */
    @JvmStatic
    fun registerJavaScriptClassInstance(instance: Any): Int {
        val id = nextId.incrementAndGet()
        instances[id] = instance
        return id
    }

    @JvmStatic
    fun getJavaScriptClassInstance(id: Int): Any? = instances[id]
}

/**
 * A JavaScript function handed to a plug-in; fnJS keeps the plug-in's wrapper around it.
 */
abstract class UTSCallback {
    var fnJS: Any? = null

    abstract fun invoke(vararg args: Any?)
}
