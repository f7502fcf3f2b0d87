/*
 * Keeps a cached user record and several device identifiers, and drives login, account
 * cancellation and WeChat or Alipay payments against a remote HTTP API. The user record lives in
 * the static user field, mirrored as JSON under the "user" key in SettingManager; login refreshes
 * it, zhuxiao clears it, and the has/is checks reload it from storage when a key is missing.
 * Network calls run on freshly started threads, and results reach the caller through listener
 * callbacks on those threads. Both payment methods share the paying flag, which rejects a second
 * payment while one is open, and the dialog field that tracks the progress dialog. After a
 * store-side success, check asks the server for the order state on a doubling delay until a final
 * answer or the 30-second limit.
 */
package com.fensatec.libs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.fensatec.kemusan.wxapi.WXPayEntryActivity;
import org.cocos2dx.javascript.CryptTool;
import com.fensatec.utils.utils.HttpGet;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.cocos2dx.javascript.SettingManager;
import org.json.JSONException;
import org.json.JSONObject;

public class PayUtils {
    /**
     * Holds the last successful login response; replaced by login, emptied by zhuxiao, and lazily
     * reloaded from the stored "user" string by hasCme, hasVip and isVip.
     */
    public static JSONObject user = new JSONObject();
    /**
     * Created on the first getInstance call, without locking.
     */
    private static PayUtils instance = null;
    /**
     * Sent as the "pro" parameter with every request in this class.
     */
    public static String pro = "kmt";//项目简写
    /**
     * OnSuccess receives the whole server JSON; in this class OnError is always called with code
     * 1.
     */
    public interface OnLoginListener {
        void OnError(int code,String msg);
        void OnSuccess(JSONObject json);
    }
    /**
     * OnSuccess is only called from check once the server confirms the order; OnError covers
     * server, SDK and exception failures.
     */
    public interface OnPayListener {
        void OnError(int code,String msg);
        void OnSuccess(String msg);
    }

    public static PayUtils getInstance() {
        if (instance == null) {
            instance = new PayUtils();
        }
        return instance;
    }

