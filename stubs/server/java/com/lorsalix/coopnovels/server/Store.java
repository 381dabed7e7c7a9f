package com.lorsalix.coopnovels.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The stand-in server's state, all in memory: users, novels, sections, comments, collections,
 * follows, messages, feedback and the web-edit texts, with the JSON views the app's beans read.
 * Callers hold the store's lock while they use it.
 */
public class Store {

    // Error codes in the {"code","message"} answers. The screens act on 4109 and 4118.
    public static final int BAD_REQUEST = 4100;
    public static final int NOT_LOGGED_IN = 4101;
    public static final int ALREADY_DONE = 4102;
    public static final int NOT_ALLOWED = 4103;
    public static final int NOT_FOUND = 4104;
    public static final int SENSITIVE_WORD = 4109;
    public static final int SLOT_TAKEN = 4117;
    public static final int PLACE_CLOSED = 4118;
    public static final int NO_CONTENT = 4120;

    /** Words that publisharticle, publishsection and editsection refuse; the answer names the word. */
    public static final List<String> SENSITIVE_WORDS = Collections.unmodifiableList(Arrays.asList(
            "赌博", "毒品", "色情", "枪支", "诈骗"));

    /** A writer holds a timed (write type 2) place for one hour from its begin time. */
    static final long SLOT_MS = 3600000L;

    static class User {
        String id, platformKey, nickname = "", header = "", birthday = "", address = "", motto = "";
        int gender = 1, score;
        String deviceId = "", wechatUrl = "", alipayUrl = "", signedDay = "";
        long createTime;
        final Set<String> stars = new HashSet<>();   // ids of the users this one follows
    }

    static class Article {
        String id, authorId, title = "", foreword = "", cover = "", tags = "";
        int type = 1, writeType = 1, sectionLimitCount = 10000, sectionLimitTime, state = 1, sectioningIndex = 1;
        int views, shared;
        long createTime, sectionStartTime, finishedTime;
        String slotHolder;        // write type 2: who holds the open place, and since when
        long slotBegin;
        final Set<String> likedBy = new HashSet<>();
    }

    static class Section {
        String id, articleId, authorId, content = "";
        int index, state, applyFinish, views, shared;
        long createTime;
        final Set<String> supporters = new HashSet<>();
    }

    static class Comment {
        String id, objectId, userId, content = "", linkId;
        int objectType;
        long createTime;
    }

    static class Message {
        String id, toUser, commentId, title = "", content = "", articleId = "";
        int type;
        long createTime;
        boolean read;
    }

    private long nextId = 10000;
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, User> usersByPlatform = new HashMap<>();
    final Map<String, Article> articles = new LinkedHashMap<>();
    final Map<String, Section> sections = new LinkedHashMap<>();
    final Map<String, Comment> comments = new LinkedHashMap<>();
    final List<Message> messages = new ArrayList<>();
    /** user id -> (article id -> collect time), in collecting order */
    final Map<String, LinkedHashMap<String, Long>> collections = new HashMap<>();
    final List<String[]> feedback = new ArrayList<>();
    /** web-edit login code -> the text typed under it */
    final Map<String, String> webTexts = new HashMap<>();
    /** banners that open a web page: {cover, title, url} */
    final List<String[]> webBanners = new ArrayList<>();

    String newId() {
        return String.valueOf(++nextId);
    }

    static String fmt(long millis) {
        return millis == 0 ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    static String day(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(millis));
    }

    static String nz(String s) {
        return s == null ? "" : s;
    }

    static ApiError error(int code, String message) {
        return new ApiError(code, message);
    }

    /** A business error: the server answers {"code":code,"message":message}. */
    static class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    // ---- look-ups ----

    User user(String id) {
        User u = id == null ? null : users.get(id);
        if (u == null) throw error(NOT_FOUND, "用户不存在");
        return u;
    }

    Article article(String id) {
        Article a = id == null ? null : articles.get(id);
        if (a == null || a.state == 4) throw error(NOT_FOUND, "小说不存在");
        return a;
    }

    Section section(String id) {
        Section s = id == null ? null : sections.get(id);
        if (s == null) throw error(NOT_FOUND, "段落不存在");
        return s;
    }

    /** The first word of the list that the texts contain, or null. */
    static String sensitiveWord(String... texts) {
        for (String word : SENSITIVE_WORDS)
            for (String t : texts)
                if (t != null && t.contains(word)) return word;
        return null;
    }

