package com.lorsalix.coopnovels.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The stand-in server's user calls: login from the platform uid, profiles, daily sign, follows
 * and the followed users' dynamics, tip QR urls, device binding, feedback, and the text typed on
 * the web-edit page.
 */
class UserApi {

    static final String[] NAMES = {"umenglogin", "binddevice", "getselfinfo", "getuserinfo", "updateuserinfo",
            "dailysign", "starsomeone", "unstarsomeone", "getuserfans", "getuserstars", "getstarsdynamic",
            "getuserallreceipturl", "updateuserreceipturl", "feedback", "webapp/getcontent"};

    static Object call(String name, CoopServer.Call c) {
        switch (name) {
            case "umenglogin": return login(c);
            case "binddevice": return bind(c);
            case "getselfinfo": return selfInfo(c);
            case "getuserinfo": return c.store.userJson(c.store.user(c.str("userid")), c.userId);
            case "updateuserinfo": return update(c);
            case "dailysign": return sign(c);
            case "starsomeone": return star(c, true);
            case "unstarsomeone": return star(c, false);
            case "getuserfans": return fansOrStars(c, true);
            case "getuserstars": return fansOrStars(c, false);
            case "getstarsdynamic": return dynamics(c);
            case "getuserallreceipturl": return receipts(c);
            case "updateuserreceipturl": return setReceipts(c);
            case "feedback": c.store.feedback.add(new String[]{c.userId, Store.nz(c.str("content"))}); return null;
            default: return webText(c);
        }
    }

    /**
     * The user of the platform uid (made on first login). olduserid is the id the app called
     * with before, "-1" when signed out, so the app moves that id's local history over.
     */
    private static Object login(CoopServer.Call c) {
        Store store = c.store;
        String uid = c.str("uid");
        if (uid == null || uid.isEmpty()) throw Store.error(Store.BAD_REQUEST, "缺少uid");
        String key = c.num("type", 1) + ":" + uid;
        Store.User u = store.usersByPlatform.get(key);
        if (u == null) {
            u = new Store.User();
            u.id = store.newId();
            u.platformKey = key;
            u.nickname = Store.nz(c.str("nickname"));
            u.header = Store.nz(c.str("header"));
            u.gender = c.num("gender", 1);
            u.createTime = c.now;
            store.users.put(u.id, u);
            store.usersByPlatform.put(key, u);
        }
        JSONObject o = store.userJson(u, u.id);
        String old = c.header;
        if (old != null && !old.isEmpty() && !old.equals(u.id)) o.put("olduserid", old);
        return o;
    }

    /** deviceid is the push id, or -1 on logout; an unknown caller still gets through, so logout works. */
    private static Object bind(CoopServer.Call c) {
        Store.User u = c.userId == null ? null : c.store.users.get(c.userId);
        if (u != null) u.deviceId = String.valueOf(c.body.get("deviceid"));
        return null;
    }

    private static Object selfInfo(CoopServer.Call c) {
        Store.User me = c.me();
        JSONObject o = c.store.userJson(me, me.id);
        o.put("todaysign", Store.day(c.now).equals(me.signedDay));
        o.put("time", Store.fmt(c.now));
        return o;
    }

    private static Object update(CoopServer.Call c) {
        Store.User me = c.me();
        if (c.str("header") != null) me.header = c.str("header");
        if (c.str("nickname") != null) me.nickname = c.str("nickname");
        if (c.body.get("gender") != null) me.gender = c.num("gender", me.gender);
        if (c.str("birthday") != null) me.birthday = c.str("birthday");
        if (c.str("address") != null) me.address = c.str("address");
        if (c.str("motto") != null) me.motto = c.str("motto");
        return null;
    }

    /** One sign a day, worth one point. */
    private static Object sign(CoopServer.Call c) {
        Store.User me = c.me();
        String today = Store.day(c.now);
        if (today.equals(me.signedDay)) throw Store.error(Store.ALREADY_DONE, "今天已经签到了");
        me.signedDay = today;
        me.score += 1;
        JSONObject o = new JSONObject();
        o.put("score", me.score);
        return o;
    }

    private static Object star(CoopServer.Call c, boolean on) {
        Store.User me = c.me();
        Store.User other = c.store.user(c.str("objectid"));
        if (other.id.equals(me.id)) throw Store.error(Store.NOT_ALLOWED, "不能关注自己");
        if (on ? !me.stars.add(other.id) : !me.stars.remove(other.id))
            throw Store.error(Store.ALREADY_DONE, on ? "已经关注了" : "没有关注");
        return null;
    }

    /** The fans or the follows of userid, each with follow = whether the caller follows them. */
    private static Object fansOrStars(CoopServer.Call c, boolean fans) {
        Store.User who = c.store.user(c.str("userid"));
        List<Store.User> list = new ArrayList<>();
        for (Store.User u : c.store.users.values())
            if (fans ? u.stars.contains(who.id) : who.stars.contains(u.id)) list.add(u);
        List<JSONObject> rows = new ArrayList<>();
        for (Store.User u : Store.page(list, c.num("start", 0), c.num("limit", 10))) {
            JSONObject o = new JSONObject();
            o.put("userid", u.id);
            o.put("nickname", u.nickname);
            o.put("header", u.header);
            o.put("motto", u.motto);
            o.put("fanscount", c.store.fansCount(u.id));
            o.put("follow", c.store.follows(c.userId, u.id) ? 1 : 0);
            rows.add(o);
        }
        return Store.details(rows);
    }

