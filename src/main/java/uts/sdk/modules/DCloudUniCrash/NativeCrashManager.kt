/*
 * Collects crash reports for the app and posts them as form-encoded requests. An
 * uncaught-exception handler writes each Java stack to a timestamped file under the crash root,
 * may upload it on a side thread, runs the registered callbacks, then kills the process. Native
 * dumps are expected in a sibling directory, filled by a native handler that is started by
 * reflection. On a later run, uploadUncaughtException rescans both directories, drops duplicate
 * contents by MD5, zips native dumps and posts each file, deleting it only on a 2xx response.
 * Requests built here start with the device and app fields from commitBaseUncatchInfo and share
 * one lazily built OkHttp client.
 */
package uts.sdk.modules.DCloudUniCrash

import android.Manifest
import android.app.ActivityManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Build
import android.os.Environment
import android.os.Process
import android.os.StatFs
import android.telephony.TelephonyManager
import android.util.Base64

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.toString_number_nullable

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.PrintWriter
import java.io.StringWriter
import java.io.Writer
import java.net.URLEncoder
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

import kotlin.math.roundToInt

object NativeCrashManager {
	/**
	 * Sent as the uv field of every report; stays 2 until setUvMode changes it.
	 */
	private var uvMode = 2

	fun setUvMode(mode: Int) {
		uvMode = mode
	}

	/**
	 * Codes for the net field; getNetWorkType picks one of these, or sends the raw mobile subtype
	 * number when none matches.
	 */
	private val NETTYPE_NONE = "1"
	private val NETTYPE_WIFI = "3"
	private val CONNECTION_UNKNOW = "0"
	private val CONNECTION_CELL4G = "6"
	private val CONNECTION_CELL3G = "5"
	private val CONNECTION_CELL2G = "4"
	private val CONNECTION_CELL5G = "7"

	/**
	 * The enable flag lives in this private preferences file and reads as true when it has never
	 * been written.
	 */
	private val CRASH_PREFERENCES = "DCloudUniCrash"
	private val APP_CRASH_REPORT_ENABLE_KEY = "DCloudUniCrash.AppCrashReportEnable"
	/**
	 * Both paths are relative to the crash root, and each upload pass scans only its own
	 * directory.
	 */
	private val JAVA_CRASH_DIRECTORY = "uni-crash/java"
	private val C_CRASH_DIRECTORY = "uni-crash/c"

	/**
	 * 1 MiB, used both as the buffered stream size and as the copy buffer when zipping.
	 */
	private val BUFF_SIZE = 1024 * 1024

	/**
	 * Empty means unset; crashRoot then falls back to a cache directory on every call, while
	 * getCrashRootPath stores that fallback here.
	 */
	private var crashRootPath = ""

	/**
	 * Stays 0 until markAppStart runs; commitBaseUncatchInfo then reports a duration of 0.
	 */
	private var appStartTime: Long = 0

	fun markAppStart() {
		appStartTime = System.currentTimeMillis()
	}

	/**
	 * commit() writes synchronously, so the flag is on disk before this returns.
	 */
	fun setAppCrashReportEnable(context: Context, enabled: Boolean) {
		val sp = context.getSharedPreferences(CRASH_PREFERENCES, Context.MODE_PRIVATE)
		sp.edit()
			.putBoolean(APP_CRASH_REPORT_ENABLE_KEY, enabled)
			.commit()
	}

	fun setCrashRootPath(path: String) {
		crashRootPath = path
	}

	/**
	 * The first call with no path set stores the external cache dir, or the internal cache when
	 * the external one is null. Later calls return that stored value until setCrashRootPath
	 * replaces it.
	 */
	fun getCrashRootPath(context: Context): String {
		if (crashRootPath.isEmpty()) {
			val dir: File = context.getExternalCacheDir() ?: context.getCacheDir()
			crashRootPath = dir.getAbsolutePath()
		}
		return crashRootPath
	}

	fun isAppCrashReportEnabled(context: Context): Boolean {
		val sp = context.getSharedPreferences(CRASH_PREFERENCES, Context.MODE_PRIVATE)
		return sp.getBoolean(APP_CRASH_REPORT_ENABLE_KEY, true)
	}

