/*
 * Exercises the uts-progressNotification module through UTSBridge by method index: 2 shows or
 * updates the progress notification, 4 replaces it with a finished one and 3 cancels it. Index 0
 * returns a handle to a TransparentActivity, and index 1 runs one that was registered. setUp
 * launches the app and keeps Robolectric's shadow of the notification manager, and shown()
 * requires exactly one notification to be posted. tap() follows the notification's content intent
 * into TransparentActivity, which must run the last onClick given and finish; clicks counts those
 * runs.
 */
package uts.sdk.modules.utsProgressNotification

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import io.dcloud.uniappxv.launchMain
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSInstanceHandle
import io.dcloud.uts._uO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNotificationManager

@RunWith(RobolectricTestRunner::class)
class ProgressNotificationTest {
    private var clicks = 0
    private val onClick = UTSCallback<Any?> { clicks++ }
    private lateinit var manager: ShadowNotificationManager

    @Before
    fun setUp() {
        launchMain()
        val app = RuntimeEnvironment.getApplication()
        manager = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    }

    private fun shown(): Notification = manager.allNotifications.single()

    /** Taps the notification: its intent opens TransparentActivity. */
    private fun tap(): Boolean {
        // savedIntent is the intent the PendingIntent was made from, so building the activity with
        // it does what the system does on a tap.
        val intent = shadowOf(shown().contentIntent).savedIntent
        return Robolectric.buildActivity(TransparentActivity::class.java, intent).setup().get().isFinishing
    }

    @Test
    fun createShowsThenUpdatesOneProgressNotificationAndTapRunsOnClick() {
        UTSBridge.invoke("uts-progressNotification", 2, _uO("title" to "Download", "content" to "a.zip", "progress" to 30, "onClick" to onClick))
        // This call has no title, and the shown title is App, so a call without a title does not
        // keep an earlier one; single() also shows the update replaced the first notification.
        UTSBridge.invoke("uts-progressNotification", 2, _uO("content" to "a.zip", "progress" to 60, "onClick" to onClick))
        val extras = shown().extras
        assertEquals(60, extras.getInt(Notification.EXTRA_PROGRESS))
        assertEquals("App", extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        // FLAG_ONGOING_EVENT keeps a running progress notification from being swiped away.
        assertTrue(shown().flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals(PROGRESS_NOTIFICATION_CHANNEL, (manager.notificationChannels.single() as android.app.NotificationChannel).id)
        assertTrue(tap())
        assertEquals(1, clicks)
    }

    @Test
    fun finishReplacesTheProgressNotification() {
        UTSBridge.invoke("uts-progressNotification", 2, _uO("content" to "a.zip", "progress" to 30))
        UTSBridge.invoke("uts-progressNotification", 4, _uO("title" to "Done", "content" to "a.zip", "onClick" to onClick))
        assertEquals("Done", shown().extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        // A progress max of 0 shows the finished notification carries no progress bar.
        assertEquals(0, shown().extras.getInt(Notification.EXTRA_PROGRESS_MAX))
        assertEquals(0, shown().flags and Notification.FLAG_ONGOING_EVENT)
        assertTrue(tap())
        assertEquals(1, clicks)
    }

    @Test
    fun cancelRemovesIt() {
        UTSBridge.invoke("uts-progressNotification", 2, _uO("content" to "a.zip", "progress" to 30, "onClick" to onClick))
        // Method 3 takes no argument; badCallsThrow shows that passing one throws.
        UTSBridge.invoke("uts-progressNotification", 3)
        assertEquals(0, manager.allNotifications.size)
    }

    @Test
    fun transparentActivityThroughTheBridge() {
        val handle = UTSBridge.invoke("uts-progressNotification", 0) as UTSInstanceHandle
        // The handle's id is the key of the new TransparentActivity in UTSBridge.instances.
        assertTrue(UTSBridge.instances[handle.id] is TransparentActivity)
        // onCreate needs an activity that Android has attached, as the one a tap opens.
        UTSBridge.invoke("uts-progressNotification", 2, _uO("content" to "a.zip", "progress" to 30, "onClick" to onClick))
        // get() without setup leaves the activity uncreated; method 1 then runs it, calling the
        // onClick from the call above and finishing it.
        val activity = Robolectric.buildActivity(TransparentActivity::class.java).get()
        UTSBridge.invoke("uts-progressNotification", 1, UTSBridge.registerJavaScriptClassInstance(activity))
        assertEquals(1, clicks)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun badCallsThrow() {
        // Method 3 given an argument, method 2 given none and method 5 all throw UTSError.
        assertThrows(UTSError::class.java) { UTSBridge.invoke("uts-progressNotification", 3, 1) }
        assertThrows(UTSError::class.java) { UTSBridge.invoke("uts-progressNotification", 2) }
        assertThrows(UTSError::class.java) { UTSBridge.invoke("uts-progressNotification", 5) }
    }
}
