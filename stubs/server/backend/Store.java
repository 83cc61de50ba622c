package backend;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The backend replacement's state, in memory: users, sessions, questions, answers, comments, goods, notices,
 * buyers and web editor sessions, seeded from the editorial data file. Also the JSON shapes shared by the handlers.
 */
class Store {
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
	private final SecureRandom random = new SecureRandom();
	final String base;
	private int nextId = 1000;

	final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	final Map<Integer, Question> questions = new LinkedHashMap<Integer, Question>();
	final Map<Integer, Answer> answers = new LinkedHashMap<Integer, Answer>();
	/** Question comments and answer comments share one id space. */
	final Map<Integer, Comment> comments = new LinkedHashMap<Integer, Comment>();
	final Map<Integer, Goods> goods = new LinkedHashMap<Integer, Goods>();
	final List<Notice> notices = new ArrayList<Notice>();
	/** loginId -> user id */
	final Map<String, Integer> sessions = new HashMap<String, Integer>();
	/** user id + ":" + goods id -> delivery details */
	final Map<String, Buyer> buyers = new LinkedHashMap<String, Buyer>();
	/** QR code of a paired web editor -> user id */
	final Map<String, Integer> webEditorSessions = new HashMap<String, Integer>();
	/** user id + ":" + question id -> answer HTML handed to the web editor */
	final Map<String, String> webEdited = new HashMap<String, String>();
	/** uploaded images by name */
	final Map<String, byte[]> images = new HashMap<String, byte[]>();
	final List<String> feedback = new ArrayList<String>();
	final List<String> passwordResets = new ArrayList<String>();

	static class User {
		int id, level, reputation, closeFQ, closeFK, closeFA;
		String userName, email, password, headPic, introduce = "", unionid;
		final Set<Integer> watchedQuestions = new LinkedHashSet<Integer>(), followedUsers = new LinkedHashSet<Integer>(),
				favoriteAnswers = new LinkedHashSet<Integer>(), followedGoods = new LinkedHashSet<Integer>();
	}

	static class Question {
		int id, uid, stVote;
		String title, pic = "";
		LocalDate date; // the day it is the question of the day; null for a candidate in the pool
		boolean elite, closed;
		final Set<Integer> voters = new HashSet<Integer>();
	}

	static class Answer {
		int id, qid, uid, stVote;
		String content;
		boolean draft, editorPick;
		final Set<Integer> voters = new HashSet<Integer>();
	}

	/** A question comment (aid 0) or an answer comment (aid set); qid is set for both. */
	static class Comment {
		int id, qid, aid, uid, replyId, stVote;
		String content, addTime;
		boolean inspiration;
		final Set<Integer> voters = new HashSet<Integer>();
	}

	static class Goods {
		int id, type, questionId, userId, count, price, stVote;
		String pic, name, description, link, addTime;
		boolean elite, store;
		final Set<Integer> voters = new HashSet<Integer>();
	}

	static class Notice {
		int uid, type, triggerId, qid;
		JSONObject object;
		String subject, addTime;
		boolean read;
	}

	static class Buyer {
		String receiver = "", phone = "", address = "";
		boolean filled;
	}

