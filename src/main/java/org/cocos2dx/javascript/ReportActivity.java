/*
 * Collects a written problem report and posts it on a new thread to a report endpoint, with the
 * app label, the version name and a report field that joins a vip flag, an id and the text with
 * colons. Each worker sends its parsed reply, or an empty object, to the main-thread handler,
 * which shows a toast and a tips dialog. The doing flag makes the submit button refuse to send
 * again until the running worker has its response. On creation, a crash log left in settings is
 * cleared and may be sent the same way. The contact buttons copy fixed strings to the clipboard.
 */
package org.cocos2dx.javascript;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fensatec.kemusan.R;
import com.fensatec.libs.PayUtils;
import com.fensatec.utils.utils.HttpGet;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ReportActivity extends ZSafeActivity implements View.OnClickListener {

	public Handler handler;
	
	/**
	 * Set true just before submit starts its worker and cleared by the worker once the POST
	 * returns, so the submit button refuses a second send meanwhile.
	 */
	private boolean doing = false;
	
	private String ques = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Created before super.onCreate on the main thread, so the no-argument Handler binds to
		// the main looper and handleMessage may touch views. Workers only post what == 1, with obj
		// holding the parsed reply, or an empty object when there was none.
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// A reply that arrives after the user has left has no window to show in.
				if(msg.what == 1 && !isFinishing()) {
					final JSONObject job = (JSONObject)msg.obj;
					try{
						// Only ret equal to 0 counts as success; the input is then cleared and the
						// inherited safe flag set before the tips dialog opens.
						if(job.has("ret") && job.getInt("ret") == 0) {
							if(job.has("vip")){
								// Any vip key in a success reply, whatever its value, stores
								// showpay as true.
								SettingManager.instance().setBoolean("showpay", true);
							}
							((EditText)findViewById(R.id.input)).setText("");
							Toast.makeText(ReportActivity.this, "提交成功，感谢您的反馈！", Toast.LENGTH_LONG).show();
							safe = true;
							AlertDialog.Builder builder = null;
							// The themed two-argument builder is tried first; where that
							// constructor is missing, the NoSuchMethodError falls back to the
							// default theme.
							try{
								 builder = new AlertDialog.Builder(ReportActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
							}catch(java.lang.NoSuchMethodError e){
								 builder = new AlertDialog.Builder(ReportActivity.this);
							}
							LayoutInflater inflater = (LayoutInflater) ReportActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							View view = inflater.inflate(R.layout.dialog_tips, null);
							builder.setView(view);
							 final Dialog dd = builder.create();
							 dd.setCancelable(false);
							 // The dialog text is the server's msg only when vip is also present,
							 // else a fixed hint.
							 dd.show();
							((TextView)view.findViewById(R.id.tips)).setText((job.has("vip") && job.has("msg")) ? job.getString("msg") : "若问题需要回复，请联系QQ客服！");
							((TextView)view.findViewById(R.id.close)).setText("知道了");
							view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener(){
								@Override
								public void onClick(View arg0) {
									dd.dismiss();
									// A reply with msg keeps the screen open after closing:
									// {ret:0} finishes it, but {ret:0,msg:...} does not.
									if(!job.has("msg")){
										ReportActivity.this.finish();
									}
								}
							});
						}else{
							// Any other ret, or none, shows the server's msg if given, else the
							// generic error.
							Toast.makeText(ReportActivity.this, job.has("msg") ? job.getString("msg") : "服务器错误", Toast.LENGTH_LONG).show();
						}
					}catch(Exception e){
						// A ret or msg of the wrong type throws here and also ends with the
						// generic error toast.
						e.printStackTrace();
						Toast.makeText(ReportActivity.this, "服务器错误", Toast.LENGTH_LONG).show();
					}
					// Checked whatever the outcome above. arg1 is 1 only when submit found payment
					// words in the text, so the payment hint appears even after a failed send.
					// Empty replies and crash-log replies always carry 0.
					if(msg.arg1 == 1){
						AlertDialog.Builder builder = null;
						try{
							 builder = new AlertDialog.Builder(ReportActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
						}catch(java.lang.NoSuchMethodError e){
							 builder = new AlertDialog.Builder(ReportActivity.this);
						}
						LayoutInflater inflater = (LayoutInflater) ReportActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						View view = inflater.inflate(R.layout.dialog_tips, null);
						builder.setView(view);
						 final Dialog dd = builder.create();
						 dd.setCancelable(false);
						 dd.show();
						((TextView)view.findViewById(R.id.tips)).setText("支付后若还不能使用，请完全退出应用再打开应用即可！");
						((TextView)view.findViewById(R.id.close)).setText("知道了");
						view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View arg0) {
								dd.dismiss();
							}
						});
					}
				}
				super.handleMessage(msg);
			}
	    };
		
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_report);
		
		ques = getIntent().getStringExtra("data");

		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.submit).setOnClickListener(this);
		
		findViewById(R.id.qq).setOnClickListener(this);
		findViewById(R.id.phone).setOnClickListener(this);
		findViewById(R.id.email).setOnClickListener(this);
		findViewById(R.id.uid).setOnClickListener(this);
		findViewById(R.id.help).setOnClickListener(this);		
		// The np setting hides the phone contact button.
		if(SettingManager.instance().getBoolean("np", false)){
			findViewById(R.id.phone).setVisibility(View.GONE);
		}
		// The log is cleared as soon as it is read, so the prompt appears once whether or not the
		// user sends it.
		final String crash = SettingManager.instance().getString("crashlog","");
		SettingManager.instance().setString("crashlog", "");
		if(!crash.equals("")){
			AlertDialog.Builder builder = null;
			try{
				 builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
			}catch(java.lang.NoSuchMethodError e){
				 builder = new AlertDialog.Builder(this);
			}
			LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.dialog_exit, null);
			builder.setView(view);
			 final Dialog dd = builder.create();
			 dd.setCancelable(false);
			 dd.show();
			// The exit dialog layout is reused: its good button is hidden, and its close and exit
			// buttons become decline and send.
			view.findViewById(R.id.good).setVisibility(View.GONE);
			((TextView)view.findViewById(R.id.title)).setText("提示");
			((TextView)view.findViewById(R.id.tips)).setText("检测到你上次应用闪退，是否发送提交崩溃日志？");
			((TextView)view.findViewById(R.id.close)).setText("不提交");
			((TextView)view.findViewById(R.id.exit)).setText("提交");
			view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
					dd.dismiss();
				}
			});

			view.findViewById(R.id.exit).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
					dd.dismiss();
					// Same payload as submit, but the report text is the crash log and the id
					// comes from getUUID rather than getUUIDCache.
					final Map<String, String> params = new HashMap<String,String>();
					String ver = "";
					String name = "";
					int vi = 0;
					// A throw skips the remaining lookups. For example, a failed version lookup
					// leaves both ver and name empty, while vi keeps what it had.
					try{
						if(PayUtils.getInstance().isVip()){
							vi = 1;
						}
						ver = ReportActivity.this.getPackageManager().getPackageInfo(ReportActivity.this.getPackageName(), 0).versionName;
						name = String.valueOf(ReportActivity.this.getPackageManager().getApplicationLabel(ReportActivity.this.getApplicationInfo()));
					}catch(Exception e){
						e.printStackTrace();
					}
					params.put("name", name);
					params.put("ver", ver);
					params.put("report", String.valueOf(vi)+":"+PayUtils.getInstance().getUUID()+":"+crash);
					// The POST runs off the main thread; only the handler touches views with its
					// result.
					Thread tt = new Thread(new Runnable(){
						@Override
						public void run() {
							String res = HttpGet.post("https://api.report-service.example/api/report/report", params);
							// Cleared before parsing. A body that is not JSON posts an empty reply,
							// which the handler shows as its error toast.
							doing = false;
							try {
								JSONObject job = new JSONObject(res);
								Message msg = new Message();
								msg.what = 1;
								msg.obj = job;
								msg.arg1 = 0;
								handler.sendMessage(msg);
							}catch(Exception e){
								e.printStackTrace();
								handler.sendMessage(handler.obtainMessage(1, new JSONObject()));
							}
						}
					});
					tt.start();
				}
			});
		}
	}
	
	/**
	 * Dispatches taps by view id. Back sets the safe flag and finishes, submit validates the text
	 * before sending, and the contact branches copy to the clipboard.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.back){
			safe = true;
			finish();
		}else if(id == R.id.submit){
			EditText et = findViewById(R.id.input);
			String str = et.getEditableText().toString();
			// Checks run in order, and the first failure toasts and stops: empty, fewer than 4
			// characters ("abc" fails, "abcd" passes), containing http, or a send still running.
			// Text with http is never sent; the user sees only a busy message.
			if(str.length() == 0){
				Toast.makeText(this, "请输描述问题！", Toast.LENGTH_LONG).show();
			}else if(str.length() < 4){
				Toast.makeText(this, "描述问题太短啦！", Toast.LENGTH_LONG).show();
			}else if(str.indexOf("http") != -1){
				Toast.makeText(this, "服务器繁忙", Toast.LENGTH_LONG).show();
			}else if(doing){
				Toast.makeText(this, "请勿重复提交", Toast.LENGTH_LONG).show();
			}else{
				// Text containing 反馈 together with ID or id gets the uuid prefixed and shown in a
				// dialog, so "反馈id" is sent as uid + ":反馈id". The check is case-exact, so "Id"
				// does not match.
				if(str.indexOf("反馈") != -1 && (str.indexOf("ID") != -1 || str.indexOf("id") != -1)){
					final String uid = PayUtils.getInstance().getUUID();
					str = uid + ":" + str;
					AlertDialog dialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
			        .setTitle("您的ID")
			        .setMessage(uid)
			        .setPositiveButton("确定",  new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int whichButton) {
			            	if(!ReportActivity.this.isFinishing()){
			            		dialog.dismiss();
			            	}
			            }
			        }).create();
					// A finishing activity has no window for the dialog, so it is skipped then,
					// but the submit still goes ahead.
					if(!this.isFinishing()){
						dialog.show();
					}
				}
				// Set on the main thread before the worker starts, so a second tap toasts instead
				// of sending.
				doing = true;
				submit(str);
			}
		}else if(id == R.id.qq){
			// The copy happens first. If no app handles the chat link, startActivity throws and
			// only the inner toast shows, with the copy already done; the outer catch covers
			// clipboard failures.
			try{
				ClipboardManager cm = (ClipboardManager) this.getSystemService(CLIPBOARD_SERVICE);
				ClipData mClipData = ClipData.newPlainText("Label", "10000001");
				cm.setPrimaryClip(mClipData);
				Toast.makeText(this, "复制成功", Toast.LENGTH_LONG).show();
				try{
					String qqUrl = "mqqwpa://im/chat?chat_type=wpa&uin=10000001&version=1";
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(qqUrl));
					this.startActivity(intent);
				}catch(Exception e){
					Toast.makeText(this, "您没有安装QQ客户端", Toast.LENGTH_LONG).show();
				}
			}catch(Exception e){
				Toast.makeText(this, "复制失败", Toast.LENGTH_LONG).show();
			}
		}else if(id == R.id.phone){
			try{
				ClipboardManager cm = (ClipboardManager) this.getSystemService(CLIPBOARD_SERVICE);
				ClipData mClipData = ClipData.newPlainText("Label", "13800000000");
				cm.setPrimaryClip(mClipData);
				Toast.makeText(this, "复制成功", Toast.LENGTH_LONG).show();
			}catch(Exception e){
				Toast.makeText(this, "复制失败", Toast.LENGTH_LONG).show();
			}
		}else if(id == R.id.email){
			try{
				ClipboardManager cm = (ClipboardManager) this.getSystemService(CLIPBOARD_SERVICE);
				ClipData mClipData = ClipData.newPlainText("Label", "feedback@report-service.example");
				cm.setPrimaryClip(mClipData);
				Toast.makeText(this, "复制成功", Toast.LENGTH_LONG).show();
			}catch(Exception e){
				Toast.makeText(this, "复制失败", Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Builds the report from the vip flag, the cached id and the text, then posts it on a new
	 * thread. For example, a vip user's "支付失败" becomes "1:" + id + ":支付失败" and later triggers the
	 * payment hint.
	 */
	private void submit(final String str){
		final Map<String, String> params = new HashMap<String,String>();
		String ver = "";
		String name = "";
		int vi = 0;
		try{
			if(PayUtils.getInstance().isVip()){
				vi = 1;
			}
			ver = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
			name = String.valueOf(this.getPackageManager().getApplicationLabel(this.getApplicationInfo()));
		}catch(Exception e){
			e.printStackTrace();
		}
		params.put("name", name);
		params.put("ver", ver);
		params.put("report", String.valueOf(vi)+":"+PayUtils.getInstance().getUUIDCache()+":"+str);
		Thread tt = new Thread(new Runnable(){
			@Override
			public void run() {
				String res = HttpGet.post("https://api.report-service.example/api/report/report", params);
				// Cleared once the POST returns and before parsing, so a reply that fails to parse
				// still frees the button.
				doing = false;
				try {
					JSONObject job = new JSONObject(res);
					Message msg = new Message();
					msg.what = 1;
					msg.obj = job;
					// arg1 is 1 when the text contains 支付, 付费 or 冲, which makes the handler add
					// the payment hint dialog.
					msg.arg1 = str.indexOf("支付") != -1 || str.indexOf("付费") != -1 || str.indexOf("冲") != -1 ? 1 : 0;
					handler.sendMessage(msg);
				}catch(Exception e){
					e.printStackTrace();
					// No reply or no JSON: an empty reply makes the handler show its error toast.
					handler.sendMessage(handler.obtainMessage(1, new JSONObject()));
				}
			}
		});
		tt.start();
		
		
	}
	
}
