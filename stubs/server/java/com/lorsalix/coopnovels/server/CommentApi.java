package com.lorsalix.coopnovels.server;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The stand-in server's comments and messages. A new comment on a user's novel or section, or a
 * reply to one of their comments, is an unread message of type 1 for them; the novel and section
 * events of SectionApi are messages of type 2 (notices). Listing a page marks it read.
 */
class CommentApi {

    static final String[] NAMES = {"getcomments", "publishcomment", "getnewmsgcount", "getnewmsglist"};

    static Object call(String name, CoopServer.Call c) {
        switch (name) {
            case "getcomments": return list(c);
            case "publishcomment": return publish(c);
            case "getnewmsgcount": return count(c);
            default: return messages(c);
        }
    }

    /** The comments of a novel (commenttype 1) or section (2), newest first. */
    private static Object list(CoopServer.Call c) {
        String objectId = c.str("objectid");
        List<Store.Comment> list = new ArrayList<>();
        for (Store.Comment x : c.store.comments.values())
            if (x.objectId.equals(objectId) && x.objectType == c.num("commenttype", 1)) list.add(x);
        Collections.reverse(list);
        List<JSONObject> rows = new ArrayList<>();
        for (Store.Comment x : Store.page(list, c.num("start", 0), c.num("limit", 10)))
            rows.add(c.store.commentJson(x, true));
        return Store.details(rows);
    }

    private static Object publish(CoopServer.Call c) {
        Store store = c.store;
        Store.User me = c.me();
        String content = Store.nz(c.str("content"));
        if (content.trim().isEmpty()) throw Store.error(Store.BAD_REQUEST, "评论不能为空");
        Store.Comment x = new Store.Comment();
        x.objectType = c.num("commenttype", 1);
        x.objectId = c.str("objectid");
        String owner;
        if (x.objectType == 1) owner = store.article(x.objectId).authorId;
        else owner = store.section(x.objectId).authorId;
        Store.Comment linked = c.str("linkcomment") == null ? null : store.comments.get(c.str("linkcomment"));
        x.id = store.newId();
        x.userId = me.id;
        x.content = content;
        x.linkId = linked == null ? null : linked.id;
        x.createTime = c.now;
        store.comments.put(x.id, x);
        message(store, owner, x);
        if (linked != null && !linked.userId.equals(owner)) message(store, linked.userId, x);
        JSONObject o = new JSONObject();
        o.put("commentid", x.id);
        return o;
    }

    private static void message(Store store, String toUser, Store.Comment x) {
        if (toUser == null || toUser.equals(x.userId)) return;
        Store.Message m = new Store.Message();
        m.id = store.newId();
        m.toUser = toUser;
        m.type = 1;
        m.commentId = x.id;
        m.createTime = x.createTime;
        store.messages.add(m);
    }

    /** type 0 counts both kinds. */
    private static Object count(CoopServer.Call c) {
        Store.User me = c.me();
        int type = c.num("type", 0);
        int n = 0;
        for (Store.Message m : c.store.messages)
            if (m.toUser.equals(me.id) && !m.read && (type == 0 || m.type == type)) n++;
        JSONObject o = new JSONObject();
        o.put("count", n);
        return o;
    }

    /** Type 1: the comments as CommentBean; type 2: notices as {objectid, title, content, createtime}. */
    private static Object messages(CoopServer.Call c) {
        Store.User me = c.me();
        int type = c.num("type", 1);
        List<Store.Message> list = new ArrayList<>();
        for (Store.Message m : c.store.messages)
            if (m.toUser.equals(me.id) && m.type == type) list.add(m);
        Collections.reverse(list);
        List<JSONObject> rows = new ArrayList<>();
        for (Store.Message m : Store.page(list, c.num("start", 0), c.num("limit", 10))) {
            m.read = true;
            if (type == 1) {
                Store.Comment x = c.store.comments.get(m.commentId);
                if (x != null) rows.add(c.store.commentJson(x, true));
            } else {
                JSONObject o = new JSONObject();
                o.put("objectid", m.articleId);
                o.put("title", m.title);
                o.put("content", m.content);
                o.put("createtime", Store.fmt(m.createTime));
                rows.add(o);
            }
        }
        return Store.details(rows);
    }
}
