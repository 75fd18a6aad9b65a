/*
 * Profile hub. When logged in, it wires the logout, back, member-info and password buttons and
 * fetches the current account using the stored cookie. Otherwise it opens the login screen and
 * closes itself. The account reply arrives on the UI-thread handler as message 1.
 */
package com.obdelin.istory;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.obdelin.istory.util.BaseActivity;
import com.obdelin.istory.util.Data;
import com.obdelin.istory.util.HttpUtil;
import com.obdelin.istory.util.SharedHelper;
import com.obdelin.istory.util.StringUtil;

/**
 * 我
 */

public class MeActivity extends BaseActivity {

    /**
     * Holds the account data from the last successful reply; it stays null until then.
     */
    private Data me;

    private Handler handler=new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what==1){
                Data rsp=(Data)msg.obj;
                System.out.println(rsp.json());
                if(rsp.isSuccess()){
                    me=rsp.get("data",Data.class);
                    // Checked because a successful reply may lack a data object.
                    if(StringUtil.isNotEmpty(me)){
                        findViewById(R.id.name,TextView.class).setText("登录名 "+me.stringValue("name"));
                    }
                }else{
                    Toast.makeText(getContext(),rsp.msg(),Toast.LENGTH_SHORT).show();
                    // A rejected session drops the stored cookie and leaves the screen.
                    SharedHelper.getShared(getContext(),"user").edit().remove("cookie").commit();
                    finish();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me);
        if(isLogin()){
            findViewById(R.id.logout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Logout is local only: the cookie is removed without contacting the server.
                    SharedHelper.getShared(getContext(),"user").edit().remove("cookie").commit();
                    finish();
                }
            });

            findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            findViewById(R.id.base).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getContext(),MemberActivity.class));
                }
            });

            findViewById(R.id.pass).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getContext(),PassActivity.class));

                }
            });
            //登陆信息
            String cookie=SharedHelper.getShared(getContext(),"user").get("cookie",String.class);
            // A GET with the cookie returns the account tied to it, and its name fills the header.
            Data req=new Data("url","http://www.api-host.example/app/login").append("method","get").append("prop",new Data("cookie",cookie));
            new Thread(HttpUtil.json(req,handler,1)).start();
        }else{
            // Not logged in, so this hands over to the login form and closes this screen at once.
            startActivityForResult(new Intent(getContext(),LoginActivity.class),1);
            finish();
        }
    }

    @Override
    public void onClick(View v) {

    }


}
