/*
 * Dispatches bridge calls for module "uts-progressNotification" by numeric method id. Id 0 builds
 * a TransparentActivity and registers it as a JavaScript instance. Id 1 runs onCreate on that
 * instance, and ids 2, 3 and 4 create, cancel and finish the progress notification. JS option
 * objects become typed options, and each JS onClick callback is wrapped in a Kotlin lambda cached
 * on UTSCallback.fnJS.
 */
package uts.sdk.modules.utsProgressNotification

import android.os.Bundle

import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

class UniUTSMethodRegister {

	companion object {

		fun createUTSCreateNotificationProgressOptions(options: UTSJSONObject): CreateNotificationProgressOptions {
			// Title may be null. Content and progress are cast without null checks, and onClick is
			// converted only when the key exists and is non-null.
			return CreateNotificationProgressOptions(title = options.get("title") as String?, content = options.get("content") as String, progress = options.get("progress") as Number, onClick = if (options.hasOwnProperty("onClick") && options.get("onClick") != null) {
				// 包装 JS 回调并缓存到 UTSCallback 上，避免重复创建
				((options.get("onClick") as UTSCallback<*>).fnJS ?: run {
					val fn: () -> Unit = {
						(options.get("onClick") as UTSCallback<*>).invoke()
					}
					(options.get("onClick") as UTSCallback<*>).fnJS = fn
					fn
				}) as () -> Unit
			} else {
				null
			})
		}

		fun createUTSFinishNotificationProgressOptions(options: UTSJSONObject): FinishNotificationProgressOptions {
			// Unlike the create options, onClick is cast here without a presence check.
			return FinishNotificationProgressOptions(title = options.get("title") as String?, content = options.get("content") as String, onClick = ((options.get("onClick") as UTSCallback<*>).fnJS ?: run {
				val fn: () -> Unit = {
					(options.get("onClick") as UTSCallback<*>).invoke()
				}
				(options.get("onClick") as UTSCallback<*>).fnJS = fn
				fn
			}) as () -> Unit)
		}

		fun registerUTSMethod() {
			UTSBridge.registerUTSMethod("uts-progressNotification", fun(methodId: Number, args: Array<Any?>): Any? {
				if (numberEquals(methodId, 0)) {
					if (args.size != 0) {
						throw UTSError("TransparentActivity.constructor parameters length error, got " + args.size + " parameters")
					}
					return UTSBridge.registerJavaScriptClassInstance(TransparentActivity())
				}
				if (numberEquals(methodId, 1)) {
					// args[0] 为实例，Bundle 参数可省略
					if (args.size != 1 && args.size != 2) {
						// The reported count excludes the instance argument, so 3 arguments are
						// reported as 2 parameters.
						throw UTSError("TransparentActivity.onCreate parameters length error, got " + (args.size - 1) + " parameters")
					}
					val instance = args[0] as TransparentActivity
					// With only the instance passed, onCreate receives a null Bundle.
					instance.onCreate(if (args.size == 2) args[1] as Bundle? else null)
					return Unit
				}
				if (numberEquals(methodId, 2)) {
					if (args.size != 1) {
						throw UTSError("createNotificationProgress parameters length error, got " + args.size + " parameters")
					}
					createNotificationProgress(createUTSCreateNotificationProgressOptions(args[0] as UTSJSONObject))
					return Unit
				}
				if (numberEquals(methodId, 3)) {
					if (args.size != 0) {
						throw UTSError("cancelNotificationProgress parameters length error, got " + args.size + " parameters")
					}
					cancelNotificationProgress()
					return Unit
				}
				// Any id other than 0 through 4 throws here. Id 4 falls through to
				// finishNotificationProgress.
				if (!numberEquals(methodId, 4)) {
					throw UTSError("methodId " + methodId.toString(10) + " not found in module uts-progressNotification")
				}
				if (args.size != 1) {
					throw UTSError("finishNotificationProgress parameters length error, got " + args.size + " parameters")
				}
				finishNotificationProgress(createUTSFinishNotificationProgressOptions(args[0] as UTSJSONObject))
				return Unit
			})
		}
	}
}
