/*
 * Wraps a native web view implementation for a web-view element. The constructor builds the
 * implementation from the element's Android activity, binds it as the element's Android view and
 * registers it with the element. It then uses the nearest BODY ancestor's view as the render
 * container. Callbacks from the implementation become element events such as error, loading, load,
 * message and download, and console output from local file pages is relayed to the log. Setters
 * and navigation methods forward through a nullable reference, so they do nothing once destroy has
 * released the activity-result listener and cleared that reference.
 */
package uts.sdk.modules.DCloudUniWebView

import android.content.Intent
import android.net.Uri
import android.view.View
import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uniappxv.runtime.UniEvent
import io.dcloud.uniappxv.runtime.UniNativeViewElement
import io.dcloud.uniappxv.runtime.UniNativeViewEvent
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO
import io.dcloud.uts.console
import io.dcloud.uts.includes
import io.dcloud.uts.indexOf
import io.dcloud.uts.numberEquals
import io.dcloud.uts.slice
import io.dcloud.uts.toString

open class NativeWebView {
	/**
	 * Null only after destroy; each forwarding call uses a safe call, so it becomes a no-op then.
	 */
	open var webViewImpl: NativeWebViewImpl? = null
	/**
	 * Kept so destroy can pass to offAppActivityResult the same lambda instance that was
	 * registered.
	 */
	private var activityResultCallback: ((request: Int, result: Int, data: Intent?) -> Unit)? = null

	constructor(element: UniNativeViewElement) {
		this.webViewImpl = NativeWebViewImpl(element.getAndroidActivity()!!)
		// 监听Activity onActivityResult，转交给webview处理
		this.activityResultCallback = { request: Int, result: Int, data: Intent? ->
			this.webViewImpl?.handleOnActivityResult(request, result, data)
		}
		UTSAndroid.onAppActivityResult(this.activityResultCallback!!)
		// Requires the element to be a UniWebViewElement; the casts here and in every callback
		// throw otherwise.
		element.bindAndroidView((this.webViewImpl as View?)!!)
		(element as UniWebViewElement).setNativeWebView(this)
		// 向上查找父元素，直到body元素，作为webview的渲染容器
		var root: UniElement = element
		// Stops at the first BODY ancestor, or at the topmost ancestor when none has that tag
		// name.
		while (root.getParentElement() != null && root.getTagName() != "BODY") {
			root = root.getParentElement()!!
		}
		this.webViewImpl!!.mRenderContainer = root.getAndroidView()
		// 设置 web-view 事件回调
		this.webViewImpl?.setEventCallback(object: EventCallback {
			override fun onError(errCode: Number, errMsg: String, fullUrl: String) {
				val url: String
				// Remote addresses are cut to scheme plus authority. A page on host h with any
				// path and query reports url as its scheme, "://" and h, while file URLs keep
				// their full path.
				if (!fullUrl.startsWith("file://")) {
					val uri = Uri.parse(fullUrl)
					url = uri.scheme + "://" + uri.authority
				} else {
					url = fullUrl
				}
				// TODO errSubject
				val detail = _uO(
					"errSubject" to "", // 错误主体
					"errCode" to errCode,
					"errMsg" to errMsg,
					"url" to url, // 有问题的资源
					"fullUrl" to fullUrl,
					"src" to fullUrl
				)
				(element as UniWebViewElement).dispatchEvent("error", UniNativeViewEvent("error", detail) as UniEvent)
			}

			override fun onLoading(url: String) {
				(element as UniWebViewElement).dispatchEvent("loading", UniNativeViewEvent("loading", _uO(
					"url" to url,
					"src" to url
				)) as UniEvent)
			}

			// Both load and loaded fire with the same url and src detail, load first.
			override fun onLoad(url: String) {
				(element as UniWebViewElement).dispatchEvent("load", UniNativeViewEvent("load", _uO(
					"url" to url,
					"src" to url
				)) as UniEvent)
				(element as UniWebViewElement).dispatchEvent("loaded", UniNativeViewEvent("loaded", _uO(
					"url" to url,
					"src" to url
				)) as UniEvent)
			}

			override fun onDownload(url: String, userAgent: String, contentDisposition: String, mimetype: String, contentLength: Number) {
				// 派发download事件
				val detail = _uO(
					"url" to url, // 下载链接
					"userAgent" to userAgent, // 用户代理
					"contentDisposition" to contentDisposition, // 服务器指示内容处置
					"mimetype" to mimetype, // 资源的媒体类型
					"contentLength" to contentLength // 文件大小
				)
				(element as UniWebViewElement).dispatchEvent("download", UniNativeViewEvent("download", detail) as UniEvent)
			}

			override fun onMessage(params: String, type: Number) {
				// Type 1 takes the data field of the parsed JSON, or an empty object when parsing
				// yields nothing or the field is missing, and wraps it in a one-element array.
				// Type 2 forwards the whole parsed object as data. Other types are dropped.
				if (numberEquals(type, 1)) {
					val data = JSON.parseObject(params)?.getJSON("data") ?: _uO()
					(element as UniWebViewElement).dispatchEvent("message",
						UniNativeViewEvent("message", _uO(
							"data" to UTSArray.of<UTSJSONObject>(
								data
							)
						)
					)
						as UniEvent)
				} else if (numberEquals(type, 2)) {
					val data = JSON.parseObject(params)
					(element as UniWebViewElement).dispatchEvent("onWebViewServiceMessage",
						UniNativeViewEvent("onWebViewServiceMessage", _uO(
								"data" to data
							)
						) as UniEvent				)
				}
			}

			override fun onContentHeightChange(height: Number) {
				(element as UniWebViewElement).dispatchEvent("contentheightchange", UniNativeViewEvent("contentheightchange", _uO(
					"height" to height
				)) as UniEvent)
			}

			override fun onConsoleMessage(message: String, lineNumber: Number, sourceId: String) {
				if (!sourceId.startsWith("file://")) {
					return
				}
				if (sourceId.includes("/hybrid")) {
					console.log(message + " at " + sourceId.slice(sourceId.indexOf("hybrid")) + ":" + lineNumber.toString(10))
					return
				}
				if (!sourceId.includes("/static")) {
					return
				}
				console.log(message + " at " + sourceId.slice(sourceId.indexOf("static")) + ":" + lineNumber.toString(10))
			}
		})
	}

