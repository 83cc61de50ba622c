// Part of the stand-in for the app's server (the real one can't be had): goods (识货) calls.
package backend;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONObject;

import backend.Server.Fail;
import backend.Server.Req;
import backend.Store.Buyer;
import backend.Store.User;

/** Goods ("识货"): lists, votes, follows, buying with reputation and the buyer's delivery details. */
class Goods {

	static void register(Server s) {
		s.route("/elite_goods", r -> list(r, g -> g.elite));
		s.route("/goods_store", r -> list(r, g -> g.store));
		s.route("/goods_question", r -> {
			int qid = r.store.question(r.id("qid")).id;
			return list(r, g -> g.questionId == qid);
		});
		s.route("/my_goods", r -> {
			User u = r.user();
			return page(r, mine(r.store, u), u);
		});
		s.route("/buy_goods_q", Goods::buy);
		for (String t : new String[] { "a", "q" }) {
			s.route("/vote_goods_" + t, r -> {
				User u = r.user();
				Store.Goods g = goods(r);
				if (!g.voters.add(u.id)) {
					throw new Fail(400);
				}
				g.stVote++;
				return null;
			});
			s.route("/follow_goods_" + t, r -> {
				r.user().followedGoods.add(goods(r).id);
				return null;
			});
			s.route("/cancel_follow_goods_" + t, r -> {
				r.user().followedGoods.remove(goods(r).id);
				return null;
			});
		}
		s.route("/mod_buyer", r -> {
			Buyer b = Store.found(r.store.buyers.get(r.user().id + ":" + goods(r).id));
			b.receiver = r.need("receiver").trim();
			b.phone = r.need("phone").trim();
			b.address = r.need("address").trim();
			b.filled = true;
			return null;
		});
		s.route("/get_buyer", r -> {
			Store.Goods g = goods(r);
			Buyer b = Store.found(r.store.buyers.get(r.user().id + ":" + g.id));
			JSONObject seller = new JSONObject().put("userName", Store.name(r.store.users.get(g.userId)));
			return new JSONObject().put("buyer", new JSONObject().put("receiver", b.receiver).put("phone", b.phone)
					.put("address", b.address).put("goods", new JSONObject().put("id", g.id).put("user", seller)));
		});
	}

	static Store.Goods goods(Req r) throws Fail {
		return Store.found(r.store.goods.get(r.id("gid")));
	}

	static Object list(Req r, Predicate<Store.Goods> which) throws Exception {
		List<Store.Goods> all = new ArrayList<Store.Goods>();
		for (Store.Goods g : r.store.goods.values()) {
			if (which.test(g)) {
				all.add(g);
			}
		}
		return page(r, all, r.viewer());
	}

	/** The asked-for page of the goods, as the viewer sees them. */
	static Object page(Req r, List<Store.Goods> all, User viewer) throws Exception {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (Store.Goods g : r.page(all)) {
			list.add(json(r.store, g, viewer));
		}
		return new JSONObject().put("goodsList", Store.array(list));
	}

	/** Goods one has bought or added (followed), last first. */
	static List<Store.Goods> mine(Store st, User u) {
		List<Store.Goods> list = new ArrayList<Store.Goods>();
		for (Store.Goods g : st.goods.values()) {
			if (u.followedGoods.contains(g.id) || st.buyers.containsKey(u.id + ":" + g.id)) {
				list.add(g);
			}
		}
		return Store.reversed(list);
	}

	/** The flat goods object that the client's Utils.convertJSONtoGoods reads. */
	static JSONObject json(Store st, Store.Goods g, User viewer) throws Exception {
		User seller = st.users.get(g.userId);
		Buyer b = viewer == null ? null : st.buyers.get(viewer.id + ":" + g.id);
		return new JSONObject().put("id", g.id).put("type", g.type).put("questionId", g.questionId)
				.put("questionTitle", st.questions.get(g.questionId).title).put("pic", g.pic).put("name", g.name)
				.put("description", g.description).put("userId", seller.id).put("userPic", seller.headPic)
				.put("userName", Store.name(seller)).put("userLevel", seller.level).put("addTime", g.addTime)
				.put("isFollow", viewer != null && viewer.followedGoods.contains(g.id) ? 1 : 0).put("isBought", b != null)
				.put("count", g.count).put("price", g.price).put("isVote", viewer != null && g.voters.contains(viewer.id) ? 1 : 0)
				.put("stVote", g.stVote).put("link", g.link).put("isInfoFilled", b != null && b.filled);
	}

	/** Buys a type-1 item with reputation: 320 when the reputation is short; the stock drops by one. */
	static Object buy(Req r) throws Fail {
		User u = r.user();
		Store.Goods g = goods(r);
		String key = u.id + ":" + g.id;
		if (g.type == 0 || g.count <= 0 || r.store.buyers.containsKey(key)) {
			throw new Fail(400);
		}
		if (u.reputation < g.price) {
			throw new Fail(320);
		}
		u.reputation -= g.price;
		g.count--;
		Buyer b = new Buyer();
		r.store.buyers.put(key, b);
		return null;
	}
}
