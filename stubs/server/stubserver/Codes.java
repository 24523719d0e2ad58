package stubserver;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the stand-in for the app's server (see {@link StandInServer}): the answer to each
 * TransCode, computed from and written to the live state. Written from the screens that send the
 * codes and the parseJsonUtils parser each of them uses. Callers hold the state's lock.
 *
 * Every answer is {"result":{"flag","msg"},"data":...}; a refusal is flag "-1" with a Chinese msg
 * and no data. Actions never trust the client: the order must exist, be in the right status and
 * belong to (or be booked to) the teacher named by "userid".
 */
final class Codes {

	/** A refusal: its message becomes the reply's msg under flag "-1". */
	static final class Refused extends Exception {
		Refused(String msg) {
			super(msg);
		}
	}

	/** Main list (10044): open orders, plus those booked to this teacher (-2). */
	private static final List<String> BOOKED = Arrays.asList("-2");
	/**
	 * Bill tabs. Unfinished (10031) = this teacher's orders still running: booked and waiting for
	 * the teacher (-2), waiting for payment (0), paid (1), in class (2), waiting for comments (4, 5).
	 * Finished (10032) = this teacher's closed orders: payment timed out (3), commented (6),
	 * finished (7), cancelled (8). Open orders (-1) belong to no teacher and are in neither tab.
	 */
	static final List<String> UNFINISHED = Arrays.asList("-2", "0", "1", "2", "4", "5");
	static final List<String> FINISHED = Arrays.asList("3", "6", "7", "8");
	/** Timetable on a day (10051 with "date"): agreed courses that were not called off. */
	private static final List<String> COURSES = Arrays.asList("0", "1", "2", "4", "5", "6", "7");

	private final JSONObject state;
	private final String base;

	Codes(JSONObject state, String base) {
		this.state = state;
		this.base = base;
	}

	/** Prepares a freshly loaded seed: orderid = id where missing, "people" counted. */
	static void normalize(JSONObject state) throws JSONException {
		for (String name : new String[] { "teachers", "students", "orders", "applications", "comments", "wallet", "regions",
				"helpRequests" }) {
			if (state.optJSONArray(name) == null) {
				state.put(name, new JSONArray());
			}
		}
		Codes codes = new Codes(state, "");
		for (JSONObject o : codes.all("orders")) {
			if (o.optString("orderid").isEmpty()) {
				o.put("orderid", o.optString("id"));
			}
			codes.countPeople(o);
		}
	}

	JSONObject answer(String code, String userName, String device, JSONObject in) {
		try {
			switch (code) {
			case "10043": return login(in);
			case "10073": return phoneRegistered(in);
			case "10002": return resetPassword(in);
			case "10004": return changePassword(in);
			case "10037": return logout(in, userName);
			case "10044": return orderList(in);
			case "10016": return orderDetail(in);
			case "10050": return agreeBooking(in);
			case "10046": return hasApplied(in);
			case "10045": return apply(in);
			case "10033": return withdraw(in);
			case "10034": return startCourse(in);
			case "10035": return endCourse(in);
			case "10030": return commentStudent(in);
			case "10019": return studentDetail(in);
			case "10058": return comments(in);
			case "10048": return ownProfile(in);
			case "10061": return saveMore(in);
			case "10051": return courses(in);
			case "10031": return bills(in, UNFINISHED);
			case "10032": return bills(in, FINISHED);
			case "10011": return balance(in);
			case "10062": return walletHistory(in);
			case "10066": return share(in);
			case "10071": return help(in, userName, device);
			case "10025": return ok("查询成功", new JSONArray(state.getJSONArray("regions").toString()));
			default: return fail("未知的交易码：" + code);
			}
		} catch (Refused r) {
			return fail(r.getMessage());
		} catch (JSONException e) {
			return fail("服务器内部错误");
		}
	}

	// ---- accounts

