package com.lorsalix.coopnovels.server;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The stand-in server's section calls. Index 0 is the novel's foreword; accepted sections carry
 * 1..n and sectioningindex is the open place. Write type 1: anyone sends candidates (state 3)
 * and the author accepts one (1) or turns one down (4). Write type 2: want2write gives one
 * writer the place for an hour and that writer's section is taken at once. Write type 3: only
 * the author writes, and each section is taken at once.
 */
class SectionApi {

    static final String[] NAMES = {"getarticlesections", "getarticlesectionsofuser", "getindexsections",
            "getpublishsections", "getsection", "want2write", "publishsection", "editsection", "acceptsection",
            "unacceptsection", "supportsection"};

    static Object call(String name, CoopServer.Call c) {
        switch (name) {
            case "getarticlesections": return accepted(c);
            case "getarticlesectionsofuser": return mineInArticle(c);
            case "getindexsections": return atIndex(c);
            case "getpublishsections": return publishedBy(c);
            case "getsection": return c.store.sectionJson(c.store.section(c.str("sectionid")), c.userId);
            case "want2write": return want2write(c);
            case "publishsection": return publish(c);
            case "editsection": return edit(c);
            case "acceptsection": return accept(c, true);
            case "unacceptsection": return accept(c, false);
            default: return support(c);
        }
    }

    private static JSONObject rows(CoopServer.Call c, List<Store.Section> list) {
        List<JSONObject> rows = new ArrayList<>();
        for (Store.Section x : Store.page(list, c.num("start", 0), c.num("limit", 10)))
            rows.add(c.store.sectionJson(x, c.userId));
        return Store.details(rows);
    }

    /** The accepted sections by index; start is an offset into them (index i sits at i-1). */
    private static Object accepted(CoopServer.Call c) {
        List<Store.Section> list = new ArrayList<>();
        for (Store.Section x : c.store.sectionsOf(c.store.article(c.str("articleid")).id))
            if (x.state == 1) list.add(x);
        Collections.sort(list, new Comparator<Store.Section>() {
            @Override
            public int compare(Store.Section a, Store.Section b) {
                return Integer.compare(a.index, b.index);
            }
        });
        return rows(c, list);
    }

    private static Object mineInArticle(CoopServer.Call c) {
        Store.User me = c.me();
        List<Store.Section> list = new ArrayList<>();
        for (Store.Section x : c.store.sectionsOf(c.str("articleid")))
            if (x.authorId.equals(me.id)) list.add(x);
        Collections.sort(list, Store.SECTION_NEWEST);
        return rows(c, list);
    }

    /** All sections written for one index; ordertype 11 most supported first, 21 newest first. */
    private static Object atIndex(CoopServer.Call c) {
        int index = c.num("index", -1);
        List<Store.Section> list = new ArrayList<>();
        for (Store.Section x : c.store.sectionsOf(c.str("articleid")))
            if (x.index == index && x.state != 2) list.add(x);
        Collections.sort(list, c.num("ordertype", 11) == 21 ? Store.SECTION_NEWEST : Store.SECTION_HOT);
        return rows(c, list);
    }

    private static Object publishedBy(CoopServer.Call c) {
        String userId = c.str("userid") != null ? c.str("userid") : c.userId;
        List<Store.Section> list = new ArrayList<>();
        for (Store.Section x : c.store.sections.values()) {
            Store.Article a = c.store.articles.get(x.articleId);
            if (x.authorId.equals(userId) && a != null && a.state != 4) list.add(x);
        }
        Collections.sort(list, Store.SECTION_NEWEST);
        return rows(c, list);
    }

    /** Opens the timed place for the caller, or gives back the caller's own begin time. */
    private static Object want2write(CoopServer.Call c) {
        Store.User me = c.me();
        Store.Article a = c.store.article(c.str("articleid"));
        if (a.writeType != 2) throw Store.error(Store.NOT_ALLOWED, "该小说不是限时续写");
        if (a.state != 1) throw Store.error(Store.PLACE_CLOSED, "小说已完结");
        if (c.store.slotLive(a, c.now) && !a.slotHolder.equals(me.id))
            throw Store.error(Store.SLOT_TAKEN, "其他人正在续写");
        if (!c.store.slotLive(a, c.now)) {
            a.slotHolder = me.id;
            a.slotBegin = c.now;
        }
        JSONObject o = new JSONObject();
        // NovelsSimpleAct reads begintime and NovelsDetailAAct reads time: both are the begin time
        o.put("begintime", Store.fmt(a.slotBegin));
        o.put("time", Store.fmt(a.slotBegin));
        o.put("iswriting", 1);
        return o;
    }