	Store(String base, String data) throws Exception {
		this.base = base;
		JSONObject d = new JSONObject(data);
		LocalDate today = LocalDate.now();
		String seedTime = LocalDateTime.now().minusDays(1).format(TIME);
		JSONArray a = d.getJSONArray("users");
		for (int i = 0; i < a.length(); i++) {
			JSONObject j = a.getJSONObject(i);
			User u = new User();
			u.id = j.getInt("id");
			u.userName = j.getString("userName");
			u.email = j.optString("email", null);
			u.password = j.getString("password");
			u.headPic = pic(j.optString("headPic", "user" + u.id + ".png"));
			u.introduce = j.optString("introduce", "");
			u.level = j.optInt("level");
			u.reputation = j.optInt("reputation");
			users.put(u.id, u);
		}
		a = d.getJSONArray("questions");
		for (int i = 0; i < a.length(); i++) {
			JSONObject j = a.getJSONObject(i);
			Question q = new Question();
			q.id = j.getInt("id");
			q.uid = j.getInt("uid");
			q.title = j.getString("title");
			q.pic = pic(j.optString("pic", ""));
			q.date = j.has("day") ? today.plusDays(j.getInt("day")) : null;
			q.elite = j.optBoolean("elite");
			q.stVote = j.optInt("stVote");
			questions.put(q.id, q);
		}
		a = d.getJSONArray("answers");
		for (int i = 0; i < a.length(); i++) {
			JSONObject j = a.getJSONObject(i);
			Answer x = new Answer();
			x.id = j.getInt("id");
			x.qid = j.getInt("qid");
			x.uid = j.getInt("uid");
			x.content = j.getString("content").replace("{image}", base + "/image/");
			x.stVote = j.optInt("stVote");
			x.draft = j.optBoolean("draft");
			x.editorPick = j.optBoolean("editorPick");
			answers.put(x.id, x);
		}
		a = d.getJSONArray("comments");
		for (int i = 0; i < a.length(); i++) {
			JSONObject j = a.getJSONObject(i);
			Comment c = new Comment();
			c.id = j.getInt("id");
			c.aid = j.optInt("aid");
			c.qid = c.aid != 0 ? answers.get(c.aid).qid : j.getInt("qid");
			c.uid = j.getInt("uid");
			c.replyId = j.optInt("replyId");
			c.content = j.getString("content");
			c.stVote = j.optInt("stVote");
			c.inspiration = j.optBoolean("inspiration");
			c.addTime = seedTime;
			comments.put(c.id, c);
		}
		a = d.getJSONArray("goods");
		for (int i = 0; i < a.length(); i++) {
			JSONObject j = a.getJSONObject(i);
			Goods g = new Goods();
			g.id = j.getInt("id");
			g.type = j.getInt("type");
			g.questionId = j.getInt("questionId");
			g.userId = j.getInt("userId");
			g.name = j.getString("name");
			g.description = j.getString("description");
			g.pic = pic(j.optString("pic", "goods" + g.id + ".png"));
			g.link = j.has("link") ? j.getString("link") : base + "/item/" + g.id;
			g.count = j.optInt("count");
			g.price = j.optInt("price");
			g.stVote = j.optInt("stVote");
			g.elite = j.optBoolean("elite");
			g.store = j.optBoolean("store");
			g.addTime = seedTime;
			goods.put(g.id, g);
		}
	}

	/** An image name of the data file as an absolute URL on this server. */
	String pic(String v) {
		return v.isEmpty() || v.startsWith("http") ? v : base + "/image/" + v;
	}

	synchronized int newId() {
		return nextId++;
	}

	String now() {
		return LocalDateTime.now().format(TIME);
	}

	// --- sessions -------------------------------------------------------------------------------

	String login(User u) {
		byte[] b = new byte[18];
		random.nextBytes(b);
		String loginId = Base64.getUrlEncoder().withoutPadding().encodeToString(b);
		sessions.put(loginId, u.id);
		return loginId;
	}

	User session(String loginId) {
		if (loginId == null || loginId.isEmpty() || loginId.equals("null") || loginId.equals("0")) {
			return null;
		}
		Integer uid = sessions.get(loginId);
		return uid == null ? null : users.get(uid);
	}

	User byNameOrEmail(String s) {
		for (User u : users.values()) {
			if (s.equals(u.userName) || s.equalsIgnoreCase(u.email)) {
				return u;
			}
		}
		return null;
	}

	// --- lookups --------------------------------------------------------------------------------

	static <T> T found(T t) throws Server.Fail {
		if (t == null) {
			throw new Server.Fail(404);
		}
		return t;
	}

	Question question(int id) throws Server.Fail {
		return found(questions.get(id));
	}

	Answer answer(int id) throws Server.Fail {
		return found(answers.get(id));
	}

	/** Published answers of a question, most votes first. */
	List<Answer> answersOf(int qid) {
		List<Answer> list = new ArrayList<Answer>();
		for (Answer x : answers.values()) {
			if (x.qid == qid && !x.draft) {
				list.add(x);
			}
		}
		list.sort((x, y) -> y.stVote != x.stVote ? y.stVote - x.stVote : x.id - y.id);
		return list;
	}

	/** The user's answer or draft to a question, or null. */
	Answer answerBy(int uid, int qid) {
		for (Answer x : answers.values()) {
			if (x.uid == uid && x.qid == qid) {
				return x;
			}
		}
		return null;
	}

	/** Comments of a question (aid 0) or of an answer, newest first. */
	List<Comment> commentsOf(int qid, int aid) {
		List<Comment> list = new ArrayList<Comment>();
		for (Comment c : comments.values()) {
			if (aid == 0 ? c.aid == 0 && c.qid == qid : c.aid == aid) {
				list.add(c);
			}
		}
		Collections.reverse(list);
		return list;
	}

