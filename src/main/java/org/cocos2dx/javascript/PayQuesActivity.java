/*
 * Help screen opened from the pay screen's question button, with a back button and two contact
 * actions. The QQ button copies a number and tries to open a chat, while the WeChat button only
 * copies an ID. One onClick dispatches all three views by id, and onResume sets the same status
 * bar color as the pay screen.
 */
package org.cocos2dx.javascript;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.fensatec.kemusan.R;

public class PayQuesActivity extends ZSafeActivity implements View.OnClickListener {
    public Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
            }
        };
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_pay_ques);

        // All three views route to this activity's onClick, which tells them apart by id.
        this.findViewById(R.id.back).setOnClickListener(this);
        this.findViewById(R.id.qq).setOnClickListener(this);
        this.findViewById(R.id.wx).setOnClickListener(this);
    }
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.back){
            // Finishing returns to PayActivity. Its pause was flagged by ques, so its resume runs
            // no membership check.
            safe = true;
            finish();
        }
        else if(id == R.id.qq){
            try {
                ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // 将文本内容放到系统剪贴板里。
                ClipData mClipData = ClipData.newPlainText("Label", "123456789");
                cm.setPrimaryClip(mClipData);
                Toast.makeText(PayQuesActivity.this,"复制成功",Toast.LENGTH_LONG).show();
                try {
                    // Opens a QQ chat through the mqqwpa scheme. If no app handles it,
                    // ActivityNotFoundException is caught and shown as a no-client toast.
                    String qqUrl = "mqqwpa://im/chat?chat_type=wpa&uin=123456789&version=1";
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(qqUrl)));
                }
                catch (Exception e){
                    Toast.makeText(PayQuesActivity.this,"您没有安装QQ客户端",Toast.LENGTH_LONG).show();
                }
            }
            catch (Exception e){
                Toast.makeText(PayQuesActivity.this,"复制失败",Toast.LENGTH_LONG).show();
            }
        }
        else if(id == R.id.wx){
            try {
                ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // 将文本内容放到系统剪贴板里。
                ClipData mClipData = ClipData.newPlainText("Label", "support_wx_id");
                cm.setPrimaryClip(mClipData);
                Toast.makeText(PayQuesActivity.this,"复制成功",Toast.LENGTH_LONG).show();
            }
            catch (Exception e){
                Toast.makeText(PayQuesActivity.this,"复制失败",Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing the translucent status flag and enabling system bar drawing let
        // setStatusBarColor take effect. Errors are logged.
        try {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor("#252532"));
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
}
