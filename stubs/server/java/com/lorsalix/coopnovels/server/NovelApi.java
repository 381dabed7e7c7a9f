package com.lorsalix.coopnovels.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in server's novel calls: publishing, editing, listing, searching, views, likes,
 * collections, banners, hot novels and covers.
 */
class NovelApi {

    static final String[] NAMES = {"getarticles", "getarticle", "getarticlescovers", "viewarticle", "searcharticle",
            "publisharticle", "editarticle", "getpublisharticles", "getpublishsectionarticles", "likearticle",
            "addcollection", "deletecollection", "deleteallcollection", "getcollectinfo", "getbannerinfo",
            "gethotarticles"};

    static Object call(String name, CoopServer.Call c) {
        switch (name) {
            case "getarticles": return getArticles(c);
            case "getarticle": return getArticle(c);
            case "getarticlescovers": return getCovers(c);
            case "viewarticle": return viewArticle(c);
            case "searcharticle": return search(c);
            case "publisharticle": return publish(c);
            case "editarticle": return edit(c);
            case "getpublisharticles": return publishedBy(c);
            case "getpublishsectionarticles": return joined(c);
            case "likearticle": return like(c);
            case "addcollection": return collect(c);
            case "deletecollection": return uncollect(c);
            case "deleteallcollection": return uncollectAll(c);
            case "getcollectinfo": return collected(c);
            case "getbannerinfo": return banners(c);
            default: return hot(c);
        }
    }

    /** Novels that are not deleted, of the type tag ",i," when one is given. */
    private static List<Store.Article> listed(Store s, String tags) {
        List<Store.Article> list = new ArrayList<>();
        for (Store.Article a : s.articles.values()) {
            if (a.state == 4) continue;
            if (tags != null && !tags.isEmpty() && !a.tags.contains(tags)) continue;
            list.add(a);
        }
        return list;
    }

    private static void order(Store s, List<Store.Article> list, int orderType) {
        Collections.sort(list, orderType == 11 ? s.articleHot() : Store.ARTICLE_NEWEST);
    }

    private static JSONObject rows(CoopServer.Call c, List<Store.Article> list) {
        List<JSONObject> rows = new ArrayList<>();
        for (Store.Article a : Store.page(list, c.num("start", 0), c.num("limit", 10)))
            rows.add(c.store.articleJson(a, c.userId));
        return Store.details(rows);
    }

    private static Object getArticles(CoopServer.Call c) {
        List<Store.Article> list = listed(c.store, c.str("articletags"));
        int filter = c.num("filtertype", 0);
        List<Store.Article> kept = new ArrayList<>();
        for (Store.Article a : list)
            if (filter == 0 || (filter == 1 && a.state == 1) || (filter == 2 && (a.state == 2 || a.state == 3)))
                kept.add(a);
        order(c.store, kept, c.num("ordertype", 21));
        return rows(c, kept);
    }

    private static Object getArticle(CoopServer.Call c) {
        Store s = c.store;
        Store.Article a = s.article(c.str("articleid"));
        JSONObject o = s.articleJson(a, c.userId);
        o.put("time", Store.fmt(c.now));
        if (a.state == 1 && a.writeType == 1 && c.num("sectionbcount", 0) > 0) {
            List<Store.Section> running = new ArrayList<>();
            for (Store.Section x : s.sectionsOf(a.id))
                if (x.state == 3 && x.index == a.sectioningIndex) running.add(x);
            Collections.sort(running, Store.SECTION_HOT);
            JSONArray arr = new JSONArray();
            for (Store.Section x : Store.page(running, 0, c.num("sectionbcount", 0)))
                arr.add(s.sectionJson(x, c.userId));
            // the client's key, spelt as it reads it
            if (!arr.isEmpty()) o.put("sectoins", arr);
        }
        if (a.state == 1 && a.writeType == 2 && s.slotLive(a, c.now)) {
            Store.User holder = s.users.get(a.slotHolder);
            JSONObject info = new JSONObject();
            info.put("iswriting", 1);
            info.put("authorid", a.slotHolder);
            info.put("begintime", Store.fmt(a.slotBegin));
            info.put("authorname", holder == null ? "" : holder.nickname);
            info.put("header", holder == null ? "" : holder.header);
            o.put("sectioninfo", info);
        }
        return o;
    }

