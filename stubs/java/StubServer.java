/*
 * Replacement for the app's HTTP server, which can't be had here (stubs/). A small NanoHTTPD server on
 * 127.0.0.1 that answers the app's requests by path, computing each answer from stub-data.json beside it
 * and from the users registered while it runs. The app reaches it as its HTTP proxy (the JVM's
 * http.proxyHost=127.0.0.1 and http.proxyPort), so the URLs in the app keep their hosts.
 * Listener starts it in the JVM of the tests and the start (surefire's listener in pom.xml).
 */

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import fi.iki.elonen.NanoHTTPD;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class StubServer extends NanoHTTPD {

    private static final int ROW = 6;
    private final JSONObject data;
    /** name → {name, pwd, sex, age} */
    private final Map<String, JSONObject> users = new ConcurrentHashMap<>();
    /** session id → name */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    public StubServer(int port) throws IOException {
        super("127.0.0.1", port);
        data = JSON.parseObject(new String(resource("stub-data.json").readAllBytes(), StandardCharsets.UTF_8));
    }

    /** Starts the server before the tests, at the port the app uses as its proxy. */
    public static class Listener extends RunListener {
        @Override
        public void testRunStarted(Description description) throws IOException {
            new StubServer(Integer.parseInt(System.getProperty("http.proxyPort"))).start(SOCKET_READ_TIMEOUT, true);
        }
    }

    @Override
    public Response serve(IHTTPSession session) {
        // a proxy request names the whole URL: keep its path
        String path = session.getUri().replaceFirst("^https?://[^/]+", "");
        try {
            if (path.startsWith("/img/") || path.endsWith(".apk")) {
                InputStream in = resource(path.substring(1));
                return in == null ? fail(Response.Status.NOT_FOUND, "文件不存在")
                        : newChunkedResponse(Response.Status.OK, path.endsWith(".apk")
                        ? "application/vnd.android.package-archive" : "image/png", in);
            }
            JSONObject body = session.getMethod() == Method.POST ? body(session) : new JSONObject();
            String name = sessions.get(sessionId(session));
            if (path.equals("/app/story")) {
                return stories(session.getParms());
            } else if (path.startsWith("/app/story-")) {
                JSONObject story = story(path.substring("/app/story-".length()));
                return story == null ? fail("没有找到该评书") : ok(new JSONObject().fluentPut("data", story));
            } else if (path.equals("/app/reg")) {
                return reg(body);
            } else if (path.equals("/app/login") && session.getMethod() == Method.POST) {
                return login(body);
            } else if (path.equals("/apk/istory.json")) {
                return ok((JSONObject) data.getJSONObject("apk").clone());
            } else if (!path.equals("/app/login") && !path.equals("/app/member") && !path.equals("/app/pass")) {
                return fail(Response.Status.NOT_FOUND, "未知请求：" + path);
            } else if (name == null) {
                return fail("请先登录");
            }
            JSONObject user = users.get(name);
            if (path.equals("/app/login")) {
                return ok(new JSONObject().fluentPut("data", new JSONObject().fluentPut("name", name)));
            } else if (path.equals("/app/pass")) {
                if (body.getString("pwd") == null) {
                    return fail("密码不能为空");
                }
                user.put("pwd", body.getString("pwd"));
            } else if (session.getMethod() == Method.POST) {
                user.put("sex", body.getString("sex"));
                user.put("age", body.getString("age"));
            } else {
                JSONObject me = (JSONObject) user.clone();
                me.remove("pwd");
                return ok(new JSONObject().fluentPut("data", me));
            }
            return ok(new JSONObject());
        } catch (Exception e) {
            return fail(Response.Status.BAD_REQUEST, "请求有误：" + e.getMessage());
        }
    }

    /** A page of the stories, ranked by sort: {"field": 1} puts the highest first, -1 the lowest; newest first when none. */
    private Response stories(Map<String, String> parms) {
        int page = parms.containsKey("page") ? Integer.parseInt(parms.get("page")) : 1;
        int row = parms.containsKey("row") ? Integer.parseInt(parms.get("row")) : ROW;
        JSONObject sort = parms.containsKey("sort") ? JSON.parseObject(parms.get("sort"))
                : new JSONObject().fluentPut("date", 1);
        List<JSONObject> all = new ArrayList<>(data.getJSONArray("stories").toJavaList(JSONObject.class));
        Comparator<JSONObject> order = (a, b) -> 0;
        for (String field : sort.keySet()) {
            int direction = sort.getIntValue(field);
            order = order.thenComparing((a, b) -> direction * ((Comparable) b.get(field)).compareTo(a.get(field)));
        }
        all.sort(order);
        int pages = Math.max(1, (all.size() + row - 1) / row);
        JSONArray list = new JSONArray();
        for (int i = (page - 1) * row; i >= 0 && i < Math.min(all.size(), page * row); i++) {
            JSONObject story = (JSONObject) all.get(i).clone();
            story.remove("page");
            list.add(story);
        }
        return ok(new JSONObject().fluentPut("data", list).fluentPut("page", page)
                .fluentPut("next", page < pages ? page + 1 : page));
    }

    private JSONObject story(String id) {
        for (Object story : data.getJSONArray("stories")) {
            if (id.equals(((JSONObject) story).getString("_id"))) {
                return (JSONObject) story;
            }
        }
        return null;
    }

    private Response reg(JSONObject body) {
        String name = body.getString("name");
        if (name == null || name.isEmpty() || body.getString("pwd") == null) {
            return fail("用户名和密码不能为空");
        }
        if (users.putIfAbsent(name, new JSONObject().fluentPut("name", name).fluentPut("pwd", body.getString("pwd"))
                .fluentPut("sex", "").fluentPut("age", "")) != null) {
            return fail("用户名已存在");
        }
        return ok(new JSONObject());
    }

    private Response login(JSONObject body) {
        JSONObject user = users.get(String.valueOf(body.getString("name")));
        if (user == null || !user.getString("pwd").equals(body.getString("pwd"))) {
            return fail("用户名或密码错误");
        }
        String id = UUID.randomUUID().toString();
        sessions.put(id, user.getString("name"));
        Response rsp = ok(new JSONObject());
        rsp.addHeader("set-cookie", "sid=" + id + "; Path=/; HttpOnly");
        return rsp;
    }

    private static String sessionId(IHTTPSession session) {
        String cookie = session.getHeaders().get("cookie");
        if (cookie != null) {
            for (String part : cookie.split(";")) {
                if (part.trim().startsWith("sid=")) {
                    return part.trim().substring(4);
                }
            }
        }
        return "";
    }

    /** The JSON body, read as UTF-8 (NanoHTTPD would read a body without charset as ASCII). */
    private static JSONObject body(IHTTPSession session) throws IOException {
        byte[] bytes = new byte[Integer.parseInt(session.getHeaders().getOrDefault("content-length", "0"))];
        new DataInputStream(session.getInputStream()).readFully(bytes);
        JSONObject body = JSON.parseObject(new String(bytes, StandardCharsets.UTF_8));
        return body == null ? new JSONObject() : body;
    }

    private static InputStream resource(String name) {
        return StubServer.class.getClassLoader().getResourceAsStream(name);
    }

    private static Response ok(JSONObject rsp) {
        return json(Response.Status.OK, rsp.fluentPut("success", true));
    }

    private static Response fail(String msg) {
        return fail(Response.Status.OK, msg);
    }

    private static Response fail(Response.Status status, String msg) {
        return json(status, new JSONObject().fluentPut("success", false).fluentPut("msg", msg));
    }

    private static Response json(Response.Status status, JSONObject rsp) {
        return newFixedLengthResponse(status, "application/json; charset=UTF-8", rsp.toJSONString());
    }
}