    /**
     * details: the novels and sections of the users the caller follows, newest first.
     * unstars: up to unstarscnt users the caller does not follow, most fans first (always sent).
     */
    private static Object dynamics(CoopServer.Call c) {
        final Store store = c.store;
        Store.User me = c.me();
        List<JSONObject> items = new ArrayList<>();
        for (Store.Article a : store.articles.values()) {
            if (a.state == 4 || !me.stars.contains(a.authorId)) continue;
            JSONObject o = dynamic(store, a, me.id);
            o.put("sectionid", "");
            o.put("state", a.state);
            o.put("likecount", a.likedBy.size());
            o.put("sharecount", a.shared);
            o.put("views", a.views);
            o.put("commentcount", store.commentCount(a.id));
            o.put("content", a.foreword);
            o.put("sectionindex", 0);
            o.put("createtime", Store.fmt(a.createTime));
            o.put("liked", a.likedBy.contains(me.id) ? 1 : 0);
            o.put("applyfinish", 0);
            o.put("order", Long.parseLong(a.id));
            items.add(o);
        }
        for (Store.Section x : store.sections.values()) {
            Store.Article a = store.articles.get(x.articleId);
            if (a == null || a.state == 4 || x.state == 2 || !me.stars.contains(x.authorId)) continue;
            JSONObject o = dynamic(store, a, me.id);
            Store.User author = store.users.get(x.authorId);
            o.put("sectionid", x.id);
            o.put("authorid", x.authorId);
            o.put("authorname", author == null ? "" : author.nickname);
            o.put("header", author == null ? "" : author.header);
            o.put("state", x.state);
            o.put("likecount", x.supporters.size());
            o.put("sharecount", x.shared);
            o.put("views", x.views);
            o.put("commentcount", store.commentCount(x.id));
            o.put("content", x.content);
            o.put("sectionindex", x.index);
            o.put("createtime", Store.fmt(x.createTime));
            o.put("liked", x.supporters.contains(me.id) ? 1 : 0);
            o.put("applyfinish", x.applyFinish);
            o.put("order", Long.parseLong(x.id));
            items.add(o);
        }
        Collections.sort(items, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Long.compare(b.getLongValue("order"), a.getLongValue("order"));
            }
        });
        for (JSONObject o : items) o.remove("order");
        JSONObject result = Store.details(Store.page(items, c.num("start", 0), c.num("limit", 10)));

        List<Store.User> others = new ArrayList<>();
        for (Store.User u : store.users.values())
            if (!u.id.equals(me.id) && !me.stars.contains(u.id)) others.add(u);
        Collections.sort(others, new Comparator<Store.User>() {
            @Override
            public int compare(Store.User a, Store.User b) {
                return Integer.compare(store.fansCount(b.id), store.fansCount(a.id));
            }
        });
        JSONArray unstars = new JSONArray();
        for (Store.User u : Store.page(others, 0, c.num("unstarscnt", 5))) {
            JSONObject o = new JSONObject();
            o.put("userid", u.id);
            o.put("nickname", u.nickname);
            o.put("header", u.header);
            unstars.add(o);
        }
        result.put("unstars", unstars);
        return result;
    }

    /** The novel's part of a DynamicBean; the article's author fields may be replaced by a section's. */
    private static JSONObject dynamic(Store store, Store.Article a, String viewer) {
        Store.User author = store.users.get(a.authorId);
        JSONObject o = new JSONObject();
        o.put("title", a.title);
        o.put("articletags", a.tags);
        o.put("cover", a.cover);
        o.put("articleid", a.id);
        o.put("authorid", a.authorId);
        o.put("authorname", author == null ? "" : author.nickname);
        o.put("header", author == null ? "" : author.header);
        o.put("collectcount", store.collectCount(a.id));
        o.put("write_type", a.writeType);
        return o;
    }

    private static Object receipts(CoopServer.Call c) {
        Store.User u = c.store.user(c.str("userid") != null ? c.str("userid") : c.userId);
        JSONObject o = new JSONObject();
        o.put("userreceiptwechaturl", u.wechatUrl);
        o.put("userreceiptalipayurl", u.alipayUrl);
        return o;
    }

    /** details: [{type 0 WeChat / 1 Alipay, url ("" removes it)}]. */
    private static Object setReceipts(CoopServer.Call c) {
        Store.User me = c.me();
        JSONArray details = c.body.getJSONArray("details");
        if (details != null)
            for (int i = 0; i < details.size(); i++) {
                JSONObject d = details.getJSONObject(i);
                String url = Store.nz(d.getString("url"));
                if (d.getIntValue("type") == 0) me.wechatUrl = url;
                else me.alipayUrl = url;
            }
        return null;
    }

    /** The text typed on the web-edit page under the login code, in Base64. */
    private static Object webText(CoopServer.Call c) {
        String text = c.store.webTexts.get(Store.nz(c.str("loginid")).trim());
        if (text == null || text.isEmpty()) throw Store.error(Store.NO_CONTENT, "没有找到网页端编辑的内容");
        JSONObject o = new JSONObject();
        o.put("content", Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)));
        return o;
    }
}