	/** Questions of the day up to today, oldest first; the last is today's. */
	List<Question> pastQuestions(boolean includeToday) {
		List<Question> list = new ArrayList<Question>();
		LocalDate today = LocalDate.now();
		for (Question q : questions.values()) {
			if (q.date != null && !q.closed && (q.date.isBefore(today) || includeToday && q.date.equals(today))) {
				list.add(q);
			}
		}
		list.sort((x, y) -> x.date.compareTo(y.date));
		return list;
	}

	static <T> List<T> reversed(List<T> list) {
		List<T> r = new ArrayList<T>(list);
		Collections.reverse(r);
		return r;
	}

	// --- notices --------------------------------------------------------------------------------

	/** Records a notice for uid about what trigger did, unless uid did it himself. */
	void notice(int uid, int type, User trigger, int qid, JSONObject object, String subject) {
		if (uid == trigger.id || !users.containsKey(uid)) {
			return;
		}
		Notice n = new Notice();
		n.uid = uid;
		n.type = type;
		n.triggerId = trigger.id;
		n.qid = qid;
		n.object = object;
		n.subject = subject;
		n.addTime = now();
		notices.add(n);
	}

	/**
	 * Notices about comment c, one per user, the first that applies: replyType with replyObject to the author of the
	 * comment replied to, ownerType to owner, followerType to the users who follow; the last two with object.
	 */
	void commentNotices(User trigger, Comment c, int replyType, JSONObject replyObject, int owner, int ownerType,
			Predicate<User> follows, int followerType, JSONObject object) {
		Map<Integer, Integer> to = new LinkedHashMap<Integer, Integer>();
		if (c.replyId != 0) {
			to.put(comments.get(c.replyId).uid, replyType);
		}
		to.putIfAbsent(owner, ownerType);
		for (User f : users.values()) {
			if (follows.test(f)) {
				to.putIfAbsent(f.id, followerType);
			}
		}
		for (Map.Entry<Integer, Integer> e : to.entrySet()) {
			notice(e.getKey(), e.getValue(), trigger, c.qid, e.getValue() == replyType ? replyObject : object, c.content);
		}
	}

	// --- shared JSON shapes ---------------------------------------------------------------------

	static String name(User u) {
		return u.userName == null ? "" : u.userName;
	}

	JSONObject userBrief(User u) throws Exception {
		return new JSONObject().put("id", u.id).put("headPic", u.headPic).put("userName", name(u)).put("level", u.level);
	}

	JSONObject userWithIntroduce(User u) throws Exception {
		return userBrief(u).put("introduce", u.introduce);
	}

	JSONObject userWithIntroduce(int uid) throws Exception {
		return userWithIntroduce(users.get(uid));
	}

	/** Question card. */
	JSONObject questionCard(Question q) throws Exception {
		List<Answer> answers = answersOf(q.id);
		int good = 0;
		for (Answer x : answers) {
			if (x.editorPick) {
				good++;
			}
		}
		return new JSONObject().put("id", q.id).put("pic", q.pic).put("title", q.title).put("stAnswer", answers.size())
				.put("stGoodAnswer", good);
	}

	static String summary(String html) {
		String text = html.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
		return text.length() > 100 ? text.substring(0, 100) + "…" : text;
	}

	/** Answer row. */
	JSONObject answerRow(Answer x) throws Exception {
		return new JSONObject().put("id", x.id).put("summary", summary(x.content)).put("user", userWithIntroduce(x.uid)).put("stVote", x.stVote);
	}

	/** My-answer row (drafts included). */
	JSONObject myAnswerRow(Answer x) throws Exception {
		return new JSONObject().put("qid", x.qid).put("id", x.id).put("questionTitle", questions.get(x.qid).title)
				.put("draft", x.draft ? 1 : 0).put("stVote", x.stVote).put("summary", summary(x.content));
	}

	JSONObject comment(Comment c, User viewer) throws Exception {
		JSONObject j = new JSONObject().put("id", c.id).put("content", c.content).put("user", userBrief(users.get(c.uid)))
				.put("addTimeStr", c.addTime).put("isVote", viewer != null && c.voters.contains(viewer.id) ? 1 : 0)
				.put("stVote", c.stVote);
		Comment reply = comments.get(c.replyId);
		if (reply != null) {
			User ru = users.get(reply.uid);
			j.put("replyComment", new JSONObject().put("user", new JSONObject().put("userName", name(ru)).put("level", ru.level))
					.put("content", reply.content));
		}
		return j;
	}

	static JSONArray array(List<JSONObject> items) {
		return new JSONArray(items);
	}
}
