/*
 * Bridges a request and its result. start stores the intent and callback under a new id and
 * launches this activity, which starts the intent for a result, passes the outcome to the stored
 * callback once and finishes. The pending map lives in the companion object, so it survives a
 * recreated activity but not a new process; a missing id simply finishes.
 */
package uts.sdk.modules.DCloudUniMedia

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle

/**
 * A transparent activity that starts the picker or the camera for a result on behalf of a media
 * function, hands the result back to it and closes. Nothing else in the runtime receives activity
 * results, so this is how the module gets them.
 */
class MediaPickerActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity has already started its request, and starting it again would open a
        // second picker.
        if (savedInstanceState != null) return
        val request = pending[intent.getIntExtra(EXTRA_REQUEST, -1)] ?: return finish()
        try {
            startActivityForResult(request.first, REQUEST_CODE)
        } catch (e: ActivityNotFoundException) {
            deliver(RESULT_NO_APP, null)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE) deliver(resultCode, data)
    }

    private fun deliver(resultCode: Int, data: Intent?) {
        finish()
        // Removing the entry before invoking it means each callback runs at most once.
        pending.remove(intent.getIntExtra(EXTRA_REQUEST, -1))?.second?.invoke(resultCode, data)
    }

    companion object {
        /** The result code given when no installed app handles the request. */
        const val RESULT_NO_APP = RESULT_FIRST_USER
        private const val REQUEST_CODE = 0x4d45
        private const val EXTRA_REQUEST = "uni-media.request"
        private val pending = HashMap<Int, Pair<Intent, (Int, Intent?) -> Unit>>()
        private var nextRequest = 1

        /** Starts request from activity; onResult gets the result code and data once. */
        fun start(activity: Activity, request: Intent, onResult: (Int, Intent?) -> Unit) {
            val id = nextRequest++
            pending[id] = Pair(request, onResult)
            activity.startActivity(Intent(activity, MediaPickerActivity::class.java).putExtra(EXTRA_REQUEST, id))
        }
    }
}
