/*
 * Tracks the soft keyboard over one root view and forwards its height and animation to registered
 * clients, with at most one shared instance held by the companion. acquire reuses the instance for
 * the same root view or destroys it and builds a new one, and each client is registered once. A
 * global layout listener measures the raw keyboard height, converts it to page units and posts a
 * show or hide runnable, so only the last layout in a burst reaches the clients. On Android R and
 * later an insets animation callback also sends begin, progress and end events. setFocusedClient
 * and notifyBlur choose which client gets events, and removing the last client detaches every
 * listener.
 */
package uts.sdk.modules.DCloudUniForm

import android.graphics.Rect
import android.os.Build
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowInsetsAnimation
import io.dcloud.uts.UTSArray
import io.dcloud.uts.compareTo
import io.dcloud.uts.dec
import io.dcloud.uts.inc
import io.dcloud.uts.minus
import io.dcloud.uts.numberEquals

class UniAndroidKeyboardManager private constructor(private val rootView: View) {
	private val clients = UTSArray<UniAndroidKeyboardClient>()
	private var keyboardShowRunnable: Runnable? = null
	private var keyboardHideRunnable: Runnable? = null
	/**
	 * Starts at -1, and destroy resets it to -1, so a first measured raw height of 0 still counts
	 * as a change.
	 */
	private var lastRawKeyboardHeight: Number = -1
	/**
	 * Written by the layout listener and copied into keyboardHeight only when the show runnable
	 * runs.
	 */
	private var pendingKeyboardHeight: Number = 0
	private var activeClient: UniAndroidKeyboardClient? = null
	private var pendingBlurClient: UniAndroidKeyboardClient? = null
	var keyboardHeight: Number = 0
		private set
	/**
	 * Last height sent to clients; both runnables compare against it so the same height is never
	 * sent twice in a row.
	 */
	private var lastDispatchedKeyboardHeight: Number = 0
	private var globalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
	private var insetsAnimationCallback: WindowInsetsAnimation.Callback? = null
	private var destroyed: Boolean = false

	fun isObservingRootView(rootView: View): Boolean {
		return !this.destroyed && this.rootView === rootView
	}

	/**
	 * Clearing pendingBlurClient means a client blurred earlier no longer gets the final zero
	 * height once another client takes focus.
	 */
	fun setFocusedClient(client: UniAndroidKeyboardClient) {
		this.registerClient(client)
		this.activeClient = client
		this.pendingBlurClient = null
	}

	fun notifyBlur(client: UniAndroidKeyboardClient) {
		if (this.activeClient === client) {
			this.activeClient = null
			// Keep the client until the keyboard is actually hidden so it still receives the final height.
			if (this.keyboardHeight > 0) {
				this.pendingBlurClient = client
			} else {
				this.pendingBlurClient = null
			}
			return
		}
		// A client already waiting for the hide event is dropped if the keyboard is already down.
		if (this.pendingBlurClient === client && this.keyboardHeight <= 0) {
			this.pendingBlurClient = null
		}
	}

	fun unregisterClient(client: UniAndroidKeyboardClient) {
		// Walks backwards so splice does not shift entries not yet visited, and removes every copy
		// of the client.
		var index = this.clients.length - 1
		while (index >= 0) {
			if (this.clients[index] === client) {
				this.clients.splice(index, 1)
			}
			index--
		}
		if (this.activeClient === client) {
			this.activeClient = null
		}
		if (this.pendingBlurClient === client) {
			this.pendingBlurClient = null
		}
		// With no clients left the manager destroys itself, and a later acquire builds a new one.
		if (numberEquals(this.clients.length, 0)) {
			this.destroy()
		}
	}

	private fun registerClient(client: UniAndroidKeyboardClient) {
		var index: Number = 0
		while (index < this.clients.length) {
			if (this.clients[index] === client) {
				return
			}
			index++
		}
		this.clients.push(client)
	}

