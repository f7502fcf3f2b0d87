/*
 * Account screen with a back button, a tap-to-copy user id and, for users PayUtils reports as
 * having VIP, a rights label with remaining days plus an account-deletion entry. Deletion goes
 * through a confirmation dialog and then PayUtils.zhuxiao. Its success or error callback posts a
 * message to the activity's Handler, which hides the account rows on success or shows the error
 * text in a tip dialog.
 */
package org.cocos2dx.javascript;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.fensatec.kemusan.R;
import com.fensatec.libs.PayUtils;
import com.fensatec.soutil.soutil;

import org.json.JSONObject;

public class MeActivity extends ZSafeActivity {

     /**
      * Created in onCreate; receives what = 1 after a finished deletion and what = 2 with the
      * error text in obj.
      */
     private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Built before super.onCreate, yet it touches views only when a message arrives, which is
        // after setContentView.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    findViewById(R.id.login).setVisibility(View.GONE);
                    findViewById(R.id.loginl).setVisibility(View.GONE);
                    findViewById(R.id.zhuxiao).setVisibility(View.GONE);
                    findViewById(R.id.zhuxiaol).setVisibility(View.GONE);
                    showDialogTip("注销成功");
                } else if (msg.what == 2) {
                    showDialogTip((String) msg.obj);
                }
                super.handleMessage(msg);
            }
        };


        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_me);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                safe = true;
                finish();
            }
        });
        findViewById(R.id.uid).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any failure while copying, such as a missing clipboard service, is ignored, and
                // no toast appears.
                try {
                    // 将文本内容放到系统剪贴板里。
                    ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData mClipData = ClipData.newPlainText("Label",PayUtils.getInstance().getUUID());
                    cm.setPrimaryClip(mClipData);
                    Toast.makeText(MeActivity.this, "复制成功", Toast.LENGTH_LONG).show();
                }catch (Exception e) {

                }
            }
        });
        findViewById(R.id.zhuxiao).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showZhuxiao();
            }
        });
        // The four account rows become visible only here; when hasVip is false they keep the
        // visibility set in the layout.
        if(PayUtils.getInstance().hasVip()) {
            findViewById(R.id.login).setVisibility(View.VISIBLE);
            findViewById(R.id.loginl).setVisibility(View.VISIBLE);
            findViewById(R.id.zhuxiao).setVisibility(View.VISIBLE);
            findViewById(R.id.zhuxiaol).setVisibility(View.VISIBLE);
            try {
                // getInt throws if "vday" is missing or not a number, and the catch then leaves
                // the label unchanged.
                if(PayUtils.getInstance().isVip()) {
                    ((TextView) findViewById(R.id.logint)).setText("我的权益(VIP剩余" + PayUtils.user.getInt("vday") + "天)");
                } else {
                    ((TextView) findViewById(R.id.logint)).setText("我的权益(VIP已经过期)");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    private void showZhuxiao() {

        // The info string is decoded with decodeClass and split on a literal "|"; "[|]" stops "|"
        // acting as regex alternation. parts[0] is captured by the click listener and passed to
        // zhuxiao.
        String info = soutil.info(MeActivity.this);
        char[] infoc = info.toCharArray();
        String msg = FileLoaderUtils.decodeClass(infoc);
        String[] parts = msg.split("[|]");
        AlertDialog.Builder builder = null;
        try{
            // Platforms without the two-argument constructor throw NoSuchMethodError, and the
            // plain builder is used instead.
            builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        }
        catch(NoSuchMethodError e) {
            builder = new AlertDialog.Builder(this);
        }
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_exit, null);
        ((TextView)layout.findViewById(R.id.title)).setText("注意");
        ((TextView)layout.findViewById(R.id.tips)).setText("注销帐号不是退出帐号，注销帐号会清除帐号所有信息包括但不限于充值获得的VIP权益，造成的损失需要您自己承担，您确定要注销吗？");
        ((TextView)layout.findViewById(R.id.close)).setText("取消");
        ((TextView)layout.findViewById(R.id.exit)).setText("注销");
        // dialog_exit is shared with another dialog, so its good view is hidden here.
        layout.findViewById(R.id.good).setVisibility(View.GONE);
        builder.setView(layout);
        final Dialog dd = builder.create();
        // Not cancelable, so back presses and outside taps do nothing; only the two buttons close
        // it.
        dd.setCancelable(false);
        dd.show();
        layout.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(dd!=null) {
                    dd.dismiss();
                }
            }
        });
        layout.findViewById(R.id.exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(dd!=null) {
                    dd.dismiss();
                }
                // Dismissing first leaves no button for a second tap on this dialog; parts[0] is
                // the first field of the decoded info string.
                PayUtils.getInstance().zhuxiao(MeActivity.this,PayUtils.getInstance().getUUID(),parts[0], new PayUtils.OnLoginListener() {
                    @Override
                    public void OnSuccess(JSONObject data) {
                        // Results go through the Handler so view changes and dialogs run on the
                        // thread that built it in onCreate.
                        Message msg1 = new Message();
                        msg1.what = 1;
                        handler.sendMessage(msg1);
                    }

                    @Override
                    public void OnError(int code, String message) {
                        Message msg1 = new Message();
                        msg1.what = 2;
                        msg1.obj = message;
                        handler.sendMessage(msg1);
                    }
                });

            }
        });
    }

    private void showDialogTip(String msg) {
        // Each call builds a new dialog, and its only button just dismisses it.
        AlertDialog dialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
                .setTitle("提示")
                .setMessage(msg)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        // A reply that arrives after the user has left has no window to show in.
        if (!isFinishing()) {
            dialog.show();
        }
    }
}
