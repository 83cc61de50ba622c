// Part of the stand-in for the app's server (the real one can't be had): own lists, notices and user page calls.
package backend;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import backend.Server.Fail;
import backend.Server.Req;
import backend.Store.Answer;
import backend.Store.Notice;
import backend.Store.Question;
import backend.Store.User;

/** One's own lists and notices, and other users' pages and follows. */
class Profile {

	static void register(Server s) {
		s.route("/my_follow", r -> {
			User u = r.user();
			return new JSONObject().put("questionCount", watched(r.store, u).size()).put("kolCount", u.followedUsers.size())
					.put("answerCount", u.favoriteAnswers.size()).put("commitAnswerCount", answersBy(r.store, u.id, true).size())
					.put("goodsCount", Goods.mine(r.store, u).size());
		});
		s.route("/my_answer", r -> {
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (Answer x : r.page(answersBy(r.store, r.user().id, true))) {
				list.add(r.store.myAnswerRow(x));
			}
			return new JSONObject().put("answerList", Store.array(list));
		});
		s.route("/my_favorite_answer", r -> {
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (Integer aid : r.page(Store.reversed(new ArrayList<Integer>(r.user().favoriteAnswers)))) {
				Answer x = r.store.answers.get(aid);
				if (x != null) {
					list.add(r.store.answerRow(x).put("questionTitle", r.store.questions.get(x.qid).title));
				}
			}
			return new JSONObject().put("answerList", Store.array(list));
		});
		s.route("/my_watch_question", r -> {
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (Question q : r.page(watched(r.store, r.user()))) {
				list.add(r.store.questionCard(q));
			}
			return new JSONObject().put("questionList", Store.array(list));
		});
		s.route("/my_watch_superuser", r -> {
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (Integer uid : r.page(Store.reversed(new ArrayList<Integer>(r.user().followedUsers)))) {
				list.add(r.store.userWithIntroduce(uid));
			}
			return new JSONObject().put("userList", Store.array(list));
		});
		s.route("/my_notice", Profile::notices);
		s.route("/read_all_notice", r -> {
			User u = r.user();
			for (Notice n : r.store.notices) {
				if (n.uid == u.id) {
					n.read = true;
				}
			}
			return null;
		});
		s.route("/unread_notice", r -> {
			User u = r.user();
			int count = 0;
			for (Notice n : r.store.notices) {
				if (n.uid == u.id && !n.read) {
					count++;
				}
			}
			return new JSONObject().put("count", count);
		});
		s.route("/user_detail", r -> {
			User viewer = r.viewer(), u = Store.found(r.store.users.get(r.id("id")));
			return new JSONObject().put("user", r.store.userWithIntroduce(u).put("reputation", u.reputation)
					.put("isFollow", viewer != null && viewer.followedUsers.contains(u.id) ? 1 : 0));
		});
		s.route("/user_answer", r -> {
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (Answer x : r.page(answersBy(r.store, Store.found(r.store.users.get(r.id("uid"))).id, false))) {
				list.add(r.store.myAnswerRow(x));
			}
			return new JSONObject().put("answerList", Store.array(list));
		});
		s.route("/follow_user", r -> {
			User u = r.user(), other = Store.found(r.store.users.get(r.id("uid")));
			if (other == u) {
				throw new Fail(400);
			}
			u.followedUsers.add(other.id);
			return null;
		});
		s.route("/cancel_follow_user", r -> {
			r.user().followedUsers.remove(r.id("uid"));
			return null;
		});
	}

	/** Watched questions that are still open, last watched first. */
	static List<Question> watched(Store st, User u) {
		List<Question> list = new ArrayList<Question>();
		for (Integer qid : u.watchedQuestions) {
			Question q = st.questions.get(qid);
			if (q != null && !q.closed) {
				list.add(q);
			}
		}
		return Store.reversed(list);
	}

	/** A user's answers, newest first; drafts only when asked for (own list). */
	static List<Answer> answersBy(Store st, int uid, boolean drafts) {
		List<Answer> list = new ArrayList<Answer>();
		for (Answer x : st.answers.values()) {
			if (x.uid == uid && (drafts || !x.draft)) {
				list.add(x);
			}
		}
		return Store.reversed(list);
	}

	static Object notices(Req r) throws Exception {
		Store st = r.store;
		User u = r.user();
		List<Notice> mine = new ArrayList<Notice>();
		for (Notice n : st.notices) {
			if (n.uid == u.id) {
				mine.add(n);
			}
		}
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (Notice n : r.page(Store.reversed(mine))) {
			Question q = st.questions.get(n.qid);
			list.add(new JSONObject().put("triggers", Store.array(List.of(st.userBrief(st.users.get(n.triggerId))))).put("object", n.object)
					.put("question", new JSONObject().put("id", q.id).put("pic", q.pic)).put("type", n.type)
					.put("addTimeStr", n.addTime).put("subject", new JSONObject().put("content", n.subject == null ? "" : n.subject)));
		}
		return new JSONObject().put("noticeList", Store.array(list));
	}
}
