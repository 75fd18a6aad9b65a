/*
 * Home screen. It starts and binds the music service, and builds its layout only once the binding
 * arrives, because that code reads the service's playlist. The story grid is fed by background
 * requests whose replies all reach one handler. Message 2 brings the few most-read stories and
 * then triggers the first page of latest stories; message 1 brings a page of latest stories with
 * paging info. A scroll listener asks for the next page when the list hits bottom, guarded by the
 * adapter's loading and hasNext flags. Returning from a story view with a result reloads the saved
 * playlist into the service and starts playback.
 */
package com.obdelin.istory;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdelin.istory.service.MusicService;
import com.obdelin.istory.util.BaseActivity;
import com.obdelin.istory.util.BaseRecyclerAdapter;
import com.obdelin.istory.util.Data;
import com.obdelin.istory.util.HttpUtil;
import com.obdelin.istory.util.NetWorkUtil;
import com.obdelin.istory.util.SharedHelper;
import com.obdelin.istory.util.StringUtil;
import com.obdelin.istory.util.UpdataApp;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 主页
 */

public class MainActivity extends BaseActivity {

    private static final String TAG = "MainActivity";
    MusicService musicService;
    private SimpleDateFormat time = new SimpleDateFormat("mm:ss");

    /**
     * Runs on the UI thread. Both replies first clear the loading flag, even on failure, so a
     * failed page request does not block later scroll loads.
     */
    private Handler handler=new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what==1||msg.what==2){
                Data rsp=(Data)msg.obj;
                recyclerAdapter.getProp().append("loading",false);
                if(rsp.isSuccess()){
                    System.out.println(rsp.json());
                    // Passes 2, the view type that onCreateViewHolder maps to story cards.
                    recyclerAdapter.addList(rsp.get("data",List.class),2);
                    if(msg.what==2){
                        // After the hot stories arrive, the latest list is requested and its
                        // heading is added right away. Because the request is answered later, its
                        // cards land below that heading.
                        search();
                        recyclerAdapter.add(new Data("__type",20).append("name","最新发布").map());
                    }else{
                        // hasNext holds when the server's next page number exceeds the current
                        // one. For example, page 1 with next 2 gives true, and page 3 with next 3
                        // gives false.
                        recyclerAdapter.getProp().append("next",rsp.intValue("next")).append("hasNext",rsp.intValue("next")>rsp.intValue("page"));
                    }
                    recyclerAdapter.notifyDataSetChanged();
                }else{
                    Toast.makeText(getContext(),rsp.msg(),Toast.LENGTH_SHORT).show();
                }

            }
        }
    };

    /**
     * Loads more when a scroll settles at the bottom of a non-empty list.
     */
    private RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // The bottom test is offset plus visible extent reaching the total range. For example,
            // offset 1200 plus extent 800 is at least range 2000, which counts as the bottom.
            if (recyclerView.getChildCount() > 0) {
                /**
                 * 列表滚到底部了
                 */
                if (recyclerView.computeVerticalScrollOffset() + recyclerView.computeVerticalScrollExtent() >= recyclerView.computeVerticalScrollRange()) {
                    /**
                     * 判断有下一页，且没有在加载
                     */
                    if (recyclerAdapter.getProp().get("hasNext", Boolean.class, false) && !recyclerAdapter.getProp().get("loading", Boolean.class, false)) {
                        // Setting loading before the request stops further scroll events from
                        // starting a duplicate request for the same page. The handler clears the
                        // flag when the reply arrives.
                        recyclerAdapter.getProp().append("loading",true);
                        // next is the value the handler stored from the last page reply.
                        search(recyclerAdapter.getProp().intValue("next"));
                    }
                }
            }
        }
    };

    /**
     * Rows are maps whose __type entry selects layout, binding and column span: 1 is a tag row, 2
     * a story card and 20 a section heading.
     */
    private BaseRecyclerAdapter recyclerAdapter=new BaseRecyclerAdapter(){
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            int id=0;
            switch(viewType){
                case 1:
                    id=R.layout.main_tag;
                    break;
                case 2:
                    id=R.layout.main_news;
                    break;
                case 20:
                    id=R.layout.main_news_head;
                    break;
                default:
                    break;
            }
            // Any other type yields no holder, so every row must carry one of the three types.
            return id==0?null:new ViewHolder(itemView(parent,id));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Data m=getItemData(position);
            final int viewType=getItemViewType(position);
            ViewHolder viewholder=(ViewHolder) holder;
            if(viewType==1){
                findViewById(viewholder.getView(),R.id.name, TextView.class).setText(m.stringValue("name"));
            }
            if(viewType==20){
                findViewById(viewholder.getView(),R.id.name, TextView.class).setText(m.stringValue("name"));
            }
            // Story cards show the title. An img without an http or https scheme is treated as a
            // path on the service host, so /a.jpg becomes the host address followed by /a.jpg. A
            // missing image shows the placeholder drawable.
            if(viewType==2){
                findViewById(viewholder.getView(),R.id.name, TextView.class).setText(m.stringValue("title"));
                String img=m.stringValue("img");
                if(StringUtil.isNotEmpty(img)){
                    if(!(img.startsWith("http://")||img.startsWith("https://"))){
                        img = "http://www.api-host.example"+img;
                    }
                    imageLoad(img,findViewById(viewholder.getView(),R.id.img,ImageView.class),R.drawable.pingshu);
                }else{
                    // Set explicitly because holders are recycled and may still show a previous
                    // card's image.
                    findViewById(viewholder.getView(),R.id.img,ImageView.class).setImageResource(R.drawable.pingshu);
                }

                viewholder.getView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Request code 1 lets onActivityResult reload the playlist when the story
                        // view returns RESULT_OK.
                        startActivityForResult(new Intent(getContext(),StoryViewActivity.class).putExtra("_id", m.stringValue("_id")),1);
                    }
                });
            }
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (layoutManager instanceof GridLayoutManager) {
                final GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
                // The grid has 6 spans. Tags and headings take all 6, while story cards take 3, so
                // two cards sit side by side.
                gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        int size=0;
                        switch(getItemViewType(position)){
                            case 1:
                                size=6;
                                break;
                            case 2:
                                size=3;
                                break;
                            case 20:
                                size=6;
                                break;
                            default:
                                break;
                        }
                        return size;
                    }
                });
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Reads the type from the row map. Rows added in this class set __type explicitly, and
            // addList is given 2.
            return getItemData(position).intValue("__type");
        }

        class ViewHolder extends RecyclerView.ViewHolder {

            View view;

            public ViewHolder(View itemView) {
                super(itemView);
                this.view=itemView;
            }

            public View getView() {
                return view;
            }

        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is not set here; main runs from the service connection once musicService is
        // available.
        startService();
    }

    public void musicServiceConnected() {
        main();
    }

    /**
     * Called once the service is bound, so everything below may dereference musicService.
     */
    public void main(){
        setContentView(R.layout.main);

        checkLogin();

        new UpdataApp(getContext()).checkUpdata();

        // This is only a warning; the requests below are still sent.
        if(!NetWorkUtil.isNetworkConnected(getContext())){
            Toast.makeText(getContext(),"网络连接异常，请检查网络!",Toast.LENGTH_LONG).show();
        }

        findViewById(R.id.me).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Login state decides between the profile screen and the login form.
                if(isLogin()){
                    startActivity(new Intent(getContext(),MeActivity.class));
                }else{
                    startActivity(new Intent(getContext(),LoginActivity.class));
                }
            }
        });

        findViewById(R.id.playing).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The playing bar opens the player only when the service holds a playlist.
                if(StringUtil.isNotEmpty(musicService.getPlayList())){
                    startActivity(new Intent(getContext(),PlayingActivity.class));
                }
            }
        });

        // When the service is idle with no playlist, the last saved playlist and index are
        // restored from the media preferences without starting playback. A missing index defaults
        // to 0.
        if(!musicService.isPlaying()&&StringUtil.isEmpty(musicService.getPlayList())) {
            final String playlist=SharedHelper.getShared(getApplicationContext(),"media").get("playlist",String.class);
            Integer playindex=SharedHelper.getShared(getApplicationContext(),"media").get("playindex",Integer.class);
            if(StringUtil.isNotEmpty(playlist)){
                musicService.setPlayList(Data.parse(playlist));
                if(StringUtil.isEmpty(playindex)){
                    playindex=0;
                }
                musicService.setIndex(playindex);
            }
        }

        // The playing bar shows the playlist name and an animation, or is hidden when nothing is
        // loaded.
        if(StringUtil.isNotEmpty(musicService.getPlayList())){
            findViewById(R.id.playingnote,TextView.class).setText(musicService.getPlayList().stringValue("name"));
            findViewById(R.id.playing).setVisibility(View.VISIBLE);
            gifLoad(R.drawable.st3,findViewById(R.id.playingst,ImageView.class),R.drawable.st);
        }else{
            findViewById(R.id.playing).setVisibility(View.GONE);
        }

        // Six-column grid; the width of each row comes from the adapter's span lookup.
        findViewById(R.id.recyclerView,RecyclerView.class).setLayoutManager(new GridLayoutManager(this,6,GridLayoutManager.VERTICAL,false));
        findViewById(R.id.recyclerView,RecyclerView.class).addOnScrollListener(onScrollListener);
        findViewById(R.id.recyclerView,RecyclerView.class).setAdapter(recyclerAdapter);

        findViewById(R.id.quit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stopping the service is needed because it was started as well as bound, so
                // unbinding alone would not end it.
                musicService.stopSelf();
                finish();
            }
        });
        // The list starts with only the hot-section heading, which searchhot then fills in.
        List<Map> l=new ArrayList<>();
        l.add(new Data("__type",20).append("name","热门评书").map());
        recyclerAdapter.setList(l);
        searchhot();
    }

    public void search(){
        // Requests the first page of latest stories, answered as message 1.
        new Thread(HttpUtil.json(new Data("url","http://www.api-host.example/app/story"),handler,1)).start();
    }

    public void search(int next){
        new Thread(HttpUtil.json(new Data("url","http://www.api-host.example/app/story?page="+next),handler,1)).start();
    }

    /**
     * Asks for 4 stories sorted by the read field, with the JSON sort value URL-encoded for the
     * query string. Answered as message 2.
     */
    public void searchhot(){
        try {
            new Thread(HttpUtil.json(new Data("url", "http://www.api-host.example/app/story?row=4&sort=" + URLEncoder.encode("{\"read\":1}","UTF-8")),handler,2)).start();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * The binder is the service's own class, so the service object can be fetched directly. Its
     * arrival is what builds the screen.
     */
    private ServiceConnection conn = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            MusicService.MyBinder myBinder = (MusicService.MyBinder) binder;
            musicService = myBinder.getBinderService();
            musicServiceConnected();
        }

    };



    private void startService() {
        /**
         * 开启音乐服务
         */
        Intent intent = new Intent(getContext(), MusicService.class);
        // Started before binding so the service keeps running after this activity unbinds in
        // onDestroy.
        startService(intent);
        bindService();
    }

    private void bindService() {
        Intent intent = new Intent(getContext(), MusicService.class);
        bindService(intent, conn, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the binding; the started service keeps running until it is stopped.
        unbindService(conn);
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the story view (request 1) triggers a reload. Unlike the
        // restore in main, this one starts playback immediately.
        if(requestCode==1&&resultCode == RESULT_OK){
            //更新播放音乐列表
            String playlist=SharedHelper.getShared(getApplicationContext(),"media").get("playlist",String.class);
            Integer playindex=SharedHelper.getShared(getApplicationContext(),"media").get("playindex",Integer.class);
            if(StringUtil.isNotEmpty(playlist)){
                musicService.setPlayList(Data.parse(playlist));
                if(StringUtil.isEmpty(playindex)){
                    playindex=0;
                }
                musicService.setIndex(playindex);
                musicService.play();
            }
            if(StringUtil.isNotEmpty(musicService.getPlayList())){
                findViewById(R.id.playingnote,TextView.class).setText(musicService.getPlayList().stringValue("name"));
                findViewById(R.id.playing).setVisibility(View.VISIBLE);
                gifLoad(R.drawable.st3,findViewById(R.id.playingst,ImageView.class),R.drawable.st);
            }else{
                findViewById(R.id.playing).setVisibility(View.GONE);
            }
        }
    }
}
