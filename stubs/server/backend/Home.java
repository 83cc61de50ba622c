// Part of the stand-in for the app's server (the real one can't be had): home and discovery calls.
package backend;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import backend.Server.Fail;
import backend.Server.Req;
import backend.Store.Answer;
import backend.Store.Comment;
import backend.Store.Question;
import backend.Store.User;

/** Home and discovery: today's question, editor picks, inspiration, question pool, past questions, search. */
class Home {

	static void register(Server s) {
		s.route("/home", Home::home);
		s.route("/editor_recommend", r -> {
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (Answer x : r.page(editorPicks(r.store))) {
				list.add(r.store.answerRow(x).put("questionTitle", r.store.questions.get(x.qid).title));
			}
			return new JSONObject().put("answerList", Store.array(list));
		});
		s.route("/inspiration", r -> new JSONObject().put("inspirationList",
				inspirationRows(r.store, r.page(inspiration(r.store)), r.viewer())));
		s.route("/question_pool", Home::questionPool);
		s.route("/yestoday_question", r -> {
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (Question q : r.page(Store.reversed(r.store.pastQuestions(false)))) {
				list.add(r.store.questionCard(q));
			}
			return new JSONObject().put("questionList", Store.array(list));
		});
		s.route("/search", Home::search);
	}

	static List<Answer> editorPicks(Store st) {
		List<Answer> list = new ArrayList<Answer>();
		for (Answer x : st.answers.values()) {
			if (x.editorPick && !x.draft) {
				list.add(x);
			}
		}
		return list;
	}

	static List<Comment> inspiration(Store st) {
		List<Comment> list = new ArrayList<Comment>();
		for (Comment c : st.comments.values()) {
			if (c.inspiration) {
				list.add(c);
			}
		}
		return list;
	}

	/** Inspiration comments with their question's id and title. */
	static JSONArray inspirationRows(Store st, List<Comment> comments, User viewer) throws Exception {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (Comment c : comments) {
			list.add(st.comment(c, viewer).put("qid", c.qid).put("questionTitle", st.questions.get(c.qid).title));
		}
		return Store.array(list);
	}

	/** 0 = not answered, 1 = answered, 2 = draft saved. */
	static int isReply(Store st, User viewer, int qid) {
		Answer x = viewer == null ? null : st.answerBy(viewer.id, qid);
		return x == null ? 0 : x.draft ? 2 : 1;
	}

	static Object home(Req r) throws Exception {
		Store st = r.store;
		User viewer = r.viewer();
		List<Question> past = st.pastQuestions(true);
		if (past.isEmpty()) {
			throw new Fail(404);
		}
		Question today = past.get(past.size() - 1), tomorrow = null;
		for (Question q : st.questions.values()) {
			if (q.date != null && !q.closed && q.date.isAfter(today.date) && (tomorrow == null || q.date.isBefore(tomorrow.date))) {
				tomorrow = q;
			}
		}
		if (tomorrow == null) {
			tomorrow = today;
		}
		Question yesterday = past.size() > 1 ? past.get(past.size() - 2) : today;

		JSONObject result = new JSONObject();
		result.put("todayQuestion", new JSONObject().put("id", today.id).put("user", st.userWithIntroduce(today.uid)).put("pic", today.pic)
				.put("title", today.title).put("stComment", st.commentsOf(today.id, 0).size())
				.put("isFollow", viewer != null && viewer.watchedQuestions.contains(today.id) ? 1 : 0)
				.put("isReply", isReply(st, viewer, today.id)));
		List<JSONObject> answers = new ArrayList<JSONObject>();
		for (Answer x : st.answersOf(today.id)) {
			answers.add(st.answerRow(x));
		}
		result.put("todayAnswerList", Store.array(answers));
		result.put("tomorrowQuestion", new JSONObject().put("id", tomorrow.id).put("title", tomorrow.title).put("pic", tomorrow.pic));
		result.put("yesterdayQuestion", new JSONObject().put("id", yesterday.id).put("title", yesterday.title));
		result.put("inspirationList", inspirationRows(st, inspiration(st), viewer));
		return result;
	}

	static JSONObject poolItem(Store st, Question q, User viewer) throws Exception {
		return new JSONObject().put("id", q.id).put("title", q.title).put("stVote", q.stVote)
				.put("isVote", viewer != null && q.voters.contains(viewer.id) ? 1 : 0).put("stAnswer", st.answersOf(q.id).size())
				.put("stComment", st.commentsOf(q.id, 0).size()).put("user", st.userWithIntroduce(q.uid));
	}

	/** Candidate questions (no day yet): the elite ones on page 0 only, the others newest first. */
	static Object questionPool(Req r) throws Exception {
		User viewer = r.viewer();
		List<JSONObject> elite = new ArrayList<JSONObject>(), latest = new ArrayList<JSONObject>();
		List<Question> pool = new ArrayList<Question>();
		for (Question q : r.store.questions.values()) {
			if (q.date == null && !q.closed) {
				if (!q.elite) {
					pool.add(q);
				} else if ("0".equals(r.str("page")) || r.str("page") == null) {
					elite.add(poolItem(r.store, q, viewer));
				}
			}
		}
		for (Question q : r.page(Store.reversed(pool))) {
			latest.add(poolItem(r.store, q, viewer));
		}
		return new JSONObject().put("elite", Store.array(elite)).put("questionList", Store.array(latest));
	}

	static Object search(Req r) throws Exception {
		String query = r.str("query");
		query = query == null ? "" : query.trim().toLowerCase();
		List<JSONObject> users = new ArrayList<JSONObject>(), questions = new ArrayList<JSONObject>();
		if (!query.isEmpty()) {
			for (User u : r.store.users.values()) {
				if (Store.name(u).toLowerCase().contains(query)) {
					users.add(r.store.userWithIntroduce(u));
				}
			}
			LocalDate today = LocalDate.now();
			for (Question q : r.store.questions.values()) {
				if (!q.closed && (q.date == null || !q.date.isAfter(today)) && q.title.toLowerCase().contains(query)) {
					questions.add(r.store.questionCard(q));
				}
			}
		}
		return new JSONObject().put("userList", Store.array(users)).put("questionList", Store.array(questions));
	}
}