    /** articleids comes as "'id1','id2'". */
    private static Object getCovers(CoopServer.Call c) {
        List<JSONObject> rows = new ArrayList<>();
        for (String part : Store.nz(c.str("articleids")).split(",")) {
            String id = part.trim().replace("'", "");
            Store.Article a = c.store.articles.get(id);
            if (a == null) continue;
            JSONObject o = new JSONObject();
            o.put("articleid", a.id);
            o.put("cover", a.cover);
            rows.add(o);
        }
        return Store.details(rows);
    }

    private static Object viewArticle(CoopServer.Call c) {
        c.store.article(c.str("articleid")).views++;
        return null;
    }

    private static Object search(CoopServer.Call c) {
        String key = Store.nz(c.str("keyword")).trim();
        List<Store.Article> found = new ArrayList<>();
        if (!key.isEmpty())
            for (Store.Article a : listed(c.store, null)) {
                Store.User u = c.store.users.get(a.authorId);
                if (a.title.contains(key) || a.foreword.contains(key) || (u != null && u.nickname.contains(key)))
                    found.add(a);
            }
        order(c.store, found, 21);
        JSONObject o = rows(c, found);
        o.put("totalcount", found.size());
        return o;
    }

    private static Object publish(CoopServer.Call c) {
        Store.User me = c.me();
        String title = Store.nz(c.str("title")).trim();
        String foreword = Store.nz(c.str("foreword"));
        if (title.isEmpty() || foreword.trim().isEmpty()) throw Store.error(Store.BAD_REQUEST, "标题和内容不能为空");
        String word = Store.sensitiveWord(title, foreword);
        if (word != null) throw Store.error(Store.SENSITIVE_WORD, word);
        Store.Article a = new Store.Article();
        a.id = c.store.newId();
        a.authorId = me.id;
        a.title = title;
        a.foreword = foreword;
        a.cover = Store.nz(c.str("cover"));
        a.tags = Store.nz(c.str("articletags"));
        a.type = c.num("type", 1);
        a.writeType = c.num("write_type", 1);
        a.sectionLimitCount = c.num("sectionlimitcount", 10000);
        a.sectionLimitTime = c.num("sectionlimittime", 0);
        a.createTime = c.now;
        a.sectionStartTime = c.now;
        c.store.articles.put(a.id, a);
        JSONObject o = new JSONObject();
        o.put("articleid", a.id);
        return o;
    }

    /** cover absent keeps it, the string "null" clears it. */
    private static Object edit(CoopServer.Call c) {
        Store.User me = c.me();
        Store.Article a = c.store.article(c.str("articleid"));
        if (!a.authorId.equals(me.id)) throw Store.error(Store.NOT_ALLOWED, "只有作者可以编辑");
        if (c.str("title") != null) a.title = c.str("title");
        if (c.str("foreword") != null) a.foreword = c.str("foreword");
        String cover = c.str("cover");
        if (cover != null) a.cover = "null".equals(cover) ? "" : cover;
        return null;
    }

    private static Object publishedBy(CoopServer.Call c) {
        String userId = c.str("userid") != null ? c.str("userid") : c.userId;
        List<Store.Article> list = new ArrayList<>();
        for (Store.Article a : listed(c.store, c.str("articletags")))
            if (a.authorId.equals(userId)) list.add(a);
        order(c.store, list, c.num("ordertype", 21));
        return rows(c, list);
    }

    /** Novels the caller wrote sections for, latest contribution first, with their count. */
    private static Object joined(CoopServer.Call c) {
        Store.User me = c.me();
        Map<String, Integer> counts = new LinkedHashMap<>();
        List<Store.Section> mine = new ArrayList<>();
        for (Store.Section x : c.store.sections.values()) if (x.authorId.equals(me.id)) mine.add(x);
        Collections.sort(mine, Store.SECTION_NEWEST);
        for (Store.Section x : mine) {
            Integer n = counts.get(x.articleId);
            counts.put(x.articleId, n == null ? 1 : n + 1);
        }
        List<String> ids = new ArrayList<>();
        for (String id : counts.keySet()) {
            Store.Article a = c.store.articles.get(id);
            if (a != null && a.state != 4) ids.add(id);
        }
        List<JSONObject> rows = new ArrayList<>();
        for (String id : Store.page(ids, c.num("start", 0), c.num("limit", 10))) {
            JSONObject o = c.store.articleJson(c.store.articles.get(id), me.id);
            o.put("alljoinsectioncnt", counts.get(id));
            rows.add(o);
        }
        return Store.details(rows);
    }