	private JSONObject login(JSONObject in) throws Refused, JSONException {
		String account = in.optString("account").trim();
		if (account.isEmpty()) {
			throw new Refused("请输入账号");
		}
		JSONObject t = find("teachers", "account", account);
		if (t == null) {
			throw new Refused("该账号未注册");
		}
		if (!t.optString("password").equalsIgnoreCase(in.optString("password"))) {
			throw new Refused("密码错误");
		}
		t.put("online", "1");
		t.put("lastLogin", now());
		for (String k : new String[] { "longitude", "latitude", "location" }) {
			t.put(k, in.optString(k));
		}
		JSONObject d = pick(t, "userid", "account", "teacherName", "code", "headPicture", "major", "university", "sex");
		d.put("balance", walletSum(t));
		d.put("url", base + "pic/");
		return ok("登录成功", d);
	}

	private JSONObject phoneRegistered(JSONObject in) throws Refused, JSONException {
		String phone = in.optString("account").trim();
		if (phone.isEmpty()) {
			throw new Refused("请输入手机号码");
		}
		boolean known = find("teachers", "account", phone) != null || find("teachers", "phone", phone) != null;
		return ok(known ? "该号码已注册" : "该号码未注册", new JSONObject().put("status", known ? "0" : "1"));
	}

	private JSONObject resetPassword(JSONObject in) throws Refused, JSONException {
		JSONObject t = find("teachers", "account", in.optString("account").trim());
		if (t == null) {
			throw new Refused("该号码未注册");
		}
		t.put("password", md5Hex(in.optString("password")));
		return ok("密码重置成功", new JSONObject());
	}

	private JSONObject changePassword(JSONObject in) throws Refused, JSONException {
		String userid = in.optString("userid"), account = in.optString("account").trim();
		JSONObject t = find("teachers", userid.isEmpty() ? "account" : "userid", userid.isEmpty() ? account : userid);
		if (t == null) {
			throw new Refused("用户不存在，请重新登录");
		}
		if (!account.isEmpty() && !account.equals(t.optString("account"))) {
			throw new Refused("账号信息不符");
		}
		if (!t.optString("password").equalsIgnoreCase(in.optString("oldPassword"))) {
			throw new Refused("原密码错误");
		}
		t.put("password", md5Hex(in.optString("newPassword")));
		return ok("密码修改成功", new JSONObject());
	}

	private JSONObject logout(JSONObject in, String userName) throws JSONException {
		JSONObject t = find("teachers", "userid", in.optString("userid"));
		if (t == null) {
			t = find("teachers", "account", in.optString("account", userName));
		}
		if (t != null) {
			t.put("online", "0");
		}
		return ok("退出成功", new JSONObject());
	}

	// ---- orders

