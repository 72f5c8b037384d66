/*
 * Registers the _uni-crash bridge entry, which routes script calls to Kotlin by numeric method id.
 * Each branch checks the argument count and casts the arguments. It then creates a CrashHook,
 * forwards onCreate to an existing instance, or invokes the function returned by one of the get__
 * accessors. An unknown id throws UTSError.
 */
package uts.sdk.modules.DCloudUniCrash

import android.app.Application
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

open class UniUTSMethodRegister {
    companion object {
        // UTS插件注册函数
        fun registerUTSMethod() {
            UTSBridge.registerUTSMethod("_uni-crash") {
                methodId: Number, args: Array<Any?> ->
                if (numberEquals(methodId, 0)) {
                    if (args.size != 0) {
                        throw UTSError("CrashHook.constructor parameters length error, got ${args.size} parameters")
                    }
                    return@registerUTSMethod UTSBridge.registerJavaScriptClassInstance(CrashHook())
                }
                if (numberEquals(methodId, 1)) {
                    if (args.size != 2) {
                        // args[0] is the CrashHook instance, so the message reports args.size - 1;
                        // for example, three arguments are reported as 2 parameters.
                        throw UTSError("CrashHook.onCreate parameters length error, got ${args.size - 1} parameters")
                    }
                    val instance = args[0] as CrashHook
                    return@registerUTSMethod instance.onCreate(args[1] as Application)
                }
                if (numberEquals(methodId, 2)) {
                    if (args.size != 1) {
                        throw UTSError("__onAppCrash parameters length error, got ${args.size} parameters")
                    }
                    // The script callback is wrapped once in a Kotlin function that invokes it.
                    // That wrapper is cached in fnJS, so later calls with the same callback reuse
                    // the same function object.
                    return@registerUTSMethod get__onAppCrash().invoke(((args[0] as UTSCallback<*>).fnJS ?: fun(){
                        (args[0] as UTSCallback<*>).invoke()
                    }.also { (args[0] as UTSCallback<*>).fnJS = it }) as () -> Unit)
                }
                if (numberEquals(methodId, 3)) {
                    if (args.size != 0) {
                        throw UTSError("__createAppCrash parameters length error, got ${args.size} parameters")
                    }
                    return@registerUTSMethod get__createAppCrash().invoke()
                }
                if (numberEquals(methodId, 4)) {
                    if (args.size != 0) {
                        throw UTSError("__offAppCrash parameters length error, got ${args.size} parameters")
                    }
                    return@registerUTSMethod get__offAppCrash().invoke()
                }
                if (numberEquals(methodId, 5)) {
                    if (args.size != 1) {
                        throw UTSError("__setAppCrashReportEnable parameters length error, got ${args.size} parameters")
                    }
                    return@registerUTSMethod get__setAppCrashReportEnable().invoke(args[0] as Boolean)
                }
                if (numberEquals(methodId, 6)) {
                    if (args.size != 0) {
                        throw UTSError("__getAppCrashInfo parameters length error, got ${args.size} parameters")
                    }
                    return@registerUTSMethod get__getAppCrashInfo().invoke()
                }
                if (numberEquals(methodId, 7)) {
                    // Id 7 takes zero or one argument; with none, null is passed to the delete
                    // function.
                    if (args.size == 0) {
                        return@registerUTSMethod get__deleteAppCrashInfo().invoke(null)
                    }
                    if (args.size != 1) {
                        throw UTSError("__deleteAppCrashInfo parameters length error, got ${args.size} parameters")
                    }
                    return@registerUTSMethod get__deleteAppCrashInfo().invoke(args[0] as String?)
                }
                // Reached only when no id from 0 to 7 matched; the id is printed in base 10.
                throw UTSError("methodId "+methodId.toString(10)+" not found in module _uni-crash")
            }
        }
    }
}
