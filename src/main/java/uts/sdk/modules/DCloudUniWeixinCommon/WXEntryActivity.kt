/*
 * Receives callbacks from the WeChat open SDK in a short-lived activity and passes them on as uni
 * events. onCreate and onNewIntent hand the incoming intent to the IWXAPI instance, which calls
 * back onResp or onReq on this object. Login and share results are emitted as "uni-oauth-weixin"
 * or "uni-share-weixin" events, and a message shown from WeChat relaunches the app through its
 * proxy activity. Both callbacks finish the activity without a transition animation.
 */
package uts.sdk.modules.DCloudUniWeixinCommon

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle

import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import io.dcloud.uniapp.extapi.`$emit`
import io.dcloud.uts._uO

class WXEntryActivity : Activity(), IWXAPIEventHandler {
	private var api: IWXAPI? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// The app id comes from the WX_APPID meta-data entry in the application manifest.
		this.api = WXAPIFactory.createWXAPI(this, this.getWXAppId())
		this.api?.handleIntent(this.getIntent(), this)
	}

	override fun onNewIntent(intent: Intent) {
		super.onNewIntent(intent)
		// Replacing the stored intent makes later getIntent calls return this newer intent instead
		// of the one that first started the activity.
		setIntent(intent)
		this.api?.handleIntent(intent, this)
	}

	override fun onResp(resp: BaseResp) {
		// 1: 授权登录结果，2: 分享结果
		if (resp.type == ConstantsAPI.COMMAND_SENDAUTH) {
			if (resp is SendAuth.Resp) {
				`$emit`(
					"uni-oauth-weixin",
					_uO(
						"errCode" to resp.errCode,
						"authResult" to resp.authResult,
						"code" to resp.code,
						"country" to resp.country,
						"lang" to resp.lang,
						"state" to resp.state,
						"url" to resp.url
					)
				)
			}
		} else if (resp.type == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
			`$emit`(
				"uni-share-weixin",
				_uO(
					"transaction" to resp.transaction,
					"errCode" to resp.errCode,
					"errStr" to resp.errStr
				)
			)
		}

		// Reached for every response type, including ones that emit nothing, so the activity never
		// stays open after a response.
		this.finish()
		this.overridePendingTransition(0, 0)
	}

	override fun onReq(req: BaseReq) {
		if (req is ShowMessageFromWX.Req) {
			val intent = Intent()
			intent.setClassName(this.getPackageName(), "io.dcloud.uniappxv.UniLaunchProxyActivity")
			// A non-empty messageExt is parsed as a URI and sent as ACTION_VIEW data. Otherwise
			// the proxy activity starts with a bare intent.
			val ext = req.message?.messageExt
			if (ext != null && ext.length > 0) {
				intent.setAction(Intent.ACTION_VIEW)
				intent.setData(Uri.parse(ext))
			}
			this.startActivity(intent)
		}
		this.finish()
		this.overridePendingTransition(0, 0)
	}

	private fun getWXAppId(): String {
		val appInfo = this.getPackageManager()?.getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA)
		return appInfo?.metaData?.getString("WX_APPID", "") as String
	}
}