	private JSONObject orderList(JSONObject in) throws Refused, JSONException {
		String me = teacher(in).optString("userid");
		String city = region(in.optString("city")), dst = region(in.optString("dst"));
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject o : all("orders")) {
			boolean listed = is(o, "-1") || (BOOKED.contains(o.optString("status")) && me.equals(o.optString("teacherid")));
			if (listed && (city.isEmpty() || city.equals(region(o.optString("cy"))))
					&& (dst.isEmpty() || dst.equals(region(o.optString("dst"))))) {
				rows.add(o);
			}
		}
		return ok("查询成功", page(sorted(rows, "createtime", true), in, 15));
	}

	private JSONObject orderDetail(JSONObject in) throws Refused, JSONException {
		JSONObject t = teacher(in), o = order(in);
		if (!is(o, "-1") && !mine(o, t)) {
			throw new Refused("无权查看该订单");
		}
		return ok("查询成功", row(o));
	}

	private JSONObject agreeBooking(JSONObject in) throws Refused, JSONException {
		JSONObject o = order(in);
		if (!mine(o, teacher(in))) {
			throw new Refused("该订单不是预约给您的");
		}
		if (!is(o, "-2")) {
			throw new Refused("订单当前状态不能同意预约");
		}
		o.put("status", "0");
		return ok("已同意预约", new JSONObject());
	}

	private JSONObject hasApplied(JSONObject in) throws Refused, JSONException {
		JSONObject t = teacher(in), o = order(in);
		return ok("查询成功", new JSONObject().put("status", application(o, t) >= 0 ? "0" : "1"));
	}

	private JSONObject apply(JSONObject in) throws Refused, JSONException {
		JSONObject t = teacher(in), o = order(in);
		if (!is(o, "-1")) {
			throw new Refused("该订单已不能申请");
		}
		if (application(o, t) >= 0) {
			throw new Refused("您已申请过该订单");
		}
		state.getJSONArray("applications").put(new JSONObject().put("orderid", o.optString("orderid"))
				.put("teacherid", t.optString("userid")).put("createtime", now()));
		countPeople(o);
		return ok("申请成功", new JSONObject());
	}

	private JSONObject withdraw(JSONObject in) throws Refused, JSONException {
		if (!"1".equals(in.optString("type"))) {
			throw new Refused("不支持的取消类型");
		}
		JSONObject t = teacher(in), o = order(in);
		if (!is(o, "-1")) {
			throw new Refused("订单当前状态不能取消申请");
		}
		int i = application(o, t);
		if (i < 0) {
			throw new Refused("您没有申请过该订单");
		}
		state.getJSONArray("applications").remove(i);
		countPeople(o);
		return ok("已取消申请", new JSONObject());
	}

	private JSONObject startCourse(JSONObject in) throws Refused, JSONException {
		JSONObject o = ownOrder(in);
		if (!is(o, "1")) {
			throw new Refused("订单当前状态不能开始上课");
		}
		o.put("status", "2");
		o.put("startTime", now());
		return ok("课程已开始", new JSONObject());
	}

	private JSONObject endCourse(JSONObject in) throws Refused, JSONException {
		JSONObject t = teacher(in), o = ownOrder(in);
		if (!is(o, "2")) {
			throw new Refused("订单当前状态不能结束课程");
		}
		String now = now();
		o.put("status", "4");
		o.put("endTime", now);
		JSONArray wallet = state.getJSONArray("wallet");
		wallet.put(new JSONObject().put("id", nextId(wallet)).put("userId", t.optString("userid"))
				.put("account", t.optString("account")).put("money", o.optString("teacherMoney"))
				.put("tradeType", "课时收入").put("tradeChannel", "平台结算").put("orderid", o.optString("orderid"))
				.put("tradeTime", now).put("createTime", now).put("creator", "system"));
		return ok("课程已结束", new JSONObject());
	}

	/** MyComment: "teacherid" is the student being commented, "userid" the teacher. */
	private JSONObject commentStudent(JSONObject in) throws Refused, JSONException {
		JSONObject t = teacher(in), o = ownOrder(in);
		if (!o.optString("userid").equals(in.optString("teacherid"))) {
			throw new Refused("评价对象与订单不符");
		}
		if (!is(o, "4") && !is(o, "5")) {
			throw new Refused("订单当前状态不能评价");
		}
		double score;
		try {
			score = Double.parseDouble(in.optString("score"));
		} catch (NumberFormatException e) {
			score = -1;
		}
		if (score < 0 || score > 5) {
			throw new Refused("评分无效");
		}
		JSONArray comments = state.getJSONArray("comments");
		comments.put(new JSONObject().put("id", nextId(comments)).put("userId", o.optString("userid"))
				.put("serviceId", t.optString("userid")).put("creator", t.optString("teacherName"))
				.put("orderId", o.optString("orderid")).put("type", "1").put("score", String.valueOf(score))
				.put("content", in.optString("content")).put("createTime", now()));
		o.put("status", "6");
		return ok("评价成功", new JSONObject());
	}

	// ---- people

	private JSONObject studentDetail(JSONObject in) throws Refused, JSONException {
		JSONObject s = find("students", "userid", in.optString("uid"));
		if (s == null) {
			throw new Refused("用户不存在");
		}
		JSONObject d = pick(s, "userid", "username", "sex", "phone", "headPicture", "createtime");
		d.put("star", star(s.optString("userid")));
		d.put("url", base + "pic/");
		return ok("查询成功", d);
	}

	private JSONObject comments(JSONObject in) throws Refused, JSONException {
		String uid = in.optString("uid");
		if (find("students", "userid", uid) == null && find("teachers", "userid", uid) == null) {
			throw new Refused("用户不存在");
		}
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject c : all("comments")) {
			if (uid.equals(c.optString("userId"))) {
				rows.add(c);
			}
		}
		return ok("查询成功", records(sorted(rows, "createTime", true), in, 15));
	}

	private JSONObject ownProfile(JSONObject in) throws Refused, JSONException {
		JSONObject t = teacher(in);
		JSONObject d = pick(t, "userid", "teacherName", "sex", "age", "birthday", "university", "major", "subject", "prize",
				"introduction", "headPicture", "email", "createtime");
		d.put("phone", t.optString("phone", t.optString("account")));
		d.put("star", star(t.optString("userid")));
		d.put("url", base + "pic/");
		return ok("查询成功", d);
	}

	private JSONObject saveMore(JSONObject in) throws Refused, JSONException {
		JSONObject t = teacher(in);
		String subject = in.optString("subject").trim();
		if (subject.isEmpty()) {
			throw new Refused("请至少选择一个科目");
		}
		t.put("subject", subject);
		t.put("prize", in.optString("prize"));
		t.put("introduction", in.optString("introduction"));
		return ok("保存成功", new JSONObject());
	}

	// ---- timetable and bills

	/**
	 * With "status" "1": the teacher's paid, not yet started orders, soonest first, paged. Otherwise
	 * the teacher's courses on "date", given as "yyyy-MM-dd" or as MyUtils.ChangeDateToSign makes
	 * it: the start of that day in seconds since 1970 (JVM default time zone).
	 */
	private JSONObject courses(JSONObject in) throws Refused, JSONException {
		String me = teacher(in).optString("userid");
		List<JSONObject> rows = new ArrayList<JSONObject>();
		if ("1".equals(in.optString("status"))) {
			for (JSONObject o : all("orders")) {
				if (me.equals(o.optString("teacherid")) && is(o, "1")) {
					rows.add(o);
				}
			}
			return ok("查询成功", page(sorted(rows, "predictStartTime", false), in, 20));
		}
		String day = day(in.optString("date").trim());
		for (JSONObject o : all("orders")) {
			if (me.equals(o.optString("teacherid")) && COURSES.contains(o.optString("status"))
					&& o.optString("predictStartTime").startsWith(day)) {
				rows.add(o);
			}
		}
		return ok("查询成功", page(sorted(rows, "predictStartTime", false), in, Integer.MAX_VALUE));
	}

	private JSONObject bills(JSONObject in, List<String> statuses) throws Refused, JSONException {
		String me = teacher(in).optString("userid");
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject o : all("orders")) {
			if (me.equals(o.optString("teacherid")) && statuses.contains(o.optString("status"))) {
				rows.add(o);
			}
		}
		return ok("查询成功", page(sorted(rows, "createtime", true), in, 15));
	}

	// ---- wallet, share, help

	private JSONObject balance(JSONObject in) throws Refused, JSONException {
		return ok("查询成功", new JSONObject().put("balance", walletSum(teacher(in))));
	}

	private JSONObject walletHistory(JSONObject in) throws Refused, JSONException {
		String me = teacher(in).optString("userid");
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject w : all("wallet")) {
			if (me.equals(w.optString("userId"))) {
				rows.add(w);
			}
		}
		return ok("查询成功", records(sorted(rows, "tradeTime", true), in, 15));
	}

	private JSONObject share(JSONObject in) throws Refused, JSONException {
		JSONObject t = teacher(in), s = state.optJSONObject("share");
		if (s == null) {
			throw new Refused("暂无分享内容");
		}
		return ok("查询成功", new JSONObject().put("picture", base + "pic/" + s.optString("picture"))
				.put("description", s.optString("description"))
				.put("url", s.optString("url").replace("{code}", t.optString("code"))));
	}

	private JSONObject help(JSONObject in, String userName, String device) throws JSONException {
		JSONArray help = state.getJSONArray("helpRequests");
		help.put(new JSONObject().put("id", nextId(help)).put("time", now()).put("userid", in.optString("userid"))
				.put("account", userName).put("transType", device).put("longitude", in.optString("longitude"))
				.put("latitude", in.optString("latitude")).put("location", in.optString("location")));
		return ok("求助信息已发送", new JSONObject());
	}

	// ---- helpers

	private static JSONObject ok(String msg, Object data) {
		try {
			return new JSONObject().put("result", new JSONObject().put("flag", "0").put("msg", msg)).put("data", data);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	static JSONObject fail(String msg) {
		try {
			return new JSONObject().put("result", new JSONObject().put("flag", "-1").put("msg", msg));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private List<JSONObject> all(String name) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONArray a = state.optJSONArray(name);
		for (int i = 0; a != null && i < a.length(); i++) {
			JSONObject o = a.optJSONObject(i);
			if (o != null) {
				list.add(o);
			}
		}
		return list;
	}

	private JSONObject find(String name, String key, String value) {
		if (value == null || value.isEmpty()) {
			return null;
		}
		for (JSONObject o : all(name)) {
			if (value.equals(o.optString(key))) {
				return o;
			}
		}
		return null;
	}

	/** The teacher named by InputData "userid". */
	private JSONObject teacher(JSONObject in) throws Refused {
		JSONObject t = find("teachers", "userid", in.optString("userid"));
		if (t == null) {
			throw new Refused("用户不存在，请重新登录");
		}
		return t;
	}

	/** The order named by InputData "orderid". */
	private JSONObject order(JSONObject in) throws Refused {
		JSONObject o = find("orders", "orderid", in.optString("orderid"));
		if (o == null) {
			throw new Refused("订单不存在");
		}
		return o;
	}

	private JSONObject ownOrder(JSONObject in) throws Refused {
		JSONObject t = teacher(in), o = order(in);
		if (!mine(o, t)) {
			throw new Refused("这不是您的订单");
		}
		return o;
	}

	private static boolean mine(JSONObject order, JSONObject teacher) {
		return teacher.optString("userid").equals(order.optString("teacherid"));
	}

	private static boolean is(JSONObject order, String status) {
		return status.equals(order.optString("status"));
	}

	/** Index in "applications" of this teacher's application to the order, or -1. */
	private int application(JSONObject order, JSONObject teacher) {
		JSONArray a = state.optJSONArray("applications");
		for (int i = 0; a != null && i < a.length(); i++) {
			JSONObject x = a.optJSONObject(i);
			if (x != null && order.optString("orderid").equals(x.optString("orderid"))
					&& teacher.optString("userid").equals(x.optString("teacherid"))) {
				return i;
			}
		}
		return -1;
	}

	private void countPeople(JSONObject order) throws JSONException {
		int n = 0;
		for (JSONObject x : all("applications")) {
			if (order.optString("orderid").equals(x.optString("orderid"))) {
				n++;
			}
		}
		order.put("people", String.valueOf(n));
	}

	/** An order as the getAllOrder / getOrderDetail parsers read it, with the names filled in. */
	private JSONObject row(JSONObject o) throws JSONException {
		JSONObject r = new JSONObject(o.toString());
		JSONObject s = find("students", "userid", o.optString("userid"));
		JSONObject t = find("teachers", "userid", o.optString("teacherid"));
		r.put("userName", s == null ? "" : s.optString("username"));
		r.put("sex", s == null ? "" : s.optString("sex"));
		r.put("account", s == null ? "" : s.optString("phone"));
		r.put("teacherName", t == null ? "" : t.optString("teacherName"));
		r.put("university", t == null ? "" : t.optString("university"));
		r.put("type", is(o, "-2") ? "1" : "0");
		return r;
	}

	private List<JSONObject> sorted(List<JSONObject> rows, final String key, final boolean newestFirst) {
		Comparator<JSONObject> c = new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				int r = a.optString(key).compareTo(b.optString(key));
				if (r == 0) {
					r = Long.compare(num(a.optString("id")), num(b.optString("id")));
				}
				return newestFirst ? -r : r;
			}
		};
		List<JSONObject> list = new ArrayList<JSONObject>(rows);
		list.sort(c);
		return list;
	}

	/** Orders pageStartRow .. pageStartRow + pageSize (both sent as text), as parser rows. */
	private JSONArray page(List<JSONObject> orders, JSONObject in, int defaultSize) throws JSONException {
		JSONArray out = new JSONArray();
		for (JSONObject o : slice(orders, in, defaultSize)) {
			out.put(row(o));
		}
		return out;
	}

	/** Records pageStartRow .. pageStartRow + pageSize, copied. */
	private JSONArray records(List<JSONObject> rows, JSONObject in, int defaultSize) throws JSONException {
		JSONArray out = new JSONArray();
		for (JSONObject o : slice(rows, in, defaultSize)) {
			out.put(new JSONObject(o.toString()));
		}
		return out;
	}

	private static List<JSONObject> slice(List<JSONObject> rows, JSONObject in, int defaultSize) {
		long start = Math.max(0, num(in.optString("pageStartRow", "0")));
		long size = num(in.optString("pageSize"));
		if (size <= 0) {
			size = defaultSize;
		}
		return rows.subList((int) Math.min(start, rows.size()), (int) Math.min(start + size, rows.size()));
	}

	/** A city or district name made comparable: "杭州" and "杭州市" both give "杭州市". */
	private String region(String name) {
		name = name == null ? "" : name.trim();
		for (JSONObject r : all("regions")) {
			if (name.equals(r.optString("shortname")) && r.optInt("leveltype") >= 2) {
				return r.optString("name");
			}
		}
		return name;
	}

	private String walletSum(JSONObject teacher) {
		BigDecimal sum = BigDecimal.ZERO;
		for (JSONObject w : all("wallet")) {
			if (teacher.optString("userid").equals(w.optString("userId"))) {
				try {
					sum = sum.add(new BigDecimal(w.optString("money")));
				} catch (NumberFormatException e) {
					// a malformed amount counts as nothing
				}
			}
		}
		return sum.setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	/** Average score of the comments on a user, one decimal ("4.5"); "0.0" without comments. */
	private String star(String userid) {
		double total = 0;
		int n = 0;
		for (JSONObject c : all("comments")) {
			if (userid.equals(c.optString("userId"))) {
				try {
					total += Double.parseDouble(c.optString("score"));
					n++;
				} catch (NumberFormatException e) {
					// not counted
				}
			}
		}
		return BigDecimal.valueOf(n == 0 ? 0 : total / n).setScale(1, RoundingMode.HALF_UP).toPlainString();
	}

	private static JSONObject pick(JSONObject from, String... keys) throws JSONException {
		JSONObject d = new JSONObject();
		for (String k : keys) {
			d.put(k, from.optString(k));
		}
		return d;
	}

	/** "yyyy-MM-dd" of a date sent as "yyyy-MM-dd[ ...]" or as seconds (or milliseconds) since 1970. */
	private static String day(String date) throws Refused {
		if (date.matches("\\d{4}-\\d{2}-\\d{2}.*")) {
			return date.substring(0, 10);
		}
		if (date.matches("\\d{1,15}")) {
			long t = Long.parseLong(date);
			return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(date.length() >= 12 ? t : t * 1000));
		}
		throw new Refused("日期格式有误");
	}

	private static String md5Hex(String s) throws Refused {
		if (!s.matches("[0-9a-fA-F]{32}")) {
			throw new Refused("密码格式有误");
		}
		return s.toLowerCase(Locale.US);
	}

	private String nextId(JSONArray list) {
		long max = 0;
		for (int i = 0; i < list.length(); i++) {
			JSONObject o = list.optJSONObject(i);
			max = Math.max(max, o == null ? 0 : num(o.optString("id")));
		}
		return String.valueOf(max + 1);
	}

	private static long num(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (RuntimeException e) {
			return -1;
		}
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}
}
