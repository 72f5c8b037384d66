package uts.sdk.modules.utsCopyUri

import android.net.Uri

import io.dcloud.uts.Date
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.toString

import java.io.File
import java.io.FileOutputStream

// 使用 ContentResolver 将 content:// URI 复制到临时文件
val copyUriToTempFile = fun(uriStr: String, suffix: String): String {
	if (!uriStr.startsWith("content://")) {
		return uriStr // 非 content URI 直接返回
	}
	try {
		val activity = UTSAndroid.getUniActivity()!!
		val resolver = activity.contentResolver
		val uri = Uri.parse(uriStr)
		val inputStream = resolver.openInputStream(uri)
		if (inputStream != null) {
			val tempDir = activity.cacheDir
			// The prefix is the current time in milliseconds, so suffix "a.jpg" yields a name like
			// "1234_a.jpg".
			val prefix = Date.now().toString(10)
			val tempFile = File(tempDir, "${prefix}_${suffix}")
			// A suffix such as "../x" would resolve outside the cache directory. In that case the
			// stream is closed and the original URI is returned.
			if (!isInsideDir(tempDir, tempFile)) {
				inputStream.close()
				return uriStr
			}
			// Both streams are closed when the copy fails too.
			inputStream.use {
				FileOutputStream(tempFile).use { outputStream ->
					val buffer = ByteArray(4096)
					var bytesRead: Int
					while (inputStream.read(buffer).also { bytesRead = it } != -1) {
						outputStream.write(buffer, 0, bytesRead)
					}
				}
			}

			return "file://" + tempFile.getAbsolutePath()
		}
	} catch (err: Throwable) {
		// 复制失败时返回原 URI
	}
	return uriStr
}

private fun isInsideDir(dir: File, file: File): Boolean {
	val dirPath = dir.canonicalPath
	val filePath = file.canonicalPath
	// Adding the separator stops a sibling such as "/cache2/f" from passing as inside "/cache".
	return filePath.startsWith(if (dirPath.endsWith(File.separator)) dirPath else dirPath + File.separator)
}