    int commentCount(String objectId) {
        int n = 0;
        for (Comment c : comments.values()) if (c.objectId.equals(objectId)) n++;
        return n;
    }

    int collectCount(String articleId) {
        int n = 0;
        for (LinkedHashMap<String, Long> m : collections.values()) if (m.containsKey(articleId)) n++;
        return n;
    }

    int fansCount(String userId) {
        int n = 0;
        for (User u : users.values()) if (u.stars.contains(userId)) n++;
        return n;
    }

    List<Section> sectionsOf(String articleId) {
        List<Section> list = new ArrayList<>();
        for (Section s : sections.values()) if (s.articleId.equals(articleId)) list.add(s);
        return list;
    }

    int acceptedCount(Article a) {
        int n = 0;
        for (Section s : sectionsOf(a.id)) if (s.state == 1) n++;
        return n;
    }

    /** Whether a live timed place is held (write type 2). */
    boolean slotLive(Article a, long now) {
        return a.slotHolder != null && now - a.slotBegin < SLOT_MS;
    }

    int hotScore(Article a) {
        return a.views + 3 * a.likedBy.size() + 5 * collectCount(a.id) + 2 * commentCount(a.id) + 2 * acceptedCount(a);
    }

    /** Newest first: ids grow with time, so a larger id is newer. */
    static final Comparator<String> NEWEST_ID = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            return Long.compare(Long.parseLong(b), Long.parseLong(a));
        }
    };

    static final Comparator<Article> ARTICLE_NEWEST = new Comparator<Article>() {
        @Override
        public int compare(Article a, Article b) {
            return NEWEST_ID.compare(a.id, b.id);
        }
    };

    static final Comparator<Section> SECTION_NEWEST = new Comparator<Section>() {
        @Override
        public int compare(Section a, Section b) {
            return NEWEST_ID.compare(a.id, b.id);
        }
    };

    /** Most supported first, then newest. */
    static final Comparator<Section> SECTION_HOT = new Comparator<Section>() {
        @Override
        public int compare(Section a, Section b) {
            int c = Integer.compare(b.supporters.size(), a.supporters.size());
            return c != 0 ? c : NEWEST_ID.compare(a.id, b.id);
        }
    };

    Comparator<Article> articleHot() {
        return new Comparator<Article>() {
            @Override
            public int compare(Article a, Article b) {
                int c = Integer.compare(hotScore(b), hotScore(a));
                return c != 0 ? c : NEWEST_ID.compare(a.id, b.id);
            }
        };
    }

    // ---- paging: {"details":[...]} with details left out when the page is empty ----

    static <T> List<T> page(List<T> all, int start, int limit) {
        if (start < 0) start = 0;
        if (start >= all.size() || limit <= 0) return new ArrayList<>();
        return new ArrayList<>(all.subList(start, Math.min(all.size(), start + limit)));
    }

    static JSONObject details(List<JSONObject> rows) {
        JSONObject o = new JSONObject();
        if (!rows.isEmpty()) o.put("details", new JSONArray(new ArrayList<Object>(rows)));
        return o;
    }

    // ---- JSON views, in the keys of the app's beans; viewer may be null ----

    JSONObject userJson(User u, String viewer) {
        JSONObject o = new JSONObject();
        o.put("userid", u.id);
        o.put("nickname", u.nickname);
        o.put("header", u.header);
        o.put("gender", u.gender);
        o.put("birthday", u.birthday);
        o.put("address", u.address);
        o.put("motto", u.motto);
        o.put("score", u.score);
        o.put("starscount", u.stars.size());
        o.put("fanscount", fansCount(u.id));
        o.put("follow", follows(viewer, u.id) ? 1 : 0);
        return o;
    }

    boolean follows(String viewer, String userId) {
        User v = viewer == null ? null : users.get(viewer);
        return v != null && v.stars.contains(userId);
    }

    JSONObject articleJson(Article a, String viewer) {
        User author = users.get(a.authorId);
        JSONObject o = new JSONObject();
        o.put("articleid", a.id);
        o.put("authorid", a.authorId);
        o.put("authorname", author == null ? "" : author.nickname);
        o.put("header", author == null ? "" : author.header);
        o.put("createtime", fmt(a.createTime));
        o.put("title", a.title);
        o.put("likecount", a.likedBy.size());
        o.put("sharedcount", a.shared);
        o.put("views", a.views);
        o.put("collectcount", collectCount(a.id));
        o.put("commentcount", commentCount(a.id));
        o.put("sectioningindex", a.sectioningIndex);
        o.put("type", a.type);
        o.put("finishedtime", fmt(a.finishedTime));
        o.put("cover", a.cover);
        int all = 0;
        for (Section s : sectionsOf(a.id)) if (s.state != 2) all++;
        o.put("allsectioncount", all);
        o.put("acceptedsectioncount", acceptedCount(a));
        o.put("state", a.state);
        o.put("sectionlimitcount", a.sectionLimitCount);
        o.put("previousarticleid", "");
        o.put("sectionlimittime", a.sectionLimitTime);
        o.put("sectionstarttime", fmt(a.sectionStartTime));
        o.put("foreword", a.foreword);
        LinkedHashMap<String, Long> mine = viewer == null ? null : collections.get(viewer);
        Long collected = mine == null ? null : mine.get(a.id);
        o.put("collecttime", collected == null ? "" : fmt(collected));
        o.put("write_type", a.writeType);
        o.put("articletags", a.tags);
        o.put("liked", viewer != null && a.likedBy.contains(viewer) ? 1 : 0);
        o.put("collected", collected != null ? 1 : 0);
        return o;
    }

    JSONObject sectionJson(Section s, String viewer) {
        User author = users.get(s.authorId);
        Article a = articles.get(s.articleId);
        JSONObject o = new JSONObject();
        o.put("articleid", s.articleId);
        o.put("sectionid", s.id);
        o.put("authorid", s.authorId);
        o.put("authorname", author == null ? "" : author.nickname);
        o.put("header", author == null ? "" : author.header);
        o.put("content", s.content);
        o.put("articletitle", a == null ? "" : a.title);
        o.put("sharedcount", s.shared);
        o.put("views", s.views);
        o.put("index", s.index);
        o.put("likecount", s.supporters.size());
        o.put("commentcount", commentCount(s.id));
        o.put("state", s.state);
        o.put("applyfinish", s.applyFinish);
        o.put("createtime", fmt(s.createTime));
        o.put("supported", viewer != null && s.supporters.contains(viewer) ? 1 : 0);
        return o;
    }

    /** A comment; with link, the comment it answers is nested one level deep under linkcomment. */
    JSONObject commentJson(Comment c, boolean link) {
        User u = users.get(c.userId);
        JSONObject o = new JSONObject();
        o.put("commentid", c.id);
        o.put("userid", c.userId);
        o.put("nickname", u == null ? "" : u.nickname);
        o.put("header", u == null ? "" : u.header);
        o.put("createtime", fmt(c.createTime));
        o.put("content", c.content);
        o.put("objectid", c.objectId);
        o.put("objecttype", c.objectType);
        o.put("state", 1);
        String title = "";
        int index = 0;
        int canReply = 1;
        if (c.objectType == 1) {
            Article a = articles.get(c.objectId);
            if (a != null) title = a.title;
        } else {
            Section s = sections.get(c.objectId);
            if (s != null) {
                Article a = articles.get(s.articleId);
                if (a != null) title = a.title;
                index = s.index;
                // only sections still in the running take comments (SectionBAct); others open read-only
                canReply = s.state == 3 ? 1 : 0;
            }
        }
        o.put("title", title);
        o.put("sectioningindex", index);
        o.put("canreply", canReply);
        Comment linked = c.linkId == null ? null : comments.get(c.linkId);
        if (linked != null) {
            User lu = users.get(linked.userId);
            o.put("linkname", lu == null ? "" : lu.nickname);
            o.put("linkuserid", linked.userId);
            if (link) o.put("linkcomment", commentJson(linked, false));
        } else {
            o.put("linkname", "");
            o.put("linkuserid", "");
        }
        return o;
    }

    void notice(String toUser, String fromUser, String articleId, String title, String content, long now) {
        if (toUser == null || toUser.equals(fromUser)) return;
        Message m = new Message();
        m.id = newId();
        m.toUser = toUser;
        m.type = 2;
        m.articleId = articleId;
        m.title = title;
        m.content = content;
        m.createTime = now;
        messages.add(m);
    }
}
