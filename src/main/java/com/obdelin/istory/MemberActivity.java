/*
 * Member details editor. On start it loads the account's name, sex and age using the stored
 * cookie. The user picks sex and age from fixed choice dialogs, and save posts both values back.
 * Both requests share one UI-thread handler: message 1 is the load, and message 2 is the save,
 * which closes the screen on success and shows the server message otherwise.
 */
package com.obdelin.istory;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.obdelin.istory.util.BaseActivity;
import com.obdelin.istory.util.Data;
import com.obdelin.istory.util.HttpUtil;
import com.obdelin.istory.util.SharedHelper;

/**
 * 会员信息
 */

public class MemberActivity extends BaseActivity {

    /**
     * Holds the last loaded account data, filled by message 1.
     */
    Data me;

    private Handler handler=new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what==1){
                Data rsp=(Data)msg.obj;
                System.out.println(rsp.json());
                if(rsp.isSuccess()){
                    me=rsp.get("data",Data.class);
                    // Loaded values overwrite whatever the dialogs had set, so a choice made
                    // before the reply arrives is lost.
                    findViewById(R.id.name,TextView.class).setText(me.stringValue("name"));
                    findViewById(R.id.sex,TextView.class).setText(me.stringValue("sex"));
                    findViewById(R.id.age,TextView.class).setText(me.stringValue("age"));
                }else{
                    Toast.makeText(getContext(),rsp.msg(),Toast.LENGTH_SHORT).show();
                }
            }
            // Save reply. On failure the screen stays open so the user can retry.
            if(msg.what==2){
                Data rsp=(Data)msg.obj;
                System.out.println(rsp.json());
                if(rsp.isSuccess()){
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
        setContentView(R.layout.member);

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.s_sex).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The choice only changes the label; nothing is sent until save reads the label
                // back.
                final String[] items = new String[] {"男","女"};
                new AlertDialog.Builder(getContext()).setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // 关闭菜单
                        findViewById(R.id.sex,TextView.class).setText(items[which]);
                        dialog.dismiss();
                    }
                }).show();
            }
        });

        findViewById(R.id.s_age).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Age bands are stored as the chosen label text.
                final String[] items = new String[] {"00后","90后","80后","70后","60后"};
                new AlertDialog.Builder(getContext()).setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // 关闭菜单
                        findViewById(R.id.age,TextView.class).setText(items[which]);
                        dialog.dismiss();
                    }
                }).show();
            }
        });

        // Load request, answered as message 1.
        String cookie= SharedHelper.getShared(getContext(),"user").get("cookie",String.class);
        Data req=new Data("url","http://www.api-host.example/app/member").append("method","get").append("prop",new Data("cookie",cookie));
        new Thread(HttpUtil.json(req,handler,1)).start();

        // Save sends only sex and age, taken from the labels, so the name is never changed here.
        // The cookie is read again at click time.
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String cookie= SharedHelper.getShared(getContext(),"user").get("cookie",String.class);
                Data data=new Data("sex",findViewById(R.id.sex,TextView.class).getText().toString()).append("age",findViewById(R.id.age,TextView.class).getText().toString());
                // The body goes as a JSON string in data and the cookie in prop, the same shape
                // the login and load requests use.
                Data req=new Data("url","http://www.api-host.example/app/member").append("method","post").append("data",data.json()).append("prop",new Data("cookie",cookie));
                // Answered as message 2.
                new Thread(HttpUtil.json(req,handler,2)).start();
            }
        });
    }

    @Override
    public void onClick(View v) {

    }
}
