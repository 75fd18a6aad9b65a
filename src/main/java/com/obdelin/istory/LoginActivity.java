/*
 * Login screen. It checks that both fields are filled, then sends the name and hashed password to
 * the login endpoint on a background thread. When the reply comes back through the handler, it
 * saves the returned cookie and closes itself. A separate button opens registration instead.
 */
package com.obdelin.istory;

import android.content.Intent;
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

/**
 * 登录
 */

public class LoginActivity extends BaseActivity {

    /**
     * Created on the UI thread, so replies posted by the HTTP worker are handled there and may
     * show toasts. Message 1 is the login reply.
     */
    private Handler handler=new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what==1){
                Data rsp=(Data)msg.obj;
                if(rsp.isSuccess()){
                    // The profile and member screens read this cookie and send it with their
                    // requests.
                    SharedHelper.getShared(getContext(),"user").edit().putString("cookie",rsp.stringValue("cookie")).commit();
                    finish();
                }else{
                    Toast.makeText(getContext(),rsp.msg(),Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        findViewById(R.id.reg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(),RegActivity.class));
            }
        });
        findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name=findViewById(R.id.name,EditText.class).getText().toString();
                String pwd=findViewById(R.id.pwd,EditText.class).getText().toString();
                if(StringUtil.isEmpty(name)){
                    Toast.makeText(getContext(),"用户名不能为空!",Toast.LENGTH_SHORT).show();
                }else if(StringUtil.isEmpty(pwd)){
                    Toast.makeText(getContext(),"密码不能为空!",Toast.LENGTH_SHORT).show();
                }else{
                    // Any earlier cookie is dropped before the request, so a failed login leaves
                    // no session behind. The typed name is kept.
                    SharedHelper.getShared(getContext(),"user").edit().remove("cookie").putString("name",name).commit();
                    Data req=new Data("url","http://www.api-host.example/app/login").append("method","post").append("data",new Data("name",name).append("pwd", MD5.encrypt(pwd)).json());
                    // Network work runs off the UI thread, and the result comes back as message 1.
                    new Thread(HttpUtil.login(req,handler,1)).start();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {

    }
}