	/**
	 * The saved crash files of one kind: Java stacks, or native dumps and their zips.
	 */
	fun getCrashFiles(context: Context, native: Boolean): List<File> =
		File(crashRoot(context), if (native) C_CRASH_DIRECTORY else JAVA_CRASH_DIRECTORY).listFiles()?.filter { it.isFile } ?: emptyList()

	/**
	 * Same fallback as getCrashRootPath but never stores it, so the chosen directory is worked out
	 * again on each call.
	 */
	private fun crashRoot(context: Context): File {
		if (crashRootPath.isNotEmpty()) {
			return File(crashRootPath)
		}
		return context.getExternalCacheDir() ?: context.getCacheDir()
	}

	/**
	 * Milliseconds the crash handler sleeps: 3000 when a background upload was started, 500 when
	 * none was.
	 */
	private val CRASH_UPLOAD_WAIT: Long = 3000
	private val CRASH_KILL_DELAY: Long = 500

	/**
	 * Copy-on-write lets notifyCrashCallbacks iterate on the crashing thread while other threads
	 * add or clear entries.
	 */
	private val onCrashCallbacks = CopyOnWriteArrayList<() -> Unit>()

	fun addOnCrashCallback(callback: () -> Unit) {
		// An instance that is already registered is skipped; two separately created lambdas count
		// as different callbacks.
		if (!onCrashCallbacks.contains(callback)) {
			onCrashCallbacks.add(callback)
		}
	}

	fun clearOnCrashCallbacks() {
		onCrashCallbacks.clear()
	}

	private var javaHandlerInstalled = false

	/**
	 * Only the first call installs the handler, so the context captured is the one from that call.
	 */
	fun installJavaCrashHandler(context: Context) {
		if (javaHandlerInstalled) {
			return
		}
		javaHandlerInstalled = true
		Thread.setDefaultUncaughtExceptionHandler { _, throwable ->
			try {
				// The stack is written to disk before any upload, so it survives for the next-run
				// pass if the post fails.
				val stack = getStackTrace(throwable)
				val crashFile = saveJavaCrash(context, stack)
				// Upload on a separate thread and give it time before the process is killed
				val asyncUpload = isAppCrashReportEnabled(context)
				// When reporting is disabled the file is still written but nothing is posted now.
				if (asyncUpload) {
					Thread {
						commitJavaCrashSync(context, stack, crashFile)
					}.start()
				}
				notifyCrashCallbacks()
				// Any exception in these steps is swallowed, so the kill below always runs after
				// the wait.
				Thread.sleep(if (asyncUpload) CRASH_UPLOAD_WAIT else CRASH_KILL_DELAY)
			} catch (ignore: Throwable) {
			}
			Process.killProcess(Process.myPid())
		}
	}

	/**
	 * Posts directly with commitErrorLogSync instead of queueing on uploadExecutor, so the request
	 * starts while the handler sleeps. etype 1 marks a Java stack.
	 */
	private fun commitJavaCrashSync(context: Context, stack: String, crashFile: File?) {
		try {
			val buffer = StringBuffer()
			commitBaseUncatchInfo(context, buffer)
			buffer.append("&etype=").append("1")
			buffer.append("&log=").append(URLEncoder.encode(stack, "utf-8"))
			commitErrorLogSync(buffer.toString(), crashFile)
		} catch (ignore: Exception) {
		}
	}

	/**
	 * Returns null on any failure; the upload then goes ahead with no file to delete.
	 */
	private fun saveJavaCrash(context: Context, stackTrace: String): File? {
		return try {
			val logDir = File(crashRoot(context), JAVA_CRASH_DIRECTORY)
			if (!logDir.exists()) {
				logDir.mkdirs()
			}
			val file = File(logDir, System.currentTimeMillis().toString())
			FileOutputStream(file).use { os ->
				os.write(stackTrace.toByteArray())
				os.flush()
			}
			file
		} catch (e: Exception) {
			null
		}
	}

	/**
	 * Each callback is isolated, so one that throws does not stop the rest or the process kill.
	 */
	private fun notifyCrashCallbacks() {
		for (callback in onCrashCallbacks) {
			try {
				callback()
			} catch (ignore: Throwable) {
			}
		}
	}

