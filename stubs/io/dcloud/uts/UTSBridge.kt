/*
 * Stand-in for the script runtime library (io.dcloud.uts): the numbered method bridge between
 * the script side and the plug-in modules, with the error and callback types that cross it. The
 * script side here is whatever calls UTSBridge.invoke: a test or the app start.
 */
package io.dcloud.uts

class UTSError(message: String) : Exception(message)

/** What the script side holds in place of a native instance, and passes back to reach it. */
class UTSInstanceHandle internal constructor(val id: Int)

object UTSBridge {
    private val modules = HashMap<String, (Number, Array<Any?>) -> Any?>()
    internal val instances = HashMap<Int, Any>()
    private var nextInstanceId = 1

    fun registerUTSMethod(module: String, handler: (Number, Array<Any?>) -> Any?) {
        modules[module] = handler
    }

    fun registerJavaScriptClassInstance(instance: Any): UTSInstanceHandle {
        val handle = UTSInstanceHandle(nextInstanceId++)
        instances[handle.id] = instance
        return handle
    }

    /** Calls method methodId of a registered module, as the script side does; handles become their instances. */
    fun invoke(module: String, methodId: Number, vararg args: Any?): Any? {
        val handler = modules[module] ?: throw UTSError("module $module not registered")
        val resolved = Array(args.size) { i ->
            val arg = args[i]
            if (arg is UTSInstanceHandle) instances[arg.id] ?: throw UTSError("instance ${arg.id} destroyed") else arg
        }
        return handler(methodId, resolved)
    }
}

/**
 * A script function handed to native code. T is the type of the value it is called with. fnJS
 * keeps the native function made for it, so one callback is wrapped once.
 */
class UTSCallback<T>(private val fn: (Array<out Any?>) -> Any?) {
    @get:JvmName("fnJS")
    @set:JvmName("fnJS")
    var fnJS: Any? = null

    fun getFnJS(): Any? = fnJS

    fun setFnJS(fn: Any?) {
        fnJS = fn
    }

    fun invoke(vararg args: Any?): Any? = fn(args)
}

/** An event listener of the app or of key events, as a registry keeps it. */
class UniCallbackWrapper(private val fn: (Any?) -> Any?, val eventType: String) {
    /** A native function, unlike a script one, never goes away with its context. */
    fun isValid(): Boolean = true

    fun invoke(arg: Any?): Any? = fn(arg)
}
