/*
 * Shows a subscription purchase screen with three plans, loads their prices from a config
 * endpoint, and starts a WeChat or Alipay payment for the chosen plan. Background work (the config
 * request, payment callbacks, membership checks) reports back only through the handler's message
 * codes. The pidx field ties the plan buttons to both prices and descs, so those two must stay
 * index-aligned. After a payment is started, or after any pause other than opening the help
 * screen, onResume waits two seconds and logs in again. If the account then reports vip 1, the
 * screen closes.
 */
package org.cocos2dx.javascript;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.fensatec.kemusan.R;
import com.fensatec.libs.PayUtils;
import com.fensatec.soutil.soutil;
import com.fensatec.utils.utils.HttpGet;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayActivity extends ZSafeActivity {
    /**
     * Bound to the main thread's looper because it is created in onCreate. Callbacks from other
     * threads post here instead of touching views directly.
     */
    private Handler handler;
    /**
     * Payment descriptions for the month, quarter and year plans. Index 0, 1 and 2 must match the
     * plan buttons and the first three entries of prices.
     */
    private String[] descs = new String[]{"一个月使用","一个季度使用","一年使用"};
    /**
     * Filled from the config reply's data array on a background thread and null until then. A pay
     * click before it arrives throws inside the click's try and is only logged.
     */
    private JSONArray  prices = null;
    /**
     * Selected plan index. It starts at 0, the month plan, and only the three plan click handlers
     * change it.
     */
    private int pidx = 0;
    /**
     * Armed when a payment starts and on most pauses. onResume consumes it to run the delayed
     * membership check.
     */
    private boolean needcheck = false;
    /**
     * Marks that the coming pause is caused by opening the help screen, so onPause skips arming
     * needcheck. onPause clears it again on every pause.
     */
    private boolean ques = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Message codes: 1 means the config loaded, and 2 means it failed. 3 carries the
                // payment result text. 4 shows a dialog, and arg1 1 makes its OK button close the
                // screen. 5 means the account is already a member.
                if(msg.what == 1){
                    initPrice();
                }
                else if(msg.what == 2){
                    finish();
                }
                else if(msg.what == 3){
                    login((String) msg.obj);
                }
                else if(msg.what == 4){
                    showDialogTip((String) msg.obj,msg.arg1);
                }
                else if(msg.what == 5){
                    finish();
                }
                super.handleMessage(msg);
            }
        };

        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_pay);
        getCfg();
        this.getIntent().getExtras();
        // Set before the membership check, so it stays true unless the reply below reports vip 1.
        SettingManager.instance().setBoolean("showpay",true);
        // The same info, decodeClass and split chain is repeated wherever the key is needed.
        String info = soutil.info(this);
        String keys = FileLoaderUtils.decodeClass(info.toCharArray());
        // The regex "[|]" splits on a literal pipe. Only the first segment, parts[0], is used as
        // the key.
        String[] parts = keys.split("[|]");
        // Entry check: only a reply with ret 0 and vip 1 clears the flag and posts code 5 to close
        // the screen. Other replies, errors and missing fields leave the screen open.
        PayUtils.getInstance().login(this, PayUtils.getInstance().getUUID(), parts[0], new PayUtils.OnLoginListener() {
            @Override
            public void OnSuccess(JSONObject ret) {
                try{
                    if(ret.getInt("ret")  == 0){
                        if(ret.getInt("vip") == 1){
                            SettingManager.instance().setBoolean("showpay",false);
                            Message msg = new Message();
                            msg.what = 5;
                            handler.sendMessage(msg);
                        }
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void OnError(int errorCode, String msg) {

            }
        });

        // The to flag picks the text: true says the trial uses are gone for good, false says they
        // are gone for today.
        if(SettingManager.instance().getBoolean("to",false)){
            ((TextView)findViewById(R.id.desc)).setText("试用次数已经用完！");
        }
        else {
            ((TextView)findViewById(R.id.desc)).setText("今天试用次数已经用完！");
        }
        // 返回
        this.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                safe = true;
                finish();
            }
        });
        this.findViewById(R.id.month).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each plan button sets pidx, gives its own box the bg_pits background and a
                // visible select mark, and resets the other two to bg_pit with hidden marks.
                // Adding a plan means editing all three handlers.
                pidx = 0;
                findViewById(R.id.month).setBackgroundResource(R.drawable.bg_pits);
                findViewById(R.id.jidu).setBackgroundResource(R.drawable.bg_pit);
                findViewById(R.id.year).setBackgroundResource(R.drawable.bg_pit);

                findViewById(R.id.month).findViewById(R.id.select).setVisibility(View.VISIBLE);
                findViewById(R.id.jidu).findViewById(R.id.select).setVisibility(View.INVISIBLE);
                findViewById(R.id.year).findViewById(R.id.select).setVisibility(View.INVISIBLE);

            }
        });
        this.findViewById(R.id.jidu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Quarter plan, index 1, same pattern.
                pidx = 1;
                findViewById(R.id.month).setBackgroundResource(R.drawable.bg_pit);
                findViewById(R.id.jidu).setBackgroundResource(R.drawable.bg_pits);
                findViewById(R.id.year).setBackgroundResource(R.drawable.bg_pit);

                findViewById(R.id.month).findViewById(R.id.select).setVisibility(View.INVISIBLE);
                findViewById(R.id.jidu).findViewById(R.id.select).setVisibility(View.VISIBLE);
                findViewById(R.id.year).findViewById(R.id.select).setVisibility(View.INVISIBLE);
            }
        });
        this.findViewById(R.id.year).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Year plan, index 2, same pattern.
                pidx = 2;
                findViewById(R.id.month).setBackgroundResource(R.drawable.bg_pit);
                findViewById(R.id.jidu).setBackgroundResource(R.drawable.bg_pit);
                findViewById(R.id.year).setBackgroundResource(R.drawable.bg_pits);

                findViewById(R.id.month).findViewById(R.id.select).setVisibility(View.INVISIBLE);
                findViewById(R.id.jidu).findViewById(R.id.select).setVisibility(View.INVISIBLE);
                findViewById(R.id.year).findViewById(R.id.select).setVisibility(View.VISIBLE);
            }
        });

        this.findViewById(R.id.wx).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Payment only starts when the agreement box is ticked. Otherwise a toast and
                // tipAgree's blinking highlight prompt the user.
                boolean ret = false;
                ret = ((CheckBox)findViewById(R.id.agree)).isChecked();
                if(!ret){
                    Toast.makeText(PayActivity.this,"请先点击勾选同意注意事项！",Toast.LENGTH_LONG).show();
                    tipAgree();
                    return;
                }
                safe = true;
                String info = soutil.info(PayActivity.this);
                String keys = FileLoaderUtils.decodeClass(info.toCharArray());
                String[] parts = keys.split("[|]");
                try {
                    // Armed before the call so that the next onResume re-queries membership,
                    // whatever the payment callback reports.
                    needcheck = true;
                    // Amount and description both come from pidx. For example, after tapping the
                    // year plan this sends prices[2] with 一年使用.
                    PayUtils.getInstance().WxPay(PayActivity.this, PayUtils.getInstance().getUUID(), prices.getDouble(pidx),descs[pidx], parts[0],new PayUtils.OnPayListener() {
                        @Override
                        public void OnSuccess(String zhifumsg) {
                            // Success posts code 3, and login() then refreshes the account before
                            // showing the result.
                            Message msg = new Message();
                            msg.what = 3;
                            msg.obj = zhifumsg;
                            handler.sendMessage(msg);
                        }

                        @Override
                        public void OnError(int errorCode, String msg) {
                            // Failure posts code 4 with arg1 0, so the dialog's OK leaves the user
                            // on this screen.
                            Message msgPro = new Message();
                            msgPro.what = 4;
                            msgPro.arg1 = 0;
                            msgPro.obj = msg;
                            handler.sendMessage(msgPro);
                        }
                    });
                }
                catch (Exception e){
                    e.printStackTrace();
                }

            }
        });

        // Same flow as the WeChat button but through AliPay, with the same agreement check and
        // message codes.
        this.findViewById(R.id.zfb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean ret = false;
                ret = ((CheckBox)findViewById(R.id.agree)).isChecked();
                if(!ret){
                    Toast.makeText(PayActivity.this,"请先点击勾选同意注意事项！",Toast.LENGTH_LONG).show();
                    tipAgree();
                    return;
                }
                safe = true;
                String info = soutil.info(PayActivity.this);
                String keys = FileLoaderUtils.decodeClass(info.toCharArray());
                String[] parts = keys.split("[|]");
                try {
                    needcheck = true;
                    PayUtils.getInstance().AliPay(PayActivity.this,PayUtils.getInstance().getUUID(),prices.getDouble(pidx),descs[pidx], parts[0],new PayUtils.OnPayListener() {
                        @Override
                        public void OnSuccess(String zhifumsg) {
                            Message msg = new Message();
                            msg.what = 3;
                            msg.obj = zhifumsg;
                            handler.sendMessage(msg);
                        }

                        @Override
                        public void OnError(int errorCode, String msg) {
                            Message msgPro = new Message();
                            msgPro.what = 4;
                            msgPro.arg1 = 0;
                            msgPro.obj = msg;
                            handler.sendMessage(msgPro);
                        }
                    });
                }
                catch (Exception e){
                    e.printStackTrace();
                }

            }
        });
        this.findViewById(R.id.report).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Copies the contact number first, then tries to open a chat through the
                    // mqqwpa scheme. If no app handles that intent, startActivity throws
                    // ActivityNotFoundException, which the inner catch turns into a no-client
                    // toast. The outer catch covers clipboard failures.
                    ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    // 将文本内容放到系统剪贴板里。
                    ClipData mClipData = ClipData.newPlainText("Label", "123456789");
                    cm.setPrimaryClip(mClipData);
                    Toast.makeText(PayActivity.this,"复制成功",Toast.LENGTH_LONG).show();
                    try {
                        String qqUrl = "mqqwpa://im/chat?chat_type=wpa&uin=123456789&version=1";
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(qqUrl)));
                    }
                    catch (Exception e){
                        Toast.makeText(PayActivity.this,"您没有安装QQ客户端",Toast.LENGTH_LONG).show();
                    }
                }
                catch (Exception e){
                    Toast.makeText(PayActivity.this,"复制失败",Toast.LENGTH_LONG).show();
                }
            }
        });
        findViewById(R.id.ques).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before starting the help screen so the pause it causes does not arm the
                // membership check.
                ques = true;
                startActivity(new Intent(PayActivity.this,PayQuesActivity.class));
            }
        });
        findViewById(R.id.huiyuan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Privacy.showHuiyuan(PayActivity.this,false,null);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing the translucent status flag and enabling system bar drawing are both needed for
        // setStatusBarColor to take effect. Failures are only logged.
        try {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor("#252532"));
        }
        catch (Exception e){
            e.printStackTrace();
        }
        // Cleared first so one arming yields exactly one check. The loading indicator stays up
        // until a login callback closes it.
        if(needcheck){
            needcheck = false;
            PayUtils.getInstance()._showLoading(this,"");
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The Timer is cancelled inside its own task, so it fires once, 2000 ms after
                    // resuming, and its thread ends.
                    timer.cancel();
                    String info = soutil.info(PayActivity.this);
                    String keys = FileLoaderUtils.decodeClass(info.toCharArray());
                    String[] parts = keys.split("[|]");
                    // Same vip test as on entry. A member reply posts code 5 to close the screen,
                    // and any reply or error closes the loading indicator.
                    PayUtils.getInstance().login(PayActivity.this, PayUtils.getInstance().getUUID(), parts[0], new PayUtils.OnLoginListener() {
                        @Override
                        public void OnSuccess(JSONObject ret) {
                            PayUtils.getInstance()._closeLoading(PayActivity.this);
                            try{
                                if(ret.getInt("ret")  == 0){
                                    if(ret.getInt("vip") == 1){
                                        Message msg = new Message();
                                        msg.what = 5;
                                        handler.sendMessage(msg);
                                    }
                                }
                            }
                            catch (Exception e){
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void OnError(int errorCode, String msg) {
                            PayUtils.getInstance()._closeLoading(PayActivity.this);
                        }
                    });
                }
            },2000);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any other pause arms the check, for example switching to another app. Returning from the
        // help screen therefore skips it.
        if(!ques){
            needcheck = true;
        }
        ques = false;
    }

    /**
     * Tick counter for tipAgree's blink animation.
     */
    private int tan = 0;
    /**
     * Posts pro and the first key segment to the config endpoint on a new thread. A reply with ret
     * 0 stores its data array in prices and posts code 1. A missing or other ret, or unparseable
     * JSON, posts code 2, which closes the screen.
     */
    private void getCfg(){
        String info = soutil.info(PayActivity.this);
        String keys = FileLoaderUtils.decodeClass(info.toCharArray());
        final String[] parts = keys.split("[|]");

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String,String> param = new HashMap<String,String>();
                param.put("pro", PayUtils.pro);
                param.put("key", parts[0]);
                String res = HttpGet.post("https://api.app-config.example/api/app/cfg",param);
                try{
                    JSONObject json = new JSONObject(res);
                    if(json.has("ret") && json.getInt("ret") == 0){
                        // Assigned before code 1 is sent, so initPrice on the main thread reads
                        // the filled array.
                        prices = json.getJSONArray("data");
                        Message msg = new Message();
                        msg.what = 1;
                        handler.sendMessage(msg);
                    }
                    else{
                        Message msg = new Message();
                        msg.what = 2;
                        handler.sendMessage(msg);
                    }
                }
                catch (JSONException e){
                    e.printStackTrace();
                    Message msg = new Message();
                    msg.what = 2;
                    handler.sendMessage(msg);
                }
            }
        });
        thread.start();
    }
    /**
     * Shows the first three prices with a ￥ prefix. For example, data [9.9, 25, 88] gives "￥ 9.9",
     * "￥ 25.0" and "￥ 88.0". With fewer than three entries, getDouble throws after the earlier
     * labels are set, and the exception is only logged.
     */
    private void initPrice(){
        try {
            ((TextView)findViewById(R.id.montht)).setText("￥ "+prices.getDouble(0));
            ((TextView)findViewById(R.id.jidut)).setText("￥ "+prices.getDouble(1));
            ((TextView)findViewById(R.id.yeart)).setText("￥ "+prices.getDouble(2));
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Runs after a payment reports success. A sync dialog is shown while the account logs in
     * again, and the outcome goes out as code 4. On success, arg1 is 1 and the text asks the user
     * to reopen the app, so OK closes this screen. On error, arg1 is 0 and the text includes the
     * error message.
     */
    private void login(String msgText){
        final ProgressDialog dialog = new ProgressDialog(this,AlertDialog.THEME_HOLO_LIGHT);
        dialog.setMessage("数据同步中...");

        // The dialog is shown only if the activity is not finishing, so no window is attached to
        // an activity being torn down. The callbacks dismiss it under the same check.
        if(!this.isFinishing()){
            dialog.show();
        }

        String info = soutil.info(PayActivity.this);
        String keys = FileLoaderUtils.decodeClass(info.toCharArray());
        String[] parts = keys.split("[|]");
        PayUtils.getInstance().login(this, PayUtils.getInstance().getUUID(), parts[0], new PayUtils.OnLoginListener() {
            @Override
            public void OnSuccess(JSONObject ret) {
                if(dialog != null ){
                    if(dialog.isShowing() && !isFinishing()){
                        dialog.dismiss();
                    }
                }
                Message msgPro = new Message();
                msgPro.arg1 = 1;
                msgPro.what = 4;
                msgPro.obj = msgText+"请退出重新打开应用！";
                handler.sendMessage(msgPro);
            }

            @Override
            public void OnError(int errorCode, String msg) {
                if(dialog != null ){
                    if(dialog.isShowing() && !isFinishing()){
                        dialog.dismiss();
                    }
                }
                Message msgPro = new Message();
                msgPro.arg1 = 0;
                msgPro.what = 4;
                msgPro.obj = msgText+"数据同步失败:"+msg+"请稍后重新登录！";
                handler.sendMessage(msgPro);
            }
        });
    }
    /**
     * type 1 closes the screen after OK, and any other value only dismisses the dialog.
     */
    private void showDialogTip(String message,final int type){
        AlertDialog dialog = new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_LIGHT)
                .setTitle("提示")
                .setMessage(message)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!isFinishing()) {
                            dialog.dismiss();
                        }
                        if(type == 1){
                            finish();
                        }
                    }
                }).create();

        if(!this.isFinishing()) {
            dialog.show();
        }
    }
    /**
     * Blinks the agreement box. The first tick comes after 100 ms and the rest follow every 500
     * ms. Even ticks set bg_pits and odd ticks make it transparent. Ticks 0 to 5 give three
     * highlight and clear cycles, and the timer is cancelled when tan reaches 6, about 2.6 s in,
     * leaving the box transparent.
     */
    private void tipAgree(){
        try {
            tan = 0;
            final Timer t = new Timer();
            t.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        // Timer tasks run on a background thread, so view changes are handed to
                        // the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if(tan % 2 == 0){
                                        findViewById(R.id.agree).setBackgroundResource(R.drawable.bg_pits);
                                    }
                                    else{
                                        findViewById(R.id.agree).setBackgroundColor(Color.parseColor("#00000000"));
                                    }
                                    tan++;
                                    if(tan >= 6){
                                        t.cancel();
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            },100, 500);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
}
