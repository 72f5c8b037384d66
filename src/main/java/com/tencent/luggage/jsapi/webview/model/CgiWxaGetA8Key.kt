/*
 * Binds the TdiCgi base to one fixed endpoint: both the command id and the path come from
 * IlinkGetA8KeyUrlType.MAIN, and the path is that type name appended to CGI_BASE_URL. Since the
 * class is open and override members stay open, subclasses can replace either value, while the
 * companion holds integer codes and the base path.
 */
package com.tencent.luggage.jsapi.webview.model

import com.tencent.luggage.login.TdiCgi

import oWLTQ.FNWLm.x0.DQad5 as WxaDefGetA8KeyResp

open class CgiWxaGetA8Key : TdiCgi<WxaDefGetA8KeyReq, WxaDefGetA8KeyResp>() {

    override fun getCmdId(): Int {
        return IlinkGetA8KeyUrlType.MAIN.getCmdId()
    }

    override fun getUrl(): String {
        val typeName = IlinkGetA8KeyUrlType.MAIN.getTypeName()
        // The template adds no separator, so the trailing slash of CGI_BASE_URL is what divides
        // base and type name.
        return "$CGI_BASE_URL$typeName"
    }

    companion object {
        const val MMGETA8KEY_OPENAPI: Int = 1
        const val MMGETA8KEY_REDIRECT: Int = 2
        const val MMGETA8KEY_QZONE: Int = 3
        const val MMGETA8KEY_SCENE_QRCODE: Int = 4
        const val MMSCAN_QRCODE_APP_PROFILE: Int = 26
        const val MMGETA8KEY_SCENE_WXAPP: Int = 49
        const val MMGETA8KEY_SCENE_WXAPP_DEBUG: Int = 55
        const val MM_ERR_FORCE_REDIRECT: Int = -2005
        const val MM_GETA8KEY_REASON_UNKNOWN: Int = -1
        const val MM_GETA8KEY_REASON_FIRST: Int = 0
        const val MM_GETA8KEY_REASON_GET_PERMISSION: Int = 1
        const val MM_GETA8KEY_REASON_WECHAT_REDIRECT: Int = 2
        const val MM_GETA8KEY_REASON_IFRAME_INTERCEPT: Int = 5
        const val MM_GETA8KEY_REASON_PUSH_STATE: Int = 6
        const val MM_GETA8KEY_REASON_JSAPI: Int = 7
        const val MM_GETA8KEY_REASON_FORCE_SYNC_CALL: Int = 8
        const val MM_GETA8KEY_REASON_AFTER_OAUTH: Int = 9
        const val MM_GETA8KEY_REASON_FIRST_ASYNC: Int = 10
        const val CGI_BASE_URL: String = "/ilink/ilinkapp/mm/"
    }
}