    private static Object publish(CoopServer.Call c) {
        Store store = c.store;
        Store.User me = c.me();
        Store.Article a = store.article(c.str("articleid"));
        String content = Store.nz(c.str("content"));
        if (content.trim().isEmpty()) throw Store.error(Store.BAD_REQUEST, "内容不能为空");
        if (a.state != 1 || c.num("index", -1) != a.sectioningIndex)
            throw Store.error(Store.PLACE_CLOSED, "该段已结束续写");
        if (a.writeType == 2 && !(me.id.equals(a.slotHolder) && c.now - a.slotBegin < Store.SLOT_MS + 60000L))
            throw Store.error(Store.PLACE_CLOSED, "续写时间已过");
        if (a.writeType == 3 && !a.authorId.equals(me.id))
            throw Store.error(Store.NOT_ALLOWED, "只有作者可以续写");
        String word = Store.sensitiveWord(content);
        if (word != null) throw Store.error(Store.SENSITIVE_WORD, word);

        Store.Section x = new Store.Section();
        x.id = store.newId();
        x.articleId = a.id;
        x.authorId = me.id;
        x.content = content;
        x.index = a.sectioningIndex;
        x.applyFinish = c.num("applyfinish", 0);
        x.createTime = c.now;
        x.state = 3;
        store.sections.put(x.id, x);
        if (a.writeType == 1) {
            store.notice(a.authorId, me.id, a.id, a.title,
                    me.nickname + " 为第" + (x.index + 1) + "段写了候选段落", c.now);
        } else {
            a.slotHolder = null;
            take(store, a, x, c.now);
            store.notice(a.authorId, me.id, a.id, a.title, me.nickname + " 续写了第" + (x.index + 1) + "段", c.now);
        }
        JSONObject o = new JSONObject();
        o.put("sectionid", x.id);
        return o;
    }

    /** The section becomes part of the novel and the next place opens, or the novel ends. */
    private static void take(Store store, Store.Article a, Store.Section x, long now) {
        x.state = 1;
        a.sectioningIndex = x.index + 1;
        a.sectionStartTime = now;
        if (x.applyFinish == 1 || x.index + 1 >= a.sectionLimitCount) {
            a.state = 2;
            a.finishedTime = now;
        }
    }

    private static Object edit(CoopServer.Call c) {
        Store.User me = c.me();
        Store.Section x = c.store.section(c.str("sectionid"));
        if (!x.authorId.equals(me.id)) throw Store.error(Store.NOT_ALLOWED, "只有作者可以编辑");
        String content = Store.nz(c.str("content"));
        if (content.trim().isEmpty()) throw Store.error(Store.BAD_REQUEST, "内容不能为空");
        String word = Store.sensitiveWord(content);
        if (word != null) throw Store.error(Store.SENSITIVE_WORD, word);
        x.content = content;
        return null;
    }

    /** The novel's author picks (state 1) or turns down (state 4) a running candidate. */
    private static Object accept(CoopServer.Call c, boolean yes) {
        Store store = c.store;
        Store.User me = c.me();
        Store.Section x = store.section(c.str("sectionid"));
        Store.Article a = store.article(x.articleId);
        if (!a.authorId.equals(me.id) || a.writeType != 1) throw Store.error(Store.NOT_ALLOWED, "只有作者可以采纳");
        if (x.state != 3 || a.state != 1 || x.index != a.sectioningIndex)
            throw Store.error(Store.PLACE_CLOSED, "该段已结束续写");
        if (!yes) {
            x.state = 4;
            store.notice(x.authorId, me.id, a.id, a.title, "你写的第" + (x.index + 1) + "段未被采纳", c.now);
            return null;
        }
        take(store, a, x, c.now);
        store.notice(x.authorId, me.id, a.id, a.title, "你写的第" + (x.index + 1) + "段已被采纳", c.now);
        for (Store.Section other : store.sectionsOf(a.id))
            if (other.state == 3 && other.index == x.index) {
                other.state = 4;
                store.notice(other.authorId, me.id, a.id, a.title, "你写的第" + (x.index + 1) + "段未被采纳", c.now);
            }
        return null;
    }

    private static Object support(CoopServer.Call c) {
        Store.User me = c.me();
        Store.Section x = c.store.section(c.str("sectionid"));
        if (!x.supporters.add(me.id)) throw Store.error(Store.ALREADY_DONE, "已经支持过了");
        return null;
    }
}