	public open fun setSrc(src: String?) {
		if (src != null) {
			this.webViewImpl?.loadUrl(src)
		}
	}

	/**
	 * Accepts either typed styles or a plain JSON object. A progress object enables the bar with
	 * its color, a boolean toggles it, and anything else leaves the style unchanged.
	 */
	public open fun setWebViewStyles(styles: Any) {
		if (styles is WebViewStyles) {
			val progress = styles.progress
			if (progress is WebViewProgressStyles) {
				this.webViewImpl?.setProgressStyle(true, progress.color)
			} else if (UTSAndroid.`typeof`(progress) == "boolean") {
				this.webViewImpl?.setProgressStyle(progress as Boolean)
			}
		} else if (styles is UTSJSONObject) {
			val progress = styles["progress"]
			if (progress is UTSJSONObject) {
				this.webViewImpl?.setProgressStyle(true, progress.getString("color"))
			} else if (UTSAndroid.`typeof`(progress) == "boolean") {
				this.webViewImpl?.setProgressStyle(progress as Boolean)
			}
		}
	}

	public open fun setHorizontalScrollBarAccess(access: Boolean) {
		this.webViewImpl?.setHorizontalScrollBarAccess(access)
	}

	public open fun setVerticalScrollBarAccess(access: Boolean) {
		this.webViewImpl?.setVerticalScrollBarAccess(access)
	}

	public open fun setBounces(enable: Boolean) {
		this.webViewImpl?.enableBounces(enable)
	}

	public open fun setNestedScroll(type: String) {
		this.webViewImpl?.setNestedScroll(type)
	}

	public open fun setAssociativeContainer(type: String) {
		this.webViewImpl?.setAssociativeContainer(type)
	}

	public open fun setDarkMode(enable: Boolean) {
		this.webViewImpl?.enableDarkMode(enable)
	}

    public open fun setDisableUserSelectMenu(disable: Boolean) {
		this.webViewImpl?.disableUserSelectMenu(disable)
    }

	public open fun back() {
		this.webViewImpl?.back()
	}

	public open fun forward() {
		this.webViewImpl?.forward()
	}

	public open fun reload() {
		this.webViewImpl?.reload()
	}

	public open fun stop() {
		this.webViewImpl?.stop()
	}

	public open fun evalJS(js: String) {
		this.webViewImpl?.evalJS(js)
	}

	public open fun loadData(options: UniWebViewElementLoadDataOptions) {
		this.webViewImpl?.loadData(options)
	}

	public open fun getContentHeight(): Number {
		// Falls back to 0 once destroy has cleared the implementation.
		return this.webViewImpl?.getContentHeight() ?: 0
	}

	public open fun destroy() {
		// Unregisters first so no activity result reaches the implementation while or after it is
		// destroyed; the null check keeps a second destroy call harmless.
		if (this.activityResultCallback != null) {
			UTSAndroid.offAppActivityResult(this.activityResultCallback!!)
			this.activityResultCallback = null
		}
		this.webViewImpl?.destroy()
		this.webViewImpl = null
		UTSAndroid.destroyInstance(this)
	}
}
