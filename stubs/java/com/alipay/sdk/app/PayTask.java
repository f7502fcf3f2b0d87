// Stand-in for the Alipay SDK, which is not served: a billing stand-in that answers every
// payment as not paid (a resultStatus other than "9000", with a memo).
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

	public PayTask(Activity activity) {
	}

	public Map<String, String> payV2(String orderInfo, boolean showLoading) {
		Map<String, String> result = new HashMap<String, String>();
		result.put("resultStatus", "6001");
		result.put("memo", "支付未完成");
		result.put("result", "");
		return result;
	}
}
