/*
 * Exposes copyUriToTempFile to the bridge as method id 0 of module "uts-copyUri". It rejects any
 * other id and any argument count other than two, then passes the URI string and the suffix
 * through.
 */
package uts.sdk.modules.utsCopyUri

import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSError
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

class UniUTSMethodRegister {

	companion object {

		fun registerUTSMethod() {
			UTSBridge.registerUTSMethod("uts-copyUri", fun(methodId: Number, args: Array<Any?>): Any? {
				if (!numberEquals(methodId, 0)) {
					throw UTSError("methodId " + methodId.toString(10) + " not found in module uts-copyUri")
				}
				if (args.size != 2) {
					throw UTSError("copyUriToTempFile parameters length error, got " + args.size + " parameters")
				}
				// A non-String argument makes the cast throw.
				return copyUriToTempFile(args[0] as String, args[1] as String)
			})
		}
	}
}