	/**
	 * Prints the throwable, then walks the cause chain and prints each cause's trace in turn. A
	 * failure while printing yields an empty string.
	 */
	private fun getStackTrace(e: Throwable): String {
		return try {
			val writer: Writer = StringWriter()
			val pw = PrintWriter(writer)
			e.printStackTrace(pw)
			var cause = e.cause
			while (cause != null) {
				cause.printStackTrace(pw)
				cause = cause.cause
			}
			pw.flush()
			writer.flush()
			writer.toString()
		} catch (ex: Exception) {
			""
		}
	}

	private val BREAKPAD_INIT_CLASS = "com.sample.breakpad.BreakpadInit"

	/**
	 * Does nothing for debuggable builds. Otherwise it looks up the native initializer by class
	 * name and calls its static initBreakpad(String) with the dump path. A missing class or method
	 * reaches the caller as an exception.
	 */
	fun initNativeCrash(context: Context, path: String) {
		if (isDebuggable(context)) {
			return
		}
		val init = Class.forName(BREAKPAD_INIT_CLASS)
		val m = init.getMethod("initBreakpad", String::class.java)
		m.invoke(null, path)
	}

	private fun isDebuggable(context: Context): Boolean {
		return (context.getApplicationInfo().flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
	}

	/**
	 * Runs the Java pass and then the native pass; both return at once and do their work on
	 * Dispatchers.IO.
	 */
	fun uploadUncaughtException(context: Context) {
		if (!isAppCrashReportEnabled(context)) {
			return
		}
		uploadJavaUncaughtException(context)
		uploadNativeUncaughtException(context)
	}

	fun uploadJavaUncaughtException(context: Context) {
		val dir = File(crashRoot(context), JAVA_CRASH_DIRECTORY)
		if (!dir.exists()) {
			return
		}
		val files = dir.listFiles() ?: return
		// A fresh scope per call works on the file list taken before launching.
		CoroutineScope(Dispatchers.IO).launch {
			// The set is local to this pass. Of three files where two hold the same stack, two are
			// posted and one is deleted unsent. An empty hash, from a digest failure, never counts
			// as a duplicate.
			val md5Set = HashSet<String>()
			for (file in files) {
				if (!file.exists() || !file.isFile) continue
				try {
					val data = file.readAll() ?: continue
					val md5 = contentHash(data)
					if (md5.isNotEmpty() && !md5Set.add(md5)) {
						file.deleteFile()
						continue
					}
					val buffer = StringBuffer()
					commitBaseUncatchInfo(context, buffer)
					buffer.append("&etype=").append("1")
					val stack = String(data, StandardCharsets.UTF_8)
					buffer.append("&log=").append(URLEncoder.encode(stack, "utf-8"))
					// commitErrorLog queues on a single-thread executor, so posts go out one at a
					// time and each file is deleted only after its own 2xx response.
					commitErrorLog(buffer.toString(), file)
				} catch (ignore: Exception) {
				}
			}
		}
	}

	fun uploadNativeUncaughtException(context: Context) {
		val dir = File(crashRoot(context), C_CRASH_DIRECTORY)
		if (!dir.exists()) {
			return
		}
		val files = dir.listFiles() ?: return
		CoroutineScope(Dispatchers.IO).launch {
			val md5Set = HashSet<String>()

			for (file in files) {
				// Splits the name on dots and drops trailing empty pieces. "abc.dmp" gives [abc,
				// dmp]; a name with no dot gives one piece and is skipped.
				val nameList = file.getName().split(Regex("\\."))
				val names = nameList.dropLastWhile { it.isEmpty() }.toTypedArray()
				// The first pass posts zips left over from earlier runs.
				if (names.size >= 2 && file.exists() && names[names.size - 1] == "zip") {
					uploadNativeCrashFile(context, file)
				}
			}

			// The second pass dedupes each non-zip dump, zips it, deletes the original and posts
			// the zip.
			for (file in files) {
				val nameList = file.getName().split(Regex("\\."))
				val names = nameList.dropLastWhile { it.isEmpty() }.toTypedArray()
				if (names.size >= 2 && file.exists()) {
					if (names[names.size - 1] != "zip") {
						val md5 = contentHash(file)
						if (md5.isNotEmpty() && !md5Set.add(md5)) {
							file.deleteFile()
							continue
						}
						var name = ""
						// Joins every piece but the last with no dots: "a.b.dmp" becomes "ab.zip".
						for (i in 0..<names.size - 1) {
							name += names[i]
						}
						name += ".zip"
						val zipFile = File(dir.toString() + File.separator + name)
						try {
							// If zipping throws, the dump is kept and the upload below still runs;
							// uploadNativeCrashFile returns quietly when the zip cannot be read.
							zipFiles(arrayOf<File?>(file), zipFile)
							file.deleteFile()
						} catch (e: IOException) {
						}
						uploadNativeCrashFile(context, zipFile)
					}
				}
			}
		}
	}

	/**
	 * Hex MD5 of the bytes, or "" on failure, which callers treat as never a duplicate.
	 */
	private fun contentHash(bytes: ByteArray): String {
		return try {
			val digest = MessageDigest.getInstance("MD5")
			digest.update(bytes)
			toHex(digest.digest())
		} catch (ignore: Exception) {
			""
		}
	}

	/**
	 * Streams the file in 8 KiB chunks, so a large dump is never loaded whole to hash it; returns
	 * "" on any failure.
	 */
	private fun contentHash(file: File): String {
		return try {
			val digest = MessageDigest.getInstance("MD5")
			file.inputStream().use { input ->
				val buf = ByteArray(8192)
				var n = input.read(buf)
				while (n > 0) {
					digest.update(buf, 0, n)
					n = input.read(buf)
				}
			}
			toHex(digest.digest())
		} catch (ignore: Exception) {
			""
		}
	}

	/**
	 * Two lowercase hex digits per byte, zero-padded below 16: 0x0a becomes "0a", so a 16-byte MD5
	 * gives 32 characters.
	 */
	private fun toHex(bytes: ByteArray): String {
		val sb = StringBuilder(bytes.size * 2)
		for (b in bytes) {
			val h = b.toInt() and 0xff
			if (h < 16) sb.append('0')
			sb.append(Integer.toHexString(h))
		}
		return sb.toString()
	}

	/**
	 * Reads the whole zip into memory; an unreadable file returns without posting.
	 */
	private fun uploadNativeCrashFile(context: Context, file: File) {
		try {
			val data = file.readAll() ?: return
			val encodedZip = Base64.encode(data, Base64.NO_WRAP)
			// The zip bytes go in the log field as unwrapped Base64, with etype 3 and an empty
			// eurl. The upload deletes the zip only on a 2xx response; a failed one keeps it for a
			// later run.
			commitUnCatchException(context, "", encodedZip.decodeToString(), 3, file)
		} catch (ignore: Exception) {
		}
	}

	/**
	 * Appends etype and the URL-encoded log and eurl after the base fields, then queues the post;
	 * the file is deleted only on success.
	 */
	fun commitUnCatchException(context: Context, eurl: String?, elog: String?, etype: Int, file: File?) {
		val buffer = StringBuffer()
		commitBaseUncatchInfo(context, buffer)
		buffer.append("&etype=").append(etype)
		buffer.append("&log=").append(URLEncoder.encode(elog, "utf-8"))
		buffer.append("&eurl=").append(URLEncoder.encode(eurl, "utf-8"))

		commitErrorLog(buffer.toString(), file)
	}

	/**
	 * Fixed s=99 and p=a lead the query. Model and manufacturer are URL-encoded, the rest go in as
	 * they are. If encoding the model fails, md stays null and StringBuffer appends the text null.
	 */
	private fun getParams(params: StringBuffer, context: Context) {
		params.append("s=").append("99")
		params.append("&p=").append("a")
		params.append("&v=").append(getVersionName(context))
		params.append("&appid=").append(getAppid())
		var md: String? = null
		try {
			md = URLEncoder.encode(android.os.Build.MODEL, "utf-8")
		} catch (e: Exception) {
		}
		params.append("&md=").append(md)
		params.append("&os=").append(android.os.Build.VERSION.SDK_INT)
		params.append("&vd=").append(URLEncoder.encode(android.os.Build.MANUFACTURER, "utf-8"))
		params.append("&osv=").append(android.os.Build.VERSION.RELEASE)
		params.append("&pn=").append(context.getPackageName())
		params.append("&channel=").append(getAppChannel(context))
		params.append("&dcid=").append(getDeviceId(context))
		params.append("&vb=").append(getInnerVersion())
		params.append("&uv=").append(uvMode)
	}

	/**
	 * Network type and user agent are sent only after privacy agreement; every other field is
	 * always appended.
	 */
	fun commitBaseUncatchInfo(context: Context, params: StringBuffer) {
		getParams(params, context)
		if (UTSAndroid.isPrivacyAgree()) {
			params.append("&net=").append(getNetWorkType(context))
			val userAgent = getUserAgent(context)
			if (!userAgent.isNullOrEmpty()) {
				params.append("&ua=").append(userAgent)
			}
		}
		params.append("&fv=").append(getUniRuntimeVersion())
		val mem = getMemoryInfo(context)

		// Whole seconds since markAppStart, rounded: 12,600 ms gives 12.6, then 13.
		val duration = if (appStartTime > 0) {
			((System.currentTimeMillis() - appStartTime) / 1000f).roundToInt()
		} else {
			0
		}
		params.append("&root=").append(if (hasRootPrivilege()) 1 else 0)
		params.append("&t=").append(System.currentTimeMillis())
		params.append("&duration=").append(duration)
		params.append("&osn=").append(if (isHarmonyOs()) "HarmonyOS" else "Android")
		params.append("&appcount=").append(1)
		// RAM use is total minus available; both disk figures come from the data partition, in
		// bytes.
		params.append("&memuse=").append(mem.totalMem - mem.availMem)
		params.append("&memtotal=").append(mem.totalMem)
		params.append("&diskuse=").append(mem.totalInternalMemorySize - mem.availableInternalMemorySize)
		params.append("&disktotal=").append(mem.totalInternalMemorySize)
		params.append("&abis=").append(getAbis())
		// psdk is 1 exactly when UTSAndroid.getIsOnline() returns false.
		if (!UTSAndroid.getIsOnline()) {
			params.append("&psdk=").append("1")
		} else {
			params.append("&psdk=").append("0")
		}
		params.append("&it=").append("0")
	}

	/**
	 * Prefers the name from UTSAndroid's app version. If it is empty or the call throws, the
	 * package versionName is used, with "" as the last resort.
	 */
	private fun getVersionName(context: Context): String {
		var result = ""
		try {
			val name = UTSAndroid.getAppVersion().getString("name")
			if (!name.isNullOrEmpty()) {
				result = name
			} else {
				result = try {
					val ps = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA)
					ps.versionName ?: ""
				} catch (e: Exception) {
					""
				}
			}
		} catch (e: Throwable) {
			try {
				val ps = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA)
				result = ps.versionName ?: ""
			} catch (ex: Exception) {
				result = ""
			}
		}
		return result
	}

	/**
	 * Like the other UTSAndroid wrappers below, catches Throwable so a missing or failing runtime
	 * gives "" instead of stopping the report.
	 */
	private fun getAppid(): String {
		var result = ""
		try {
			result = UTSAndroid.getAppId()
		} catch (e: Throwable) {
			result = ""
		}

		return result
	}

	private fun getInnerVersion(): String {
		var result = ""
		try {
			result = UTSAndroid.getInnerVersion()
		} catch (e: Throwable) {
			result = ""
		}

		return result
	}


	private fun getUniRuntimeVersion(): String {
		var result = ""
		try{
			result = UTSAndroid.getUniRuntimeVersion()
		} catch(e: Throwable) {
			result = ""
		}
		return result
	}

	private fun getDeviceId(context: Context): String {
		var result = ""
		try {
			result = UTSAndroid.getDeviceID(context)
		} catch (e: Throwable) {
			result = ""
		}
		return result
	}

	/**
	 * Returns null on failure, and the caller then leaves out the ua field.
	 */
	private fun getUserAgent(context: Context): String? {
		return try {
			UTSAndroid.getWebViewInfo(context).getString("ua")
		} catch (e: Throwable) {
			null
		}
	}

	/**
	 * Reads the DCLOUD_CHANNEL meta-data entry; gives "" when the entry, the bundle or the lookup
	 * is missing.
	 */
	private fun getAppChannel(context: Context): String {
		try {
			val ps = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
			val bundle = ps.metaData
			if (bundle != null) {
				return bundle.getString("DCLOUD_CHANNEL") ?: ""
			}
		} catch (e: Exception) {
		}
		return ""
	}

	/**
	 * Byte counts; any field the lookup did not reach stays 0.
	 */
	class MemoryInfo {
		var totalMem: Long = 0
		var availMem: Long = 0
		var totalInternalMemorySize: Long = 0
		var availableInternalMemorySize: Long = 0
	}

	/**
	 * On failure it returns what was filled so far. If StatFs throws after RAM was read, both disk
	 * fields stay 0, so diskuse and disktotal are sent as 0.
	 */
	private fun getMemoryInfo(context: Context): MemoryInfo {
		var mem = MemoryInfo()
		try {
			val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
			var info = ActivityManager.MemoryInfo()
			am.getMemoryInfo(info)
			mem.availMem = info.availMem
			mem.totalMem = info.totalMem
			mem.availableInternalMemorySize = getAvailableInternalMemorySize()
			mem.totalInternalMemorySize = getTotalInternalMemorySize()
		} catch (e: Throwable) {
		}
		return mem
	}

	/**
	 * Both values are widened to Long before multiplying: 4096 × 10,000,000 = 40,960,000,000
	 * exceeds the Int range.
	 */
	private fun getAvailableInternalMemorySize(): Long {
		val path = Environment.getDataDirectory()
		val stat = StatFs(path.getPath())
		val blockSize: Long = stat.getBlockSize().toLong()
		val availableBlocks: Long = stat.getAvailableBlocks().toLong()
		return availableBlocks * blockSize
	}

	/**
	 * 获取手机内部空间大小
	 */
	private fun getTotalInternalMemorySize(): Long {
		// Get the block size and count.
		val path = Environment.getDataDirectory()
		val stat = StatFs(path.getPath())
		val blockSize: Long = stat.getBlockSize().toLong()
		val totalBlocks: Long = stat.getBlockCount().toLong()
		return totalBlocks * blockSize
	}

	// 返回 true：是鸿蒙，false：原生安卓
	private fun isHarmonyOs(): Boolean {
		// Looks up a vendor class by name, calls its static getOsBrand and compares the result
		// case-insensitively with "Harmony". Any failure, including the class being absent, gives
		// false.
		return try {
			val c = Class.forName("com.huawei.system.BuildEx")
			val ohosType = c.getMethod("getOsBrand").invoke(c)
			"Harmony".equals(ohosType.toString_number_nullable(10), ignoreCase = true)
		} catch (e: Throwable) {
			false
		}
	}



	/**
	 * Joins the ABIs with commas in Build.SUPPORTED_ABIS order, for example
	 * "arm64-v8a,armeabi-v7a"; an empty array gives "".
	 */
	private fun getAbis(): String {
		val abis = Build.SUPPORTED_ABIS
		var abi = StringBuilder()
		for (i in abis.indices) {
			abi.append(abis[i])
			if (i < abis.size - 1) {
				abi.append(',')
			}
		}
		return abi.toString()
	}

	private fun getNetWorkType(context: Context): String {

		// Outcomes: no privacy agreement gives "0"; no network-state permission, no active network
		// or an unavailable one gives "1"; wifi gives "3"; other non-mobile types give "0".
		var nettype: String = CONNECTION_UNKNOW
		if (!UTSAndroid.isPrivacyAgree()) {
			nettype = CONNECTION_UNKNOW

		} else if (context.checkSelfPermission(
				Manifest.permission.ACCESS_NETWORK_STATE
			) == PackageManager.PERMISSION_GRANTED
		) {
			var activeNetwork: NetworkInfo? = null
			try {
				val cm: ConnectivityManager =
					context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
				activeNetwork = cm.getActiveNetworkInfo()
			} catch (e: Throwable) {
				nettype = NETTYPE_NONE
				return nettype
			}
			try {
				if (activeNetwork == null) {
					nettype = NETTYPE_NONE
				} else if (!activeNetwork.isAvailable()) {
					nettype = NETTYPE_NONE
				} else if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
					nettype = NETTYPE_WIFI
				} else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
					val subType = activeNetwork.getSubtype()
					// Maps the mobile subtype to a generation code; any subtype not listed is sent
					// as its raw number.
					when (subType) {
						TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager
							.NETWORK_TYPE_CDMA, TelephonyManager.NETWORK_TYPE_1xRTT, TelephonyManager.NETWORK_TYPE_IDEN -> nettype = CONNECTION_CELL2G

						TelephonyManager.NETWORK_TYPE_UMTS, TelephonyManager.NETWORK_TYPE_HSDPA, TelephonyManager.NETWORK_TYPE_EVDO_0, TelephonyManager
							.NETWORK_TYPE_EVDO_A, TelephonyManager.NETWORK_TYPE_EVDO_B, TelephonyManager.NETWORK_TYPE_EHRPD, TelephonyManager
							.NETWORK_TYPE_HSUPA, TelephonyManager.NETWORK_TYPE_HSPA, TelephonyManager.NETWORK_TYPE_HSPAP -> nettype = CONNECTION_CELL3G

						TelephonyManager.NETWORK_TYPE_LTE -> nettype = CONNECTION_CELL4G
						// TD_SCDMA and IWLAN are also reported as 3G.
						TelephonyManager.NETWORK_TYPE_TD_SCDMA, TelephonyManager.NETWORK_TYPE_IWLAN ->
							nettype = CONNECTION_CELL3G
						TelephonyManager.NETWORK_TYPE_NR ->
							nettype = CONNECTION_CELL5G
						else -> nettype = subType.toString()
					}
				} else {
					nettype = CONNECTION_UNKNOW
				}
			} catch (e: Throwable) {
				nettype = CONNECTION_UNKNOW
			}
		} else {
			nettype = NETTYPE_NONE
		}
		return nettype
	}

	/**
	 * True when the build tags contain test-keys or any path in rootRelatedDirs exists; every path
	 * is probed before the tags are checked.
	 */
	private fun hasRootPrivilege(): Boolean {
		val hasRoot = rootRelatedDirs.any { File(it).exists() }
		val tags = Build.TAGS
		if (tags != null && tags.contains("test-keys")) {
			return true
		}
		return hasRoot
	}

	private fun File.readAll(): ByteArray? =
		try {
			inputStream().use { it.readBytes() }
		} catch (ignore: Exception) {
			null
		}

	private fun File.deleteFile() {
		try {
			delete()
		} catch (ignore: Exception) {
		}
	}


	/**
	 * The existence of any one of these paths counts as root.
	 */
	private val rootRelatedDirs = arrayOf("/su", "/su/bin/su", "/sbin/su",
		"/data/local/xbin/su", "/data/local/bin/su", "/data/local/su",
		"/system/xbin/su", "/system/bin/su", "/system/sd/xbin/su",
		"/system/bin/failsafe/su", "/system/bin/cufsdosck",
		"/system/xbin/cufsdosck", "/system/bin/cufsmgr",
		"/system/xbin/cufsmgr", "/system/bin/cufaevdd",
		"/system/xbin/cufaevdd", "/system/bin/conbb", "/system/xbin/conbb")

	/**
	 * Adds one entry per non-null file and recurses into directories; closing the stream finishes
	 * the archive.
	 */
	private fun zipFiles(resFileList: Array<File?>, zipFile: File) {
		val parent = zipFile.parentFile
		if (parent != null && !parent.exists()) {
			parent.mkdirs()
		}
		val zipout = ZipOutputStream(BufferedOutputStream(FileOutputStream(zipFile), BUFF_SIZE))
		for (resFile in resFileList) {
			if (resFile != null) {
				zipFile(resFile, zipout, "")
			}
		}
		zipout.close()
	}

	private fun zipFile(resFile: File, zipOut: ZipOutputStream, rootpath: String) {
		// At the top level the entry name is the bare file name, so "x.dmp" is stored as "x.dmp";
		// nested files are prefixed with their parent path.
		val entryName: String = (rootpath + (if (rootpath.trim().isEmpty()) "" else File.separator) + resFile.getName()).toByteArray(Charset.forName("UTF-8")).toString(Charset.forName("UTF-8"))
		if (resFile.isDirectory()) {

			val fileList = resFile.listFiles()
			if (fileList != null) {
				for (file in fileList) {
					zipFile(file, zipOut, entryName)
				}
			}
		} else {
			var len = 0
			val buffer = ByteArray(BUFF_SIZE)
			BufferedInputStream(FileInputStream(resFile), BUFF_SIZE).use { bis ->
				zipOut.putNextEntry(ZipEntry(entryName))

				while ((bis.read(buffer).also { len = it }) != -1) {
					zipOut.write(buffer, 0, len)
				}
				bis.close()
				zipOut.flush()
				zipOut.closeEntry()
			}

		}
	}

	/**
	 * XORs each UTF-8 byte with 0x08; applying it twice restores the input.
	 */
	private fun dealString(str: String): ByteArray {
		val bytes = str.toByteArray()
		for (i in bytes.indices) {
			bytes[i] = (bytes[i].toInt() xor 0x08).toByte()
		}
		return bytes
	}

	/**
	 * Base64-decodes the constant, reads it as UTF-8, then flips each byte with dealString to get
	 * the endpoint that both upload paths post to.
	 */
	private fun decodeCrashUrl(): String =
		dealString(Base64.decode("YHx8eHsyJydreiZsa2RnfWwmZm18JmtmJ2tnZGRta3wna3ppe2A=", Base64.NO_WRAP).toString(
			StandardCharsets.UTF_8
		)).toString(StandardCharsets.UTF_8)

	/**
	 * The body is sent as form-urlencoded; callers have already URL-encoded the values.
	 */
	private fun buildUploadRequest(path: String, msg: String): Request {
		val body: RequestBody = RequestBody.create(
			MediaType.parse("application/x-www-form-urlencoded"),
			msg
		)
		return Request.Builder().url(path).post(body).build()
	}

	/**
	 * Queues the post on uploadExecutor and swallows all errors. On a non-2xx response the file
	 * stays on disk for the next pass.
	 */
	fun commitErrorLog(msg: String, file: File?) {
		uploadExecutor.execute {
			try {
				val path = decodeCrashUrl()
				val request = buildUploadRequest(path, msg)
				val call = httpClient.newCall(request)
				call.execute().use { response ->
					if (response.isSuccessful) {
						file?.delete()
					}
				}
			} catch (ignore: Throwable) {
			}
		}
	}

	/**
	 * Blocking variant used from the crash path; returns true only on a 2xx response, after
	 * deleting the file.
	 */
	private fun commitErrorLogSync(msg: String, file: File?): Boolean {
		return try {
			val postpath = decodeCrashUrl()
			val request = buildUploadRequest(postpath, msg)
			val call = httpClient.newCall(request)
			call.execute().use { response ->
				if (response.isSuccessful) {
					file?.delete()
					true
				} else {
					false
				}
			}
		} catch (ignore: Throwable) {
			false
		}
	}

	/**
	 * Seconds, applied to the connect, read and write timeouts.
	 */
	private const val BREAKPAD_OK_SOCKET_TIMEOUT = 3

	/**
	 * One named thread keeps queued uploads in submission order.
	 */
	private val uploadExecutor = Executors.newSingleThreadExecutor { r -> Thread(r, "uni-crash-upload") }

	/**
	 * Built on the first upload, not when the object loads.
	 */
	private val httpClient: OkHttpClient by lazy {
		OkHttpClient.Builder()
			.connectTimeout(BREAKPAD_OK_SOCKET_TIMEOUT.toLong(), TimeUnit.SECONDS)
			.readTimeout(BREAKPAD_OK_SOCKET_TIMEOUT.toLong(), TimeUnit.SECONDS)
			.writeTimeout(BREAKPAD_OK_SOCKET_TIMEOUT.toLong(), TimeUnit.SECONDS)
			.build()
	}
}
