/*
 * Parses one goods entry from a JSON object into fields and exposes them through getters. Only
 * isFollow, isBought, isVote and stVote have setters, so those four are the only fields that can
 * change after parsing. Utils.convertJSONtoGoods builds one of these for each element of the
 * server's array.
 */
package zenmenix.shiqu.goods;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One goods item as the server lists it, read from its flat JSON object.
 */
public class Goods {
	private int id;
	private int type;
	private int questionId;
	private String questionTitle;
	private String pic;
	private String name;
	private String description;
	private int userId;
	private String userPic;
	private String userName;
	private int userLevel;
	private String addTime;
	/**
	 * This is kept as the int the server sends, unlike isBought, which is read as a boolean.
	 */
	private int isFollow;
	private boolean isBought;
	private int count;
	/**
	 * CustomMyGoodsListAdapter prints this int as it is.
	 */
	private int price;
	private int isVote;
	private int stVote;
	private String link;
	private boolean isInfoFilled;

	/**
	 * Every key is required. A missing or mistyped key makes its get call throw JSONException,
	 * which fails this item and, through convertJSONtoGoods, the whole list. org.json's getInt
	 * also accepts a numeric string such as "12", and getBoolean accepts "true" or "false" as
	 * text.
	 */
	public Goods(JSONObject json) throws JSONException {
		id = json.getInt("id");
		type = json.getInt("type");
		questionId = json.getInt("questionId");
		questionTitle = json.getString("questionTitle");
		pic = json.getString("pic");
		name = json.getString("name");
		description = json.getString("description");
		userId = json.getInt("userId");
		userPic = json.getString("userPic");
		userName = json.getString("userName");
		userLevel = json.getInt("userLevel");
		addTime = json.getString("addTime");
		isFollow = json.getInt("isFollow");
		isBought = json.getBoolean("isBought");
		count = json.getInt("count");
		price = json.getInt("price");
		isVote = json.getInt("isVote");
		stVote = json.getInt("stVote");
		link = json.getString("link");
		isInfoFilled = json.getBoolean("isInfoFilled");
	}

	public int getId() {
		return id;
	}

	public int getType() {
		return type;
	}

	public int getQuestionId() {
		return questionId;
	}

	public String getQuestionTitle() {
		return questionTitle;
	}

	public String getPic() {
		return pic;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public int getUserId() {
		return userId;
	}

	public String getUserPic() {
		return userPic;
	}

	public String getUserName() {
		return userName;
	}

	public int getUserLevel() {
		return userLevel;
	}

	public String getAddTime() {
		return addTime;
	}

	public int getIsFollow() {
		return isFollow;
	}

	public void setIsFollow(int isFollow) {
		this.isFollow = isFollow;
	}

	public boolean isBought() {
		return isBought;
	}

	public void setBought(boolean isBought) {
		this.isBought = isBought;
	}

	public int getCount() {
		return count;
	}

	public int getPrice() {
		return price;
	}

	public int getIsVote() {
		return isVote;
	}

	public void setIsVote(int isVote) {
		this.isVote = isVote;
	}

	public int getStVote() {
		return stVote;
	}

	public void setStVote(int stVote) {
		this.stVote = stVote;
	}

	public String getLink() {
		return link;
	}

	public boolean isInfoFilled() {
		return isInfoFilled;
	}
}