    private static Object like(CoopServer.Call c) {
        Store.User me = c.me();
        Store.Article a = c.store.article(c.str("articleid"));
        if (!a.likedBy.add(me.id)) throw Store.error(Store.ALREADY_DONE, "已经点过赞了");
        return null;
    }

    private static Object collect(CoopServer.Call c) {
        Store.User me = c.me();
        Store.Article a = c.store.article(c.str("articleid"));
        LinkedHashMap<String, Long> mine = c.store.collections.get(me.id);
        if (mine == null) c.store.collections.put(me.id, mine = new LinkedHashMap<>());
        if (mine.containsKey(a.id)) throw Store.error(Store.ALREADY_DONE, "已经收藏过了");
        mine.put(a.id, c.now);
        return null;
    }

    /** articleids is an array of ids. */
    private static Object uncollect(CoopServer.Call c) {
        Store.User me = c.me();
        LinkedHashMap<String, Long> mine = c.store.collections.get(me.id);
        JSONArray ids = c.body.getJSONArray("articleids");
        if (mine != null && ids != null)
            for (Object id : ids) mine.remove(String.valueOf(id));
        return null;
    }

    private static Object uncollectAll(CoopServer.Call c) {
        c.store.collections.remove(c.me().id);
        return null;
    }

    /** The collection of userid (the caller when absent), last collected first. */
    private static Object collected(CoopServer.Call c) {
        String userId = c.str("userid") != null ? c.str("userid") : c.userId;
        LinkedHashMap<String, Long> theirs = userId == null ? null : c.store.collections.get(userId);
        List<Store.Article> list = new ArrayList<>();
        if (theirs != null)
            for (String id : theirs.keySet()) {
                Store.Article a = c.store.articles.get(id);
                if (a != null && a.state != 4) list.add(a);
            }
        Collections.reverse(list);
        List<JSONObject> rows = new ArrayList<>();
        for (Store.Article a : Store.page(list, c.num("start", 0), c.num("limit", 10))) {
            JSONObject o = c.store.articleJson(a, c.userId);
            o.put("collecttime", Store.fmt(theirs.get(a.id)));
            rows.add(o);
        }
        return Store.details(rows);
    }

    /**
     * The hottest novels that have a cover, at most five, each opening its novel (objecttype 1),
     * then the web-page banners (objecttype 2, the url as objectid).
     */
    private static Object banners(CoopServer.Call c) {
        List<Store.Article> list = new ArrayList<>();
        for (Store.Article a : listed(c.store, null)) if (!a.cover.isEmpty()) list.add(a);
        order(c.store, list, 11);
        List<JSONObject> rows = new ArrayList<>();
        for (Store.Article a : Store.page(list, c.num("start", 0), Math.min(5, c.num("limit", 5)))) {
            JSONObject o = new JSONObject();
            o.put("cover", a.cover);
            o.put("title", a.title);
            o.put("objecttype", 1);
            o.put("objectid", a.id);
            rows.add(o);
        }
        for (String[] b : c.store.webBanners) {
            JSONObject o = new JSONObject();
            o.put("cover", b[0]);
            o.put("title", b[1]);
            o.put("objecttype", 2);
            o.put("objectid", b[2]);
            rows.add(o);
        }
        return Store.details(rows);
    }

    private static Object hot(CoopServer.Call c) {
        List<Store.Article> list = listed(c.store, null);
        order(c.store, list, 11);
        List<JSONObject> rows = new ArrayList<>();
        for (Store.Article a : Store.page(list, c.num("start", 0), c.num("limit", 10))) {
            JSONObject o = new JSONObject();
            o.put("articleid", a.id);
            o.put("title", a.title);
            o.put("cover", a.cover);
            rows.add(o);
        }
        return Store.details(rows);
    }
}
