/*
 * Exposes the crash module's script functions, each returned as a lambda by a get__ function. They
 * register crash callbacks, trigger a test crash, switch reporting on or off, and list or delete
 * the crash files that NativeCrashManager keeps for Java and native crashes.
 */
package uts.sdk.modules.DCloudUniCrash

import io.dcloud.uniappxv.HostEngine
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO

// The module's script functions, as the register takes them: each get__ gives the function.

fun get__onAppCrash(): (callback: () -> Unit) -> Unit = { callback -> NativeCrashManager.addOnCrashCallback(callback) }

fun get__offAppCrash(): () -> Unit = { NativeCrashManager.clearOnCrashCallbacks() }

// An uncaught exception on a thread of its own: the installed handler saves it, runs the crash
// callbacks and ends the process.
fun get__createAppCrash(): () -> Unit = {
	Thread({ throw RuntimeException("createAppCrash") }, "uni-crash-create").start()
}

fun get__setAppCrashReportEnable(): (enable: Boolean) -> Unit = { enable ->
	NativeCrashManager.setAppCrashReportEnable(HostEngine.application, enable)
}

// Each saved crash: name (its file name), type ("java" or "native"), time (last modified, ms) and,
// for a Java crash, log (the saved stack).
fun get__getAppCrashInfo(): () -> UTSArray<UTSJSONObject> = {
	val result = UTSArray<UTSJSONObject>()
	for (native in listOf(false, true)) {
		// Java crashes are listed first, then native ones.
		for (file in NativeCrashManager.getCrashFiles(HostEngine.application, native)) {
			// A crash that the upload step deleted since the listing is left out.
			val time = file.lastModified()
			// Only Java crash files are read; a native crash file that has vanished is caught by
			// the zero time check below instead.
			val log = if (native) null else try { file.readText() } catch (e: java.io.FileNotFoundException) { continue }
			// File.lastModified returns 0 for a file that no longer exists.
			if (time == 0L) continue
			val info = _uO("name" to file.name, "type" to if (native) "native" else "java", "time" to time)
			if (log != null) info["log"] = log
			result.push(info)
		}
	}
	result
}

// Deletes the saved crash of that name, or every saved crash when name is null.
fun get__deleteAppCrashInfo(): (name: String?) -> Unit = { name ->
	for (native in listOf(false, true)) {
		// Both kinds of crash are searched, so a name that matches a file in either list is
		// deleted.
		NativeCrashManager.getCrashFiles(HostEngine.application, native).filter { name == null || it.name == name }.forEach { it.delete() }
	}
}
