// Part of the stand-in for the app's server (the real one can't be had): answer, answer comment and web editor calls.
package backend;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import backend.Server.Fail;
import backend.Server.Req;
import backend.Store.Answer;
import backend.Store.Comment;
import backend.Store.Question;
import backend.Store.User;

/** Answers, drafts, answer comments and the PC web editor pairing. */
class Answers {

	static void register(Server s) {
		s.route("/answer_detail", Answers::detail);
		s.route("/vote_answer", r -> {
			User u = r.user();
			Answer x = visible(r, u);
			if (x.draft || !x.voters.add(u.id)) {
				throw new Fail(400);
			}
			x.stVote++;
			r.store.notice(x.uid, 1, u, x.qid, new JSONObject().put("id", x.id), null);
			return null;
		});
		s.route("/follow_answer", r -> {
			User u = r.user();
			Answer x = visible(r, u);
			if (u.favoriteAnswers.add(x.id)) {
				r.store.notice(x.uid, 9, u, x.qid, new JSONObject().put("id", x.id), null);
			}
			return null;
		});
		s.route("/cancel_follow_answer", r -> {
			r.user().favoriteAnswers.remove(r.id("aid"));
			return null;
		});
		s.route("/new_answer", r -> save(r, null));
		s.route("/change_answer", r -> {
			String aid = r.str("aid");
			return save(r, aid == null || aid.isEmpty() || aid.equals("null") ? null : Integer.valueOf(aid.trim()));
		});
		s.route("/delete_answer_draft", r -> {
			User u = r.user();
			Answer x = r.store.answer(r.id("aid"));
			if (x.uid != u.id || !x.draft) {
				throw new Fail(403);
			}
			r.store.answers.remove(x.id);
			return null;
		});
		s.route("/answer_comment", r -> {
			User viewer = r.viewer();
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (Comment c : r.store.commentsOf(0, visible(r, viewer).id)) {
				list.add(r.store.comment(c, viewer));
			}
			return new JSONObject().put("commentList", Store.array(list));
		});
		s.route("/new_answer_comment", Answers::newComment);
		s.route("/delete_answer_comment", Questions::deleteComment);
		s.route("/vote_answer_comment", r -> Questions.vote(r, false));
		s.route("/web_editor", Answers::webEditor);
		s.route("/web_editor_set_edited_answer", r -> {
			User u = r.user();
			Question q = r.store.question(r.id("qid"));
			String html = r.str("draft");
			r.store.webEdited.put(u.id + ":" + q.id, html == null ? "" : html);
			return null;
		});
		s.route("/web_editor_get_edited_answer", r -> {
			User u = r.user();
			Question q = r.store.question(r.id("qid"));
			Answer x = r.store.answerBy(u.id, q.id);
			String edited = r.store.webEdited.get(u.id + ":" + q.id);
			if (x == null && edited == null) {
				throw new Fail(404);
			}
			return new JSONObject().put("answer",
					new JSONObject().put("id", x == null ? "" : String.valueOf(x.id)).put("content", edited != null ? edited : x.content));
		});
	}

	/** The answer "aid"; a draft only for its author. */
	static Answer visible(Req r, User viewer) throws Fail {
		Answer x = r.store.answer(r.id("aid"));
		if (x.draft && (viewer == null || viewer.id != x.uid)) {
			throw new Fail(404);
		}
		return x;
	}

	static Object detail(Req r) throws Exception {
		Store st = r.store;
		User viewer = r.viewer();
		Answer x = visible(r, viewer);
		Question q = st.questions.get(x.qid);
		return new JSONObject().put("question", new JSONObject().put("id", q.id).put("pic", q.pic).put("title", q.title))
				.put("answer", new JSONObject().put("id", x.id).put("user", st.userWithIntroduce(x.uid)).put("content", x.content)
						.put("stVote", x.stVote).put("isVote", viewer != null && x.voters.contains(viewer.id) ? 1 : 0)
						.put("stComment", st.commentsOf(0, x.id).size())
						.put("isFollow", viewer != null && viewer.favoriteAnswers.contains(x.id) ? 1 : 0));
	}

	/** New answer or change of one's answer/draft ("draft" "1" keeps it a draft); one answer per user and question. */
	static Object save(Req r, Integer aid) throws Fail {
		User u = r.user();
		Question q = r.store.question(r.id("qid"));
		String content = r.need("content");
		Answer x = aid != null ? r.store.answer(aid) : r.store.answerBy(u.id, q.id);
		if (x != null && (x.uid != u.id || x.qid != q.id)) {
			throw new Fail(403);
		}
		if (x == null) {
			x = new Answer();
			x.id = r.store.newId();
			x.qid = q.id;
			x.uid = u.id;
			r.store.answers.put(x.id, x);
		}
		x.content = content;
		x.draft = "1".equals(r.str("draft"));
		r.store.webEdited.remove(u.id + ":" + q.id);
		return null;
	}

	/** Notices: 7 to the author of the comment replied to, 5 to the answer's author, 3 to those who favourited it. */
	static Object newComment(Req r) throws Exception {
		User u = r.user();
		Answer x = visible(r, u);
		Comment c = Questions.addComment(r, u, x.qid, x.id);
		r.store.commentNotices(u, c, 7, new JSONObject().put("id", c.id).put("aid", x.id), x.uid, 5,
				f -> f.favoriteAnswers.contains(x.id), 3, new JSONObject().put("id", x.id));
		return null;
	}

	/** action "login" pairs the PC web editor shown by the QR code with this user; "logout" unpairs it. */
	static Object webEditor(Req r) throws Fail {
		User u = r.user();
		String code = r.need("code").trim();
		if ("login".equals(r.str("action"))) {
			r.store.question(r.id("qid"));
			r.store.webEditorSessions.put(code, u.id);
			return true;
		}
		if ("logout".equals(r.str("action"))) {
			Integer paired = r.store.webEditorSessions.get(code);
			if (paired == null || paired != u.id) {
				throw new Fail(404);
			}
			r.store.webEditorSessions.remove(code);
			return true;
		}
		throw new Fail(400);
	}
}
