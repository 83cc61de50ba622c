// Part of the stand-in for the app's server (the real one can't be had): question and question comment calls.
package backend;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import backend.Server.Fail;
import backend.Server.Req;
import backend.Store.Answer;
import backend.Store.Comment;
import backend.Store.Goods;
import backend.Store.Question;
import backend.Store.User;

/** Questions: detail, answers, comments, asking, closing, watching and votes. */
class Questions {
	static final int ASK_REPUTATION = 5;

	static void register(Server s) {
		s.route("/question_detail", Questions::detail);
		s.route("/question_answer", r -> {
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (Answer x : r.store.answersOf(r.store.question(r.id("qid")).id)) {
				list.add(r.store.answerRow(x));
			}
			return new JSONObject().put("answerList", Store.array(list));
		});
		s.route("/question_comment", Questions::comments);
		s.route("/new_question", r -> {
			User u = r.user();
			String title = r.need("title").trim();
			if (u.reputation < ASK_REPUTATION) {
				throw new Fail(316);
			}
			Question q = new Question();
			q.id = r.store.newId();
			q.uid = u.id;
			q.title = title;
			r.store.questions.put(q.id, q);
			u.watchedQuestions.add(q.id);
			return new JSONObject().put("question", new JSONObject().put("id", q.id));
		});
		s.route("/close_question", r -> {
			User u = r.user();
			Question q = r.store.question(r.id("id"));
			if (q.uid != u.id) {
				throw new Fail(403);
			}
			if (!r.store.answersOf(q.id).isEmpty()) {
				throw new Fail(400);
			}
			q.closed = true;
			return null;
		});
		s.route("/follow_question", r -> {
			User u = r.user();
			Question q = r.store.question(r.id("qid"));
			if (u.watchedQuestions.add(q.id)) {
				r.store.notice(q.uid, 10, u, q.id, new JSONObject().put("id", q.id), null);
			}
			return null;
		});
		s.route("/cancel_follow_question", r -> {
			r.user().watchedQuestions.remove(r.store.question(r.id("qid")).id);
			return null;
		});
		s.route("/vote_question", r -> {
			User u = r.user();
			Question q = r.store.question(r.id("qid"));
			if (!q.voters.add(u.id)) {
				throw new Fail(400);
			}
			q.stVote++;
			r.store.notice(q.uid, 2, u, q.id, new JSONObject().put("id", q.id), null);
			return new JSONObject().put("question", new JSONObject().put("id", q.id).put("stVote", q.stVote));
		});
		s.route("/new_question_comment", Questions::newComment);
		s.route("/delete_question_comment", Questions::deleteComment);
		s.route("/vote_question_comment", r -> vote(r, true));
	}

	static Object detail(Req r) throws Exception {
		Store st = r.store;
		User viewer = r.viewer();
		Question q = st.question(r.id("id"));
		boolean hasGoods = false;
		for (Goods g : st.goods.values()) {
			hasGoods |= g.questionId == q.id;
		}
		return new JSONObject().put("question", new JSONObject().put("id", q.id).put("user", st.userWithIntroduce(q.uid)).put("pic", q.pic)
				.put("title", q.title).put("hasGoods", hasGoods).put("stComment", st.commentsOf(q.id, 0).size())
				.put("stAnswer", st.answersOf(q.id).size())
				.put("isFollow", viewer != null && viewer.watchedQuestions.contains(q.id) ? 1 : 0)
				.put("isReply", Home.isReply(st, viewer, q.id)));
	}

	/** elite: up to 3 comments with at least 3 votes, most votes first; commentList: all, newest first. */
	static Object comments(Req r) throws Exception {
		User viewer = r.viewer();
		List<Comment> all = r.store.commentsOf(r.store.question(r.id("qid")).id, 0), top = new ArrayList<Comment>();
		for (Comment c : all) {
			if (c.stVote >= 3) {
				top.add(c);
			}
		}
		top.sort((x, y) -> y.stVote - x.stVote);
		List<JSONObject> elite = new ArrayList<JSONObject>(), list = new ArrayList<JSONObject>();
		for (Comment c : top.subList(0, Math.min(3, top.size()))) {
			elite.add(r.store.comment(c, viewer));
		}
		for (Comment c : all) {
			list.add(r.store.comment(c, viewer));
		}
		return new JSONObject().put("elite", Store.array(elite)).put("commentList", Store.array(list));
	}

	/** Stores a comment on a question (aid 0) or an answer, with its optional replyId. */
	static Comment addComment(Req r, User u, int qid, int aid) throws Fail {
		Comment c = new Comment();
		c.qid = qid;
		c.aid = aid;
		c.uid = u.id;
		c.content = r.need("content").trim();
		String replyId = r.str("replyId");
		if (replyId != null && !replyId.isEmpty()) {
			Comment reply = Store.found(r.store.comments.get(Integer.parseInt(replyId.trim())));
			if (reply.aid != aid || reply.qid != qid) {
				throw new Fail(400);
			}
			c.replyId = reply.id;
		}
		c.id = r.store.newId();
		c.addTime = r.store.now();
		r.store.comments.put(c.id, c);
		return c;
	}

	/** Notices: 8 to the author of the comment replied to, 6 to the asker, 4 to the question's watchers. */
	static Object newComment(Req r) throws Exception {
		User u = r.user();
		Question q = r.store.question(r.id("qid"));
		Comment c = addComment(r, u, q.id, 0);
		JSONObject comment = new JSONObject().put("id", c.id);
		r.store.commentNotices(u, c, 8, comment, q.uid, 6, w -> w.watchedQuestions.contains(q.id), 4, comment);
		return null;
	}

	/** Deletes one's own comment (question or answer comment). */
	static Object deleteComment(Req r) throws Fail {
		User u = r.user();
		Comment c = Store.found(r.store.comments.get(r.id("cid")));
		if (c.uid != u.id) {
			throw new Fail(403);
		}
		r.store.comments.remove(c.id);
		return null;
	}

	/** Votes on a question comment or an answer comment; a comment of the other kind is not found. */
	static Object vote(Req r, boolean questionComment) throws Fail {
		User u = r.user();
		Comment c = Store.found(r.store.comments.get(r.id("cid")));
		if ((c.aid == 0) != questionComment) {
			throw new Fail(404);
		}
		if (!c.voters.add(u.id)) {
			throw new Fail(400);
		}
		c.stVote++;
		return null;
	}
}