    /**
     * Reloads from storage only when the in-memory record lacks "cme", then tests presence of the
     * key, not its value; a JSON parse failure returns false.
     */
    public boolean hasCme(){
        try {
            if(!user.has("cme")){
                String s = SettingManager.instance().getString("user","");
                if(s.length()>0){
                    user = new JSONObject(s);
                }
            }
            return user.has("cme");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * Same reload rule as hasCme; true as soon as "vip" exists, whatever its value.
     */
    public boolean hasVip(){
        try {
            if(!user.has("vip")){
                String s = SettingManager.instance().getString("user","");
                if(s.length()>0){
                    user = new JSONObject(s);
                }
            }
            return user.has("vip");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * Unlike hasVip, needs the value to be 1: {"vip":0} gives false here but true from hasVip, and
     * a non-numeric value throws inside getInt and ends as false.
     */
    public boolean isVip(){
        try {
            if(!user.has("vip")){
                String s = SettingManager.instance().getString("user","");
                if(s.length()>0){
                    user = new JSONObject(s);
                }
            }
            return user.has("vip") && user.getInt("vip")==1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * Returns the stored id without checking its age; only when nothing is stored does it fall
     * through to getUUID, which also saves the new id.
     */
    public String getUUIDCache(){
        String tuids = SettingManager.instance().getString("uids", "");
        if(tuids.equals("")) {
            tuids = getUUID();
        }
        return tuids;
    }
    /**
     * Never generates anything, so it returns an empty string until getUUID has run once.
     */
    public String getUUIDCacheOnly(){
        return SettingManager.instance().getString("uids", "");
    }
    /**
     * Reuses the stored id while it is under 12 hours (43200 s) old; for example, stored at second
     * 1000 and read at second 40000 gives 39000 < 43200, so it is returned unchanged.
     */
    public String getUUID(){
        String tuids = SettingManager.instance().getString("uids", "");
        int tuidst = SettingManager.instance().getInt("uidst", 0);
        String uids = tuids;
        // Times are whole seconds cast to int; uidst defaults to 0, so a first call with nothing
        // stored always falls through to regeneration.
        if((((int)(System.currentTimeMillis()/1000))-tuidst<12*3600) && !tuids.equals("")){
            return tuids;
        }
        Context ctx = SettingManager.instance().getCtx();
        // ANDROID_ID is read through the context's content resolver below, so the process is ended
        // here when SettingManager holds no context.
        if(ctx==null)System.exit(0);
        UUID uuid = UUID.randomUUID();
        String key = uuid.toString();
        // With no previous id, a hash of a random UUID is stored right away, so an id exists even
        // if the hardware-based step below throws.
        if(tuids.equals("")) uids = CryptTool.getInstance().MD5(key);
        SettingManager.instance().setString("uids",uids);
        SettingManager.instance().setInt("uidst",(int)(System.currentTimeMillis()/1000));
        try {
            // Joins the Build fields and ANDROID_ID with ':' separators; key is only reassigned if
            // the whole expression completes.
            key = Build.BOARD + ":" +
                    Build.BRAND + ":" +
                    Build.CPU_ABI + ":" +
                    Build.DEVICE + ":" +
                    Build.DISPLAY + ":" +
                    Build.HOST + ":" +
                    Build.ID + ":" +
                    Build.MANUFACTURER + ":" +
                    Build.MODEL + ":" +
                    Build.PRODUCT + ":" +
                    Build.TAGS + ":" +
                    Build.TYPE + ":" +
                    Build.USER + ":" +
                    Settings.System.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
            // On success the id becomes a hash of this device fingerprint, so a device gets the
            // same value after each expiry instead of a new random one.
            uids = CryptTool.getInstance().MD5(key);
        }catch (Exception e){
            // If key was never reassigned it still holds the random UUID string, so a first-time
            // id equals the one stored at 124; with an older id present, uids keeps that older
            // value.
            if(tuids.equals("")) uids = CryptTool.getInstance().MD5(key);
        }
        // Rewrites the id and resets the timestamp, starting a new 12-hour reuse window.
        SettingManager.instance().setString("uids",uids);
        SettingManager.instance().setInt("uidst",(int)(System.currentTimeMillis()/1000));
        return uids;
    }
    /**
     * Same Build fields as getUUID but without ANDROID_ID, recomputed on each call and never
     * stored.
     */
    public String getUUIDO2(){
        String key = Build.BOARD + ":" +
                Build.BRAND + ":" +
                Build.CPU_ABI + ":" +
                Build.DEVICE + ":" +
                Build.DISPLAY + ":" +
                Build.HOST + ":" +
                Build.ID + ":" +
                Build.MANUFACTURER + ":" +
                Build.MODEL + ":" +
                Build.PRODUCT + ":" +
                Build.TAGS + ":" +
                Build.TYPE + ":" +
                Build.USER;
        return CryptTool.getInstance().MD5(key);
    }
    /**
     * Builds a digit string from "35" followed by each Build field's length modulo 10; a BRAND of
     * length 7 adds "7" and a MODEL of length 12 adds "2".
     */
    public String getUUIDO(){
        String m_szDevIDShort = "35" +
                Build.BOARD.length()%10 + Build.BRAND.length()%10 +
                Build.CPU_ABI.length()%10 + Build.DEVICE.length()%10 +
                Build.DISPLAY.length()%10 + Build.HOST.length()%10 +
                Build.ID.length()%10 + Build.MANUFACTURER.length()%10 +
                Build.MODEL.length()%10 + Build.PRODUCT.length()%10 +
                Build.TAGS.length()%10 + Build.TYPE.length()%10 +
                Build.USER.length()%10; //13 digits
        // A fixed string, so the low 64 bits of the returned UUID are identical on every device;
        // only the high half, from the digit string's hashCode, varies.
        String serial = "serial";
        //使用硬件信息拼凑出来的15位号码
        return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
    }
    /**
     * Reads "oid" from the stored user JSON rather than the in-memory field; returns an empty
     * string when nothing is stored, the key is absent or parsing fails.
     */
    public String getUUIDP(){
        String oid = "";
        try {
            String s = SettingManager.instance().getString("user","");
            if(s.length()>0){
                JSONObject o = new JSONObject(s);
                if(o.has("oid")){
                    oid = o.getString("oid");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return oid;
    }
    /**
     * Posts key, pro, uid and three device ids to the vipinfo endpoint on a new thread; no request
     * deduplication, so overlapping calls race on user and the stored record.
     */
    public void login(final Activity activity,String uid, final String key, final OnLoginListener listener){
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("key", key);
                    params.put("pro", pro);
                    params.put("uid", uid);
                    params.put("uido2", getUUIDO2());
                    params.put("uido", getUUIDO());
                    params.put("uidp", getUUIDP());
                    String res = HttpGet.post("https://api.appserver.example/api/app/vipinfo", params);
                    // Only responses starting with '{' are parsed; an empty body or an HTML error
                    // page goes to the offline fallback branch.
                    if(res.startsWith("{")) {
                        JSONObject json = new JSONObject(res);
                        int ret = json.getInt("ret");
                        // A nonzero ret reports the server's msg, or an empty string, and leaves
                        // the cached user untouched.
                        if (ret != 0) {
                            listener.OnError(1,json.has("msg")?json.getString("msg"):"");
                            return;
                        }
                        // The listener runs before user and storage are updated, so code inside
                        // OnSuccess that reads user or calls isVip still sees the previous record.
                        listener.OnSuccess(json);
                        user = json;
                        SettingManager.instance().setString("user",json.toString());
                        // num is copied into its own int setting so other code can read it without
                        // parsing the user JSON.
                        if(json.has("num"))SettingManager.instance().setInt("num",json.getInt("num"));
                    }else{
                        // On a non-JSON reply the in-memory user is restored from the last stored
                        // record, keeping VIP checks working, before the error is reported.
                        String s = SettingManager.instance().getString("user","");
                        if(s.length()>0){
                            user = new JSONObject(s);
                            if(user.has("num"))SettingManager.instance().setInt("num",user.getInt("num"));
                        }
                        listener.OnError(1,"服务器请求错误");
                        return;
                    }
                } catch (Exception e) {
                    // Exceptions (network failure, bad JSON, missing ret) take the same restore
                    // path; the inner try keeps a corrupt stored record from blocking the
                    // callback.
                    String s = SettingManager.instance().getString("user","");
                    if(s.length()>0){
                        try {
                            user = new JSONObject(s);
                            if(user.has("num"))SettingManager.instance().setInt("num",user.getInt("num"));
                        }catch (Exception t){
                            t.printStackTrace();
                        }
                    }
                    listener.OnError(1,"异常："+e.getMessage());
                    e.printStackTrace();
                }
            }
        };
        // 必须异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }
    /**
     * Posts to the zhuxiao endpoint with two device ids but, unlike login, without uidp; only a
     * ret of 0 clears the account.
     */
    public void zhuxiao(final Activity activity,String uid, final String key, final OnLoginListener listener){
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("key", key);
                    params.put("pro", pro);
                    params.put("uid", uid);
                    params.put("uido2", getUUIDO2());
                    params.put("uido", getUUIDO());
                    String res = HttpGet.post("https://api.appserver.example/api/app/zhuxiao", params);
                    if(res.startsWith("{")) {
                        JSONObject json = new JSONObject(res);
                        int ret = json.getInt("ret");
                        if (ret != 0) {
                            listener.OnError(1, json.has("msg") ? json.getString("msg") : "");
                            return;
                        }
                        // As in login, the listener runs first; the in-memory user, the stored
                        // "user" string and num are reset afterwards.
                        listener.OnSuccess(json);
                        user = new JSONObject();
                        SettingManager.instance().setString("user","");
                        SettingManager.instance().setInt("num",0);
                    }else{
                        // Failure paths here do not touch the cached or stored user.
                        listener.OnError(1,"服务器请求错误");
                        return;
                    }
                } catch (Exception e) {
                    listener.OnError(1,"异常："+e.getMessage());
                    e.printStackTrace();
                }
            }
        };
        // 必须异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }
    /**
     * Shared by WxPay and AliPay; set on the caller's thread before any work starts and reset on
     * each terminal path, including inside check and the WeChat callback.
     */
    private boolean paying = false;
    public void WxPay(final Activity activity, String uid, double price, String desc, final String key, final OnPayListener listener){
        // A second request while one is open returns silently, with no listener callback.
        if(paying)return;
        paying = true;
        // The dialog is created on the UI thread; later _closeLoading calls are posted to the same
        // UI queue, so they run after this one.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog = new ProgressDialog(activity,AlertDialog.THEME_HOLO_LIGHT);
                dialog.setMessage("创建订单中...");
                dialog.show();
            }
        });
        // 必须异步调用
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // Defaults to "own", replaced by the UMENG_CHANNEL meta-data value when the
                    // package lookup succeeds.
                    String channel = "own";
                    try {
                        ApplicationInfo appInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
                        channel = appInfo.metaData.getString("UMENG_CHANNEL");
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("key", key);
                    params.put("pro", pro);
                    params.put("uid", uid);
                    // The price is sent as Java's double text, e.g. 6 becomes "6.0" and 0.1 stays
                    // "0.1".
                    params.put("price", price+"");
                    params.put("desc", desc);
                    params.put("channel", channel);
                    String res = HttpGet.post("https://api.appserver.example/api/app/wx_prepay", params);
                    if(res.startsWith("{")) {
                        JSONObject json = new JSONObject(res);
                        int ret = json.getInt("ret");
                        if (ret != 0) {
                            paying = false;
                            _closeLoading(activity);
                            // getString throws when "msg" is absent, which lands in the outer
                            // catch and reports the exception text instead.
                            listener.OnError(1, json.getString("msg"));
                            return;
                        }
                        //生成订单信息及签名
                        String appid = json.getString("appid");
                        // Stored statically so WXPayEntryActivity can use the same appid when
                        // WeChat returns the result.
                        WXPayEntryActivity.appid = appid;
                        IWXAPI api =  WXAPIFactory.createWXAPI(activity, appid);
                        api.registerApp(appid);
                        final PayReq request = new PayReq();
                        // Every field comes straight from the server reply, including the
                        // signature, so the client only copies values.
                        request.appId        =json.getString("appid");
                        request.partnerId    =json.getString("partnerid");
                        request.prepayId    =json.getString("prepayid");
                        request.packageValue =json.getString("package");
                        request.nonceStr    =json.getString("noncestr");
                        request.timeStamp    =json.getString("timestamp");
                        request.sign         =json.getString("sign");
                        // The order number the server later looks up in check.
                        final String otno = json.getString("otno");
                        // Installed before sendReq so the result from WeChat finds it; a reported
                        // success does not end the payment but starts server polling after 2000
                        // ms.
                        WXPayEntryActivity.listener = new WXPayEntryActivity.OnWxPayListener() {
                            @Override
                            public void OnSuccess(String msg) {
                                check(activity,uid,otno,key,2000,listener);
                            }
                            @Override
                            public void OnError(int code, String msg) {
                                paying = false;
                                listener.OnError(code,msg);
                            }
                        };
                        // Closed before WeChat opens its own screen.
                        _closeLoading(activity);
                        // sendReq is false when WeChat is missing or refuses the request; no
                        // callback will come, so the payment ends here.
                        if(!api.sendReq(request)){
                            paying = false;
                            listener.OnError(1,"微信支付请求失败");
                        }
                    }else{
                        paying = false;
                        _closeLoading(activity);
                        listener.OnError(1,"服务器请求错误");
                        return;
                    }
                }catch(Exception e){
                    paying = false;
                    _closeLoading(activity);
                    listener.OnError(1,"异常："+e.getMessage());
                    e.printStackTrace();
                }
            }
        };
        // 必须异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }
    /**
     * Same order and guard flow as WxPay, but the Alipay SDK is called directly and blocks this
     * background thread until the user finishes.
     */
    public void AliPay(final Activity activity, String uid, double price, String desc, final String key, final OnPayListener listener){
        if(paying)return;
        paying = true;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog = new ProgressDialog(activity,AlertDialog.THEME_HOLO_LIGHT);
                dialog.setMessage("创建订单中...");
                dialog.show();
            }
        });
        // 必须异步调用
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    String channel = "own";
                    try {
                        ApplicationInfo appInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
                        channel = appInfo.metaData.getString("UMENG_CHANNEL");
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("key", key);
                    params.put("pro", pro);
                    params.put("uid", uid);
                    params.put("price", price+"");
                    params.put("desc", desc);
                    params.put("channel", channel);
                    String res = HttpGet.post("https://api.appserver.example/api/app/ali_prepay", params);
                    if(res.startsWith("{")) {
                        JSONObject json = new JSONObject(res);
                        int ret = json.getInt("ret");
                        if (ret != 0) {
                            paying = false;
                            _closeLoading(activity);
                            listener.OnError(1, json.getString("msg"));
                            return;
                        }
                        //生成订单信息及签名
                        String orderInfo = json.getString("orderInfo");
                        final String otno = json.getString("otno");
                        PayTask alipay = new PayTask(activity);
                        // Closed before payV2 opens the Alipay screen.
                        _closeLoading(activity);
                        // Returns a map whose "resultStatus" and "memo" entries decide the outcome
                        // below.
                        final Map<String, String> result = alipay.payV2(orderInfo, true);
                        // Toast must be shown from the UI thread
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity,result.toString(),Toast.LENGTH_LONG).show();
                            }
                        });
                        // Only status "9000" starts server polling; any other status ends the
                        // payment with memo and status, or a generic prefix plus the status.
                        if(result.get("resultStatus").equals("9000")){
                            check(activity,uid,otno,key,2000,listener);
                        }else{
                            paying = false;
                            if(result.get("memo")!=null){
                                listener.OnError(1,result.get("memo")+":"+result.get("resultStatus"));
                            }else{
                                listener.OnError(1,"支付失败:"+result.get("resultStatus"));
                            }
                        }
                    }else{
                        paying = false;
                        _closeLoading(activity);
                        listener.OnError(1,"服务器请求错误");
                        return;
                    }
                }catch(Exception e){
                    paying = false;
                    _closeLoading(activity);
                    listener.OnError(1,"异常："+e.getMessage());
                    e.printStackTrace();
                }
            }
        };
        // 必须异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }
    /**
     * Polls the order state, doubling the delay each round: 2000, 4000, 8000 and 16000 ms, then
     * 32000 reaches the 30000 limit and ends with an error, so at most four requests are sent.
     */
    public void check(final Activity activity,final String uid, final String otno, final String key,final int delay, final OnPayListener listener){
        if(delay>=30000){
            paying = false;
            _closeLoading(activity);
            listener.OnError(1, "支付结果通知失败！");
            return;
        }
        // Shows the sync dialog only when no dialog is tracked; _closeLoading nulls the field on
        // the UI thread.
        if(dialog==null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog = new ProgressDialog(activity, AlertDialog.THEME_HOLO_LIGHT);
                    dialog.setMessage("支付结果同步中...");
                    dialog.show();
                }
            });
        }
        // A new Timer per round, cancelled inside its own task so its thread ends after one run.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
