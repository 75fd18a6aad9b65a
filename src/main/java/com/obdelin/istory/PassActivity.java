/*
 * Lets a signed-in user set a new password. The save button checks the two entries. If they pass,
 * it posts the MD5 hash of the password, together with the stored session cookie, on a background
 * thread. The reply comes back through the handler as message 1, which closes the screen on
 * success or shows the server's message.
 */
package com.obdelin.istory;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.obdelin.istory.util.BaseActivity;
import com.obdelin.istory.util.Data;
import com.obdelin.istory.util.HttpUtil;
import com.obdelin.istory.util.MD5;
import com.obdelin.istory.util.SharedHelper;
import com.obdelin.istory.util.StringUtil;

public class PassActivity extends BaseActivity {
	
	/**
	 * Created on the UI thread, so it receives the reply that HttpUtil.json sends with what == 1
	 * there, where finishing and toasting are allowed.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				Data data = (Data) msg.obj;
				System.out.println(data.json());
				if(!StringUtil.isEmpty(data)){
					// A reply without a "success" key counts as false, so it falls into the branch
					// that shows the server's "msg".
					if(data.get("success", Boolean.class, false)) {
						finish();
					}else{
						Toast.makeText(getContext(), data.get("msg", String.class),Toast.LENGTH_LONG).show();
					}
				}
			}
	    };
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pass);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String pwd = findViewById(R.id.pwd, EditText.class).getText().toString();
				String pwd2 = findViewById(R.id.pwd2, EditText.class).getText().toString();
				// The checks run in order and stop at the first failure, so each tap shows at most
				// one toast. checkPassword is only reached for non-empty input.
				if(StringUtil.isEmpty(pwd)){
					Toast.makeText(getContext(), "密码不能为空!", Toast.LENGTH_SHORT).show();
				}else if(!StringUtil.checkPassword(pwd)){
					Toast.makeText(getContext(), "密码请输入6-16位英文或数字!", Toast.LENGTH_SHORT).show();
				}else if(StringUtil.isEmpty(pwd2)){
					Toast.makeText(getContext(), "确认密码不能为空!", Toast.LENGTH_SHORT).show();
				}else if(!pwd.equals(pwd2)){
					Toast.makeText(getContext(), "两次密码输入不一致!", Toast.LENGTH_SHORT).show();
				}else {
					// The cookie saved in the "user" preferences is sent as a request property so
					// the server can tell whose password to change.
					String cookie = SharedHelper.getShared(getContext(), "user").get("cookie", String.class);
					// The request body is a JSON string holding only the hashed password. The new
					// thread keeps the request off the UI thread, and the result returns through
					// handler with code 1.
					new Thread(HttpUtil.json(new Data("url", "http://www.app-host.example/app/pass")
					.append("method", "post")
					.append("prop", new Data("cookie", cookie))
					.append("data",new Data("pwd", MD5.encrypt(pwd)).json()), handler, 1)).start();
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
	}
}