	private fun observeKeyboardLayout() {
		val self = this
		// Runs after layout settles: it applies the pending height and sends it only when positive
		// and different from the last height sent.
		keyboardShowRunnable = object : Runnable {
			override fun run() {
				self.keyboardHeight = self.pendingKeyboardHeight
				if (self.keyboardHeight <= 0) {
					return
				}
				if (numberEquals(self.lastDispatchedKeyboardHeight, self.keyboardHeight)) {
					return
				}
				self.lastDispatchedKeyboardHeight = self.keyboardHeight
				self.dispatchKeyboardHeightChanged(self.keyboardHeight, 0)
			}
		}
		// Resets both heights, but sends 0 only if a positive height was sent before.
		keyboardHideRunnable = object : Runnable {
			override fun run() {
				self.pendingKeyboardHeight = 0
				self.keyboardHeight = 0
				if (self.lastDispatchedKeyboardHeight <= 0) {
					return
				}
				self.lastDispatchedKeyboardHeight = 0
				self.dispatchKeyboardHeightChanged(0, 0)
			}
		}
		globalLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
			override fun onGlobalLayout() {
				val rect = Rect()
				self.rootView.getWindowVisibleDisplayFrame(rect)
				val rootHeight = self.rootView.height
				val rawKeyboardHeight = resolveAndroidRawKeyboardHeight(self.rootView, rect)
				// Layout passes that leave the raw height unchanged do nothing.
				if (numberEquals(rawKeyboardHeight, self.lastRawKeyboardHeight)) {
					return
				}
				self.lastRawKeyboardHeight = rawKeyboardHeight
				self.pendingKeyboardHeight = resolveAndroidKeyboardHeightInPage(
					rawKeyboardHeight,
					rootHeight,
					self.resolveLogicalWindowHeight()
				)
				// The keyboard counts as shown once it covers more than a fifth of the root view.
				if (rootHeight > 0 && rawKeyboardHeight > (rootHeight / 5)) {
					// Example: with a root height of 2000 the limit is 400, so a raw height of 800
					// posts show and 100 posts hide. Each branch cancels the other runnable and
					// reposts its own.
					self.keyboardHideRunnable?.let { self.rootView.removeCallbacks(it) }
					self.keyboardShowRunnable?.let {
						self.rootView.removeCallbacks(it)
						self.rootView.post(it)
					}
					return
				}
				self.keyboardShowRunnable?.let { self.rootView.removeCallbacks(it) }
				self.keyboardHideRunnable?.let {
					self.rootView.removeCallbacks(it)
					self.rootView.post(it)
				}
			}
		}
		rootView.viewTreeObserver.addOnGlobalLayoutListener(this.globalLayoutListener!!)
	}

	private fun observeImeAnimation() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
			return
		}
		// The last lambda tells the callback whether the keyboard currently counts as shown.
		this.insetsAnimationCallback = UniAndroidImeAnimationCallback(
			{
				this.dispatchKeyboardAnimationBegin()
			},
			{ progress ->
				this.dispatchKeyboardAnimationProgress(progress)
			},
			{ hidden ->
				this.dispatchKeyboardAnimationEnd(hidden)
			},
			{
				this.keyboardHeight > 0
			}
		)
		rootView.setWindowInsetsAnimationCallback(this.insetsAnimationCallback)
	}

	private fun dispatchKeyboardAnimationBegin() {
		this.activeClient?.onKeyboardAnimationBegin()
	}

	private fun dispatchKeyboardAnimationProgress(progress: Number) {
		this.activeClient?.onKeyboardAnimationProgress(progress)
	}

	private fun dispatchKeyboardAnimationEnd(hidden: Boolean) {
		this.activeClient?.onKeyboardAnimationEnd(hidden)
	}

	private fun dispatchKeyboardHeightChanged(height: Number, duration: Number) {
		// A focused client receives every height. With no focused client, only a zero height goes
		// to the pending blurred client, once, and then it is cleared.
		if (this.activeClient != null) {
			this.activeClient!!.onKeyboardHeightChangedFromManager(height, duration)
			return
		}
		if (height <= 0 && this.pendingBlurClient != null) {
			val client = this.pendingBlurClient!!
			this.pendingBlurClient = null
			client.onKeyboardHeightChangedFromManager(0, duration)
		}
	}

	/**
	 * Taken from the first registered client, or 0 when there are none.
	 */
	private fun resolveLogicalWindowHeight(): Number {
		if (numberEquals(this.clients.length, 0)) {
			return 0
		}
		return this.clients[0].getKeyboardLogicalWindowHeight()
	}

	/**
	 * Sets destroyed so isObservingRootView returns false, removes the callbacks and pending
	 * runnables, and clears sharedManager if this is the shared instance.
	 */
	private fun destroy() {
		this.destroyed = true
		if (this.insetsAnimationCallback != null) {
			rootView.setWindowInsetsAnimationCallback(null)
			this.insetsAnimationCallback = null
		}
		if (this.globalLayoutListener != null) {
			rootView.viewTreeObserver.removeOnGlobalLayoutListener(this.globalLayoutListener!!)
		}
		if (this.keyboardShowRunnable != null) {
			rootView.removeCallbacks(this.keyboardShowRunnable!!)
		}
		if (this.keyboardHideRunnable != null) {
			rootView.removeCallbacks(this.keyboardHideRunnable!!)
		}
		this.clients.length = 0
		this.activeClient = null
		this.pendingBlurClient = null
		this.keyboardHeight = 0
		this.lastRawKeyboardHeight = -1
		this.lastDispatchedKeyboardHeight = 0
		this.pendingKeyboardHeight = 0
		this.globalLayoutListener = null
		this.keyboardShowRunnable = null
		this.keyboardHideRunnable = null
		if (sharedManager === this) {
			sharedManager = null
		}
	}

	init {
		this.observeKeyboardLayout()
		this.observeImeAnimation()
	}

	companion object {
		private var sharedManager: UniAndroidKeyboardManager? = null

		fun acquire(rootView: View, client: UniAndroidKeyboardClient): UniAndroidKeyboardManager {
			if (sharedManager != null && sharedManager!!.rootView === rootView) {
				sharedManager!!.registerClient(client)
				return sharedManager!!
			}
			// Moving to another root view destroys the old manager, and its clients are dropped
			// without notice.
			if (sharedManager != null) {
				sharedManager!!.destroy()
			}
			sharedManager = UniAndroidKeyboardManager(rootView)
			sharedManager!!.registerClient(client)
			return sharedManager!!
		}
	}
}