// 必须异步调用
                Runnable payRunnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The request runs on a separate thread rather than on the timer's
                            // thread.
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("key", key);
                            params.put("pro", pro);
                            params.put("uid", uid);
                            params.put("otno", otno);
                            String res = HttpGet.post("https://api.appserver.example/api/app/paycheck", params);
                            if(res.startsWith("{")) {
                                JSONObject json = new JSONObject(res);
                                int ret = json.getInt("ret");
                                // ret 0 means paid, ret 1 is a final failure with msg, and ret 2
                                // means still pending and schedules the next round.
                                if (ret == 0) {
                                    paying = false;
                                    _closeLoading(activity);
                                    listener.OnSuccess("支付成功！");
                                } else if (ret == 1) {
                                    paying = false;
                                    _closeLoading(activity);
                                    listener.OnError(1, json.getString("msg"));
                                } else if (ret == 2) {
                                    check(activity, uid, otno, key, delay * 2, listener);
                                }
                            }else{
                                // A non-JSON reply ends polling at once, while an exception below
                                // triggers another round.
                                paying = false;
                                _closeLoading(activity);
                                listener.OnError(1, "服务器请求错误");
                                return;
                            }
                        } catch (Exception e) {
                            // Exceptions are retried with the doubled delay, so repeated network
                            // errors also end at the 30-second limit.
                            check(activity,uid,otno,key,delay*2,listener);
                            e.printStackTrace();
                        }
                    }
                };
                // 必须异步调用
                Thread payThread = new Thread(payRunnable);
                payThread.start();
            }
        },delay);

    }
    /**
     * At most one progress dialog is tracked; null when none is open.
     */
    private ProgressDialog dialog;
    /**
     * Does nothing when a dialog is already tracked, so an open dialog keeps its old message.
     */
    public void _showLoading(final Activity activity,final String msg){
        if(dialog==null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog = new ProgressDialog(activity, AlertDialog.THEME_HOLO_LIGHT);
                    dialog.setMessage(msg);
                    dialog.show();
                }
            });
        }
    }
    /**
     * Posted to the UI thread; the dialog is dismissed and forgotten only when it is showing and
     * the activity is not finishing, otherwise the field stays set and later show calls skip
     * creating a new one.
     */
    public void _closeLoading(final Activity activity){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ((dialog != null) && dialog.isShowing() && !activity.isFinishing()) {
                    dialog.dismiss();
                    dialog = null;
                }
            }
        });

    }
}
