/*
 * Performs one blocking HTTP request described by a Data and returns the parsed JSON reply as a
 * Data. The keys read are "url", "method" (default get), "encode" (default UTF-8), "data" for the
 * body and "prop" for extra headers. json and login wrap the call in a Runnable for a worker
 * thread and post the result to a Handler under the given what code. In both, any exception
 * becomes a Data with success false and the exception's message. The login variant also copies the
 * first Set-Cookie value into the reply.
 */
package com.obdelin.istory.util;

import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

public class HttpUtil {

    /**
     * 将请求参数转换成文本格式发送请求的json工具类
     * 例如:
	 * Data req = new Data("url", "http://www.appserver.example/app/user").append("method", "get");
	 * 也可以加传属性 如:cookie,主要是自定义属性比较麻烦，因为有可能要登录等情况需要设置cookie则用这个：
	 * Data prop = new Data("cookie", cookie);
	 * Data req = new Data("url", "http://www.appserver.example/app/user").append("method", "get").append("prop", prop);
     * @param request 要请求的数据
     * @return 解析后的响应数据
     */
    public static Data http(Data request, Boolean isLogin) throws Exception{
        Data rsp = new Data();
        InputStreamReader input = null;
		HttpURLConnection conn = null;
        try {
            String url = request.get("url", String.class);
            String method = request.get("method", String.class, "get");//默认为get
            String encode = request.get("encode", String.class, "UTF-8");
			String data = request.get("data", String.class);
			Data prop = request.get("prop", Data.class, new Data());
            conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod(method.toUpperCase());
			conn.setRequestProperty("content-type", "application/json");
			conn.setConnectTimeout(5000);//设置超时时间
			Iterator<String> it = prop.keySet().iterator();
			while(it.hasNext()){
				String k = it.next();
				// valueOf with String.class only casts, so each header value in "prop" must
				// already be a String.
				String v = prop.valueOf(k, String.class);
				conn.setRequestProperty(k, v);
			}
			// Only the exact lowercase "post" writes a body; the verb that is sent is upper-cased
			// above whatever its case.
			if(method.equals("post")){
				conn.setDoOutput(true);//是否接受参数
				OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream(), encode);
				if(data != null){
					writer.append(data);
				}
				// The writer is flushed, not closed, and the response is then read from the same
				// connection.
				writer.flush();
			}
			input = new InputStreamReader(conn.getInputStream(), encode);
			StringBuffer buf = new StringBuffer();
			// Reads up to 1M characters per call and appends each chunk, so replies of any length
			// are joined.
			char[] buffer = new char[1024*1024];
			int byteread = 0;
			//未处理流中间中断的情况
			while ((byteread = input.read(buffer)) != -1) {
				buf.append(new String(buffer, 0, byteread));
			}
			if(isLogin){//登录状态则增加cookie
				// The reply body must be a JSON object, since Data.parse goes through fastjson's
				// parseObject.
				rsp = Data.parse(buf.toString());
				if(conn.getHeaderFields().containsKey("set-cookie")){
					// Keeps only the name=value part: "sid=abc; Path=/" becomes "sid=abc", which
					// checkLogin later sends back as the cookie header.
					rsp.append("cookie", conn.getHeaderFields().get("set-cookie").get(0).split(";")[0]);
				}
				return rsp;
			}
			//未登录则只返回结果
			rsp = Data.parse(buf.toString());
        } finally {
        	if(input != null){
        		try {input.close();} catch (IOException e) {}
        	}
        	if(conn != null){
        		conn.disconnect();
        	}
        }
		return rsp;
    }

	public static Runnable json(final Data request, final Handler h, final int i) {
		return new Runnable() {
			@Override
			public void run() {
				try {
					// The message goes to the Handler's own thread, so the caller's handleMessage
					// runs there and not on this worker.
					Message.obtain(h, i, http(request, false)).sendToTarget();
				}catch(Exception e){
					Message.obtain(h, i, new Data("success", false).append("msg", e.getMessage())).sendToTarget();
				}
			}
		};
	}
	
	public static Runnable login(final Data request, final Handler h, final int i) {
		return new Runnable() {
			@Override
			public void run() {
				try {
					Message.obtain(h, i, http(request, true)).sendToTarget();
				}catch(Exception e){
					Message.obtain(h, i, new Data("success", false).append("msg", e.getMessage())).sendToTarget();
				}
			}
		};
	}


}
