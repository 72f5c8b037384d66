/*
 * Feeds WXEntryActivity intents built by the WeChat open SDK's own sender, in the form WeChat
 * delivers them, and checks how the activity answers each one. setUp launches the main app and
 * listens on both WeChat events, recording every payload in events, and tearDown removes those
 * listeners. Each test builds an SDK response or request and fills a bundle with its toBundle. It
 * passes that bundle through fromWeChat, then either opens the activity with the intent or hands
 * it to an activity already running. Finally it checks the one event emitted, or the activity
 * started, and that the activity finishes.
 */
package uts.sdk.modules.DCloudUniWeixinCommon

import android.content.Intent
import android.os.Bundle
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelpay.PayResp
import io.dcloud.uniapp.extapi.`$off`
import io.dcloud.uniapp.extapi.`$on`
import io.dcloud.uniappxv.UniLaunchProxyActivity
import io.dcloud.uniappxv.launchMain
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// The SDK's classes carry no stack map frames (the JVM verifier rejects them); instrumented
// classes get their frames computed.
@Config(instrumentedPackages = ["com.tencent.mm.opensdk"])
@RunWith(RobolectricTestRunner::class)
class WXEntryActivityTest {
    /**
     * Each emitted event as its name paired with the listener's first argument, which must be a
     * UTSJSONObject or the cast in setUp throws.
     */
    private val events = ArrayList<Pair<String, UTSJSONObject>>()
    private val names = listOf("uni-oauth-weixin", "uni-share-weixin")

    @Before
    fun setUp() {
        launchMain()
        for (name in names) `$on`(name, UTSCallback<Any?> { events.add(name to it[0] as UTSJSONObject) })
    }

    @After
    fun tearDown() {
        for (name in names) `$off`(name)
    }

    /** The intent WeChat sends to the app's entry activity, made by the SDK's own sender. */
    private fun fromWeChat(fill: (Bundle) -> Unit): Intent {
        val app = RuntimeEnvironment.getApplication()
        val args = MMessageActV2.Args()
        args.targetPkgName = app.packageName
        args.content = "weixin://sendresp"
        args.bundle = Bundle().also(fill)
        // MMessageActV2.send starts the target package's entry activity; Robolectric records the
        // start rather than running it, so nextStartedActivity returns that intent.
        MMessageActV2.send(app, args)
        val intent = shadowOf(app).nextStartedActivity
        // Checks that the SDK addressed the wxapi.WXEntryActivity under the app's package, so a
        // mismatch fails here rather than in the later asserts.
        assertEquals(app.packageName + ".wxapi.WXEntryActivity", intent.component!!.className)
        // WeChat marks what it sends with its token.
        return intent.putExtra(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG)
    }

    /**
     * setup() runs the activity through onCreate, onStart and onResume, so it has handled the
     * intent before the caller looks at events.
     */
    private fun open(intent: Intent) =
        Robolectric.buildActivity(WXEntryActivity::class.java, intent).setup()

    @Test
    fun authAnswerEmitsOauthEventAndFinishesWithoutAnimation() {
        val resp = SendAuth.Resp()
        resp.code = "c1"
        resp.state = "s1"
        resp.lang = "en"
        resp.country = "GB"
        resp.url = "u"
        resp.authResult = true
        val activity = open(fromWeChat(resp::toBundle)).get()
        val (name, data) = events.single()
        assertEquals("uni-oauth-weixin", name)
        // errCode was never set, so it keeps the int default 0, the same value as ERR_OK.
        assertEquals(listOf(0, "c1", "s1", "en", "GB", "u", true),
            listOf("errCode", "code", "state", "lang", "country", "url", "authResult").map { data[it] })
        assertTrue(activity.isFinishing)
        // 0 is what the shadow reports both when no transition was set and when one of 0 was.
        assertEquals(0, shadowOf(activity).pendingTransitionEnterAnimationResourceId)
    }

    @Test
    fun shareAnswerThroughOnNewIntentEmitsShareEvent() {
        // The activity is created from an empty intent, so the answer only arrives through
        // onNewIntent; events.single below also proves the empty intent emitted nothing.
        val controller = open(Intent())
        val resp = SendMessageToWX.Resp()
        resp.transaction = "t1"
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL
        resp.errStr = "cancelled"
        // newIntent hands the intent to onNewIntent of the running activity, not to a new
        // instance.
        controller.newIntent(fromWeChat(resp::toBundle))
        val (name, data) = events.single()
        assertEquals("uni-share-weixin", name)
        assertEquals(listOf("t1", BaseResp.ErrCode.ERR_USER_CANCEL, "cancelled"), listOf("transaction", "errCode", "errStr").map { data[it] })
        assertTrue(controller.get().isFinishing)
    }

    @Test
    fun messageFromWeChatOpensLaunchProxy() {
        val req = ShowMessageFromWX.Req()
        req.message = WXMediaMessage().also { it.messageExt = "myapp://detail?id=1" }
        val activity = open(fromWeChat(req::toBundle)).get()
        // The activity forwards messageExt as the data of a VIEW intent addressed to
        // UniLaunchProxyActivity.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(UniLaunchProxyActivity::class.java.name, started.component!!.className)
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("myapp://detail?id=1", started.dataString)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun answerOfAnotherTypeEmitsNothing() {
        // A PayResp is an answer the activity turns into no event, yet it must still finish.
        val activity = open(fromWeChat(PayResp()::toBundle)).get()
        assertEquals(0, events.size)
        assertTrue(activity.isFinishing)
    }
}
