/*
 * Receives payment results from the payment SDK and passes them to the static listener. onCreate
 * builds the API object from the static appid and hands it the launch intent, onNewIntent does the
 * same for later intents, and onResp reports a pay response and then closes the screen.
 */
package com.fensatec.kemusan.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat starts this screen with the payment result. PayUtils.WxPay sets appid and listener
 * before it sends the request.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
	/**
	 * Read only in onCreate, so a value set after the screen exists does not reach its api.
	 */
	public static String appid = "";
	public static OnWxPayListener listener = null;
	private IWXAPI api;

	public interface OnWxPayListener {
		void OnSuccess(String msg);
		void OnError(int code, String msg);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(this, appid);
		api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Keeps getIntent in step with the newest intent, not the one that first started the
		// screen.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		// Responses of other types, and pay responses that arrive with no listener set, are
		// dropped.
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX && listener != null) {
			if (resp.errCode == 0) {
				listener.OnSuccess("支付成功");
			} else {
				listener.OnError(resp.errCode, resp.errStr);
			}
		}
		// Reached for every response, so the screen never stays open after one.
		finish();
	}
}
