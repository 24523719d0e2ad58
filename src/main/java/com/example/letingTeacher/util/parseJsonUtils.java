/*
 * Turns JSON response text from a server into plain Java maps, lists and ProviceModel objects.
 * Most methods expect a top-level "result" object holding "flag" and "msg", plus a "data" value
 * that is an object or an array, and they use the flag text ("0" for success, usually "-1" for
 * failure) as a map key or list entry, so callers check which key is present. Each method is
 * static and self-contained; none shares state or depends on call order. A JSONException is caught
 * inside every method and its stack trace printed, so callers get back whatever was filled in
 * before the failure, often an empty map or list, and never an exception.
 */
package com.example.letingTeacher.util;

import com.silent.model.ProviceModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static parsers with no fields, so calls from any thread work on their own local
 * objects.
 */
public class parseJsonUtils {

	/**
	 * Returns "0" mapped to msg plus ten profile fields on success, "-1" mapped to msg on a "-1"
	 * flag, and an empty map for any other flag.
	 */
	public static Map<String, String> Login(String content) {
		Map<String, String> result = new HashMap<String, String>();
		JSONObject root;
		try {
			root = new JSONObject(content);
			// "result" is read as a string and parsed again into its own JSONObject; every method
			// in this class that reads "result" follows the same pattern.
			JSONObject resultRoot = new JSONObject(root.getString("result"));
			String flag = resultRoot.getString("flag");
			if (flag.equals("0")) {
				// The "0" entry goes in before "data" is parsed, so if "data" is missing or
				// malformed the map holds only "0" and no profile fields.
				result.put("0", resultRoot.getString("msg"));
				JSONObject dataRoot = new JSONObject(root.getString("data"));
				// optString yields an empty string for an absent key, so each field key is always
				// present on success and callers see "" rather than null.
				result.put("balance", dataRoot.optString("balance"));
				result.put("headPicture", dataRoot.optString("headPicture"));
				result.put("university", dataRoot.optString("university"));
				result.put("userid", dataRoot.optString("userid"));
				result.put("teacherName", dataRoot.optString("teacherName"));
				result.put("account", dataRoot.optString("account"));
				result.put("code", dataRoot.optString("code"));
				result.put("major", dataRoot.optString("major"));
				result.put("sex", dataRoot.optString("sex"));
				result.put("url", dataRoot.optString("url"));
			} else if (flag.equals("-1")) {
				result.put("-1", resultRoot.getString("msg"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Unlike Login, every flag other than "0" is reported under the "-1" key, so a caller only
	 * ever sees "0" or "-1".
	 */
	public static Map<String, String> QueryPhone(String content) {
		Map<String, String> result = new HashMap<String, String>();
		JSONObject root = null;
		try {
			root = new JSONObject(content);
			// optString returns "" when "result" is absent, and parsing "" throws, so a reply
			// without "result" ends in the catch block with an empty map.
			JSONObject resultRoot = new JSONObject(root.optString("result"));
			String flag = resultRoot.getString("flag");
			String msg = resultRoot.getString("msg");
			if (flag.equals("0")) {
				result.put("0", msg);
				// Payment fields from "data" are added only after the "0" entry, so "0" alone
				// signals a success reply whose data could not be parsed.
				JSONObject data = new JSONObject(root.optString("data"));
				result.put("status", data.optString("status"));
				result.put("balance", data.optString("balance"));
				result.put("picture", data.optString("picture"));
				result.put("url", data.optString("url"));
				result.put("orderid", data.optString("orderid"));
				result.put("payMoney", data.optString("payMoney"));
			} else {
				result.put("-1", msg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Follows the same flag handling as QueryPhone but copies only the three share fields:
	 * picture, description and url.
	 */
	public static Map<String, String> getShareContent(String content) {
		Map<String, String> result = new HashMap<String, String>();
		JSONObject root = null;
		try {
			root = new JSONObject(content);
			JSONObject resultRoot = new JSONObject(root.optString("result"));
			String flag = resultRoot.getString("flag");
			String msg = resultRoot.getString("msg");
			if (flag.equals("0")) {
				result.put("0", msg);
				JSONObject data = new JSONObject(root.optString("data"));
				result.put("picture", data.optString("picture"));
				result.put("description", data.optString("description"));
				result.put("url", data.optString("url"));
			} else {
				result.put("-1", msg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Reads no "data"; the map ends up with exactly one entry, "0" or "-1", holding msg, or stays
	 * empty when the text cannot be parsed.
	 */
	public static Map<String, String> Register(String content) {
		Map<String, String> result = new HashMap<String, String>();
		JSONObject root;
		try {
			root = new JSONObject(content);
			JSONObject resultRoot = new JSONObject(root.getString("result"));
			String flag = resultRoot.getString("flag");
			String msg = resultRoot.getString("msg");
			if (flag.equals("0")) {
				result.put("0", msg);
			} else {
				result.put("-1", msg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Same flag handling as Login, with "0" mapped to msg on success and no entry for flags other
	 * than "0" and "-1", but copies the full user detail record of twenty-six fields.
	 */
	public static Map<String, String> DetailUser(String content) {
		Map<String, String> result = new HashMap<String, String>();
		JSONObject root;
		try {
			root = new JSONObject(content);
			JSONObject resultRoot = new JSONObject(root.getString("result"));
			String flag = resultRoot.getString("flag");
			if (flag.equals("0")) {
				result.put("0", resultRoot.getString("msg"));
				JSONObject dataRoot = new JSONObject(root.getString("data"));
				result.put("birthday", dataRoot.optString("birthday"));
				result.put("university", dataRoot.optString("university"));
				result.put("phone", dataRoot.optString("phone"));
				result.put("sex", dataRoot.optString("sex"));
				result.put("headPicture", dataRoot.optString("headPicture"));
				result.put("subject", dataRoot.optString("subject"));
				result.put("star", dataRoot.optString("star"));
				result.put("userid", dataRoot.optString("userid"));
				result.put("idnumber", dataRoot.optString("idnumber"));
				result.put("type", dataRoot.optString("type"));
				result.put("teacherName", dataRoot.optString("teacherName"));
				result.put("url", dataRoot.optString("url"));
				result.put("creator", dataRoot.optString("creator"));
				result.put("id", dataRoot.optString("id"));
				result.put("createtime", dataRoot.optString("createtime"));
				result.put("resume", dataRoot.optString("resume"));
				result.put("school", dataRoot.optString("school"));
				result.put("studentId", dataRoot.optString("studentId"));
				result.put("field2", dataRoot.optString("field2"));
				result.put("email", dataRoot.optString("email"));
				result.put("field1", dataRoot.optString("field1"));
				result.put("prize", dataRoot.optString("prize"));
				result.put("age", dataRoot.optString("age"));
				result.put("spread", dataRoot.optString("spread"));
				result.put("major", dataRoot.optString("major"));
				result.put("introduction", dataRoot.optString("introduction"));
			} else if (flag.equals("-1")) {
				result.put("-1", resultRoot.getString("msg"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * On success the "0" key maps to the flag itself rather than msg; on failure the key is the
	 * actual flag text (for example "-1" or "2"), mapped to msg or "" when msg is absent.
	 */
	public static Map<String, String> getTeacherDetail(String content) {
		Map<String, String> result = new HashMap<String, String>();
		JSONObject root = null;
		JSONObject dataJsonObject = null;
		try {
			root = new JSONObject(content);
			// Uses optString here and for "data", so a missing "result" or "data" makes the
			// JSONObject constructor throw and leaves the map empty or holding only "0".
			JSONObject resultRoot = new JSONObject(root.optString("result"));
			String flag = resultRoot.getString("flag");
			if (flag.equals("0")) {
				dataJsonObject = new JSONObject(root.optString("data"));
				result.put("0", flag);
				if (dataJsonObject != null) {
					result.put("birthday", dataJsonObject.optString("birthday"));
					result.put("sex", dataJsonObject.optString("sex"));
					result.put("phone", dataJsonObject.optString("phone"));
					result.put("headPicture", dataJsonObject.optString("headPicture"));
					result.put("star", dataJsonObject.optString("star"));
					result.put("userid", dataJsonObject.optString("userid"));
					result.put("url", dataJsonObject.optString("url"));
					result.put("creator", dataJsonObject.optString("creator"));
					result.put("id", dataJsonObject.optString("id"));
					result.put("createtime", dataJsonObject.optString("createtime"));
					result.put("username", dataJsonObject.optString("username"));
					result.put("field2", dataJsonObject.optString("field2"));
					result.put("email", dataJsonObject.optString("email"));
					result.put("field1", dataJsonObject.optString("field1"));
				}
			} else {
				// Any flag value, not only "-1", becomes a key here, so callers that test only "0"
				// and "-1" miss other error codes.
				result.put(flag, resultRoot.optString("msg"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Builds one map per comment object in the "data" array; on a non-zero flag it returns a
	 * single map keyed by the flag text holding msg.
	 */
	public static List<Map<String, String>> getComment(String content) {
		List<Map<String, String>> listItem = new ArrayList<Map<String, String>>();
		JSONObject root = null;
		Map<String, String> map = null;
		JSONObject dataJson = null;
		try {
			root = new JSONObject(content);
			JSONObject resultRoot = new JSONObject(root.getString("result"));
			String flag = resultRoot.getString("flag");
			// An empty "data" array gives an empty list, which looks the same to a caller as a
			// response that failed to parse.
			if (flag.equals("0")) {
				JSONArray jsonArray = new JSONArray(root.getString("data"));
				for (int i = 0; i < jsonArray.length(); i++) {
					// getJSONObject throws when an element is not an object, stopping the loop;
					// the list keeps every map added before that element.
					dataJson = jsonArray.getJSONObject(i);
					map = new HashMap<String, String>();
					map.put("score", dataJson.optString("score"));
					map.put("creator", dataJson.optString("creator"));
					map.put("orderId", dataJson.optString("orderId"));
					map.put("id", dataJson.optString("id"));
					map.put("createTime", dataJson.optString("createTime"));
					map.put("serviceId", dataJson.optString("serviceId"));
					map.put("type", dataJson.optString("type"));
					map.put("userId", dataJson.optString("userId"));
					map.put("content", dataJson.optString("content"));
					listItem.add(map);
				}
			} else {
				String msg = resultRoot.getString("msg");
				map = new HashMap<String, String>();
				map.put(flag, msg);
				listItem.add(map);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return listItem;
	}

	/**
	 * Returns one map of order fields per element of the "data" array, or a single map keyed by
	 * the flag text when the flag is not "0".
	 */
	public static List<Map<String, String>> getAllOrder(String content) {
		List<Map<String, String>> listItem = new ArrayList<Map<String, String>>();
		JSONObject root = null;
		Map<String, String> map = null;
		JSONObject dataJson = null;
		try {
			root = new JSONObject(content);
			JSONObject resultRoot = new JSONObject(root.getString("result"));
			String flag = resultRoot.getString("flag");
			if (flag.equals("0")) {
				JSONArray jsonArray = new JSONArray(root.getString("data"));
				for (int i = 0; i < jsonArray.length(); i++) {
					dataJson = jsonArray.getJSONObject(i);
					map = new HashMap<String, String>();
					// Each row carries "0" mapped to the flag so a caller can tell a success row
					// from the lone error map by checking for key "0".
					map.put("0", flag);
					map.put("dst", dataJson.optString("dst"));
					map.put("cy", dataJson.optString("cy"));
					map.put("pro", dataJson.optString("pro"));
					map.put("sex", dataJson.optString("sex"));
					map.put("paidTime", dataJson.optString("paidTime"));
					map.put("location", dataJson.optString("location"));
					map.put("subject", dataJson.optString("subject"));
					map.put("userid", dataJson.optString("userid"));
					map.put("teacherid", dataJson.optString("teacherid"));
					map.put("endTime", dataJson.optString("endTime"));
					map.put("type", dataJson.optString("type"));
					map.put("teacherName", dataJson.optString("teacherName"));
					map.put("people", dataJson.optString("people"));
					map.put("creator", dataJson.optString("creator"));
					map.put("createtime", dataJson.optString("createtime"));
					map.put("startTime", dataJson.optString("startTime"));
					map.put("id", dataJson.optString("id"));
					map.put("field2", dataJson.optString("field2"));
					map.put("predictEndTime", dataJson.optString("predictEndTime"));
					map.put("waitPay", dataJson.optString("waitPay"));
					map.put("userName", dataJson.optString("userName"));
					map.put("grade", dataJson.optString("grade"));
					map.put("longitude", dataJson.optString("longitude"));
					map.put("field1", dataJson.optString("field1"));
					map.put("university", dataJson.optString("university"));
					map.put("status", dataJson.optString("status"));
					map.put("couponMoney", dataJson.optString("couponMoney"));
					map.put("payid", dataJson.optString("payid"));
					map.put("payMoney", dataJson.optString("payMoney"));
					map.put("duration", dataJson.optString("duration"));
					map.put("address", dataJson.optString("address"));
					map.put("additional", dataJson.optString("additional"));
					map.put("predictStartTime", dataJson.optString("predictStartTime"));
					map.put("couponid", dataJson.optString("couponid"));
					map.put("account", dataJson.optString("account"));
					map.put("orderid", dataJson.optString("orderid"));
					map.put("latitude", dataJson.optString("latitude"));
					map.put("channel", dataJson.optString("channel"));
					map.put("totalMoney", dataJson.optString("totalMoney"));
					map.put("teacherMoney", dataJson.optString("teacherMoney"));
					listItem.add(map);
				}
			} else {
				// optString makes a missing msg an empty string instead of throwing, so the error
				// map is still added.
				String msg = resultRoot.optString("msg");
				map = new HashMap<String, String>();
				map.put(flag, msg);
				listItem.add(map);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return listItem;
	}

	// 返回订单详情
	public static Map<String, String> getOrderDetail(String content) {
		Map<String, String> result = new HashMap<String, String>();
		JSONObject root = null;
		JSONObject dataJsonObject = null;
		try {
			root = new JSONObject(content);
			JSONObject resultRoot = new JSONObject(root.getString("result"));
			String flag = resultRoot.getString("flag");
			if (flag.equals("0")) {
				dataJsonObject = new JSONObject(root.getString("data"));
				// As in getTeacherDetail, "0" maps to the flag, not to msg.
				result.put("0", flag);

				result.put("sex", dataJsonObject.optString("sex"));
				result.put("paidTime", dataJsonObject.optString("paidTime"));
				result.put("location", dataJsonObject.optString("location"));
				result.put("subject", dataJsonObject.optString("subject"));
				result.put("userid", dataJsonObject.optString("userid"));
				result.put("teacherid", dataJsonObject.optString("teacherid"));
				result.put("endTime", dataJsonObject.optString("endTime"));
				result.put("type", dataJsonObject.optString("type"));
				result.put("teacherName", dataJsonObject.optString("teacherName"));
				result.put("people", dataJsonObject.optString("people"));
				result.put("creator", dataJsonObject.optString("creator"));
				result.put("createtime", dataJsonObject.optString("createtime"));
				result.put("startTime", dataJsonObject.optString("startTime"));
				result.put("id", dataJsonObject.optString("id"));
				result.put("field2", dataJsonObject.optString("field2"));
				result.put("predictEndTime", dataJsonObject.optString("predictEndTime"));
				result.put("waitPay", dataJsonObject.optString("waitPay"));
				result.put("userName", dataJsonObject.optString("userName"));
				result.put("grade", dataJsonObject.optString("grade"));
				result.put("longitude", dataJsonObject.optString("longitude"));
				result.put("field1", dataJsonObject.optString("field1"));
				result.put("university", dataJsonObject.optString("university"));
				result.put("status", dataJsonObject.optString("status"));
				result.put("couponMoney", dataJsonObject.optString("couponMoney"));
				result.put("payid", dataJsonObject.optString("payid"));
				result.put("payMoney", dataJsonObject.optString("payMoney"));
				result.put("duration", dataJsonObject.optString("duration"));
				result.put("address", dataJsonObject.optString("address"));
				result.put("additional", dataJsonObject.optString("additional"));
				result.put("predictStartTime", dataJsonObject.optString("predictStartTime"));
				result.put("couponid", dataJsonObject.optString("couponid"));
				result.put("account", dataJsonObject.optString("account"));
				result.put("orderid", dataJsonObject.optString("orderid"));
				result.put("latitude", dataJsonObject.optString("latitude"));
				result.put("channel", dataJsonObject.optString("channel"));
				result.put("totalMoney", dataJsonObject.optString("totalMoney"));
				result.put("teacherMoney", dataJsonObject.optString("teacherMoney"));

			} else {
				// Any non-"0" flag becomes the key, with msg or "" as its value.
				String msg = resultRoot.optString("msg");
				result.put(flag, msg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Reads "type" and "orderid" straight from the top level, with no "result" wrapper; the two
	 * values are stored as Objects though both are strings.
	 */
	public static Map<String, Object> Notification(String content) {
		Map<String, Object> result = new HashMap<String, Object>();
		JSONObject root;
		try {
			root = new JSONObject(content);
			// Both reads happen before any put, so the map holds either "0", "type" and "orderid"
			// together or only the "-1" entry from the catch block.
			String type = root.getString("type");
			String orderid = root.getString("orderid");
			result.put("0", "成功");
			result.put("type", type);
			result.put("orderid", orderid);
		} catch (JSONException e) {
			e.printStackTrace();
			result.put("-1", "失败");
		}
		return result;
	}

	/**
	 * Produces one map per transaction in the "data" array, each also carrying "0" mapped to msg;
	 * a "-1" flag gives a single map, and any other flag an empty list.
	 */
	public static List<Map<String, String>> getMyWalletHistory(String content) {
		List<Map<String, String>> listItem = new ArrayList<Map<String, String>>();
		Map<String, String> map = null;
		JSONObject root;
		JSONObject dataJson = null;
		try {
			root = new JSONObject(content);
			JSONObject resultRoot = new JSONObject(root.getString("result"));
			String flag = resultRoot.getString("flag");
			String msg = resultRoot.getString("msg");
			if (flag.equals("0")) {
				// "data" is read with optString, so when it is absent the parse of "" throws and
				// the list comes back empty.
				JSONArray jsonArray = new JSONArray(root.optString("data"));
				for (int i = 0; i < jsonArray.length(); i++) {
					dataJson = jsonArray.getJSONObject(i);
					map = new HashMap<String, String>();
					map.put("money", dataJson.optString("money"));
					map.put("account", dataJson.optString("account"));
					map.put("createTime", dataJson.optString("createTime"));
					map.put("creator", dataJson.optString("creator"));
					map.put("id", dataJson.optString("id"));
					map.put("tradeChannel", dataJson.optString("tradeChannel"));
					map.put("userId", dataJson.optString("userId"));
					map.put("tradeTime", dataJson.optString("tradeTime"));
					map.put("tradeType", dataJson.optString("tradeType"));
					map.put("0", msg);
					listItem.add(map);
				}
			} else if (flag.equals("-1")) {
				map = new HashMap<String, String>();
				map.put("-1", msg);
				listItem.add(map);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return listItem;
	}

	/**
	 * Returns the raw "data" array elements as strings, with object elements turned into their
	 * JSON text via toString.
	 */
	public static List<String> getMyCourseing(String content) {
		List<String> listItem = new ArrayList<String>();
		JSONObject root;
		try {
			root = new JSONObject(content);
			JSONObject resultRoot = new JSONObject(root.getString("result"));
			String flag = resultRoot.getString("flag");
			String msg = resultRoot.getString("msg");
			if (flag.equals("0")) {
				JSONArray jsonArray = new JSONArray(root.optString("data"));
				for (int i = 0; i < jsonArray.length(); i++) {
					listItem.add(jsonArray.get(i).toString());
				}
			} else if (flag.equals("-1")) {
				// On failure the list is exactly two entries, msg then "-1", so callers identify
				// an error by the second entry being "-1".
				listItem.add(msg);
				listItem.add("-1");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return listItem;
	}

	/**
	 * Returns a map with key "0" holding the parsed area list on success; any other flag, or any
	 * error while looping, leaves the map empty.
	 */
	public static Map<String, List<ProviceModel>> getAddressName(String content) {
		Map<String, List<ProviceModel>> proviceName = new HashMap<String, List<ProviceModel>>();
		List<ProviceModel> listProName = new ArrayList<ProviceModel>();
		try {
			JSONObject root = new JSONObject(content);
			JSONObject resultRoot = new JSONObject(root.getString("result"));
			String flag = resultRoot.getString("flag");
			if (flag.equals("0")) {
				JSONArray jsonArray = new JSONArray(root.getString("data"));
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject dataJsonObject = jsonArray.getJSONObject(i);
					ProviceModel province = new ProviceModel();
					province.setCitycode(dataJsonObject.optString("citycode"));
					// id, parentid and leveltype go through optInt, so a missing or non-numeric
					// value becomes "0", a numeric string such as "110000" stays "110000", and a
					// decimal like 1.5 becomes "1".
					province.setId(String.valueOf(dataJsonObject.optInt("id")));
					province.setStatus(dataJsonObject.optString("status"));
					province.setZipcode(dataJsonObject.optString("zipcode"));
					province.setName(dataJsonObject.optString("name"));
					province.setShortname(dataJsonObject.optString("shortname"));
					province.setLng(dataJsonObject.optString("lng"));
					province.setParentid(String.valueOf(dataJsonObject.optInt("parentid")));
					province.setLat(dataJsonObject.optString("lat"));
					province.setPinyin(dataJsonObject.optString("pinyin"));
					province.setLeveltype(String.valueOf(dataJsonObject.optInt("leveltype")));
					listProName.add(province);
				}
				// The list is stored only after the whole loop finishes, so one bad element
				// discards every area parsed before it.
				proviceName.put("0", listProName);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return proviceName;
	}

	// 检测是否有新的订单
	public static boolean getNewOrder(String content) {
		// Starts false so a parse failure caught below also returns false.
		boolean sigh = false;
		try {
			JSONObject root = new JSONObject(content);
			JSONObject resultRoot = new JSONObject(root.getString("result"));
			String flag = resultRoot.getString("flag");
			if (flag.equals("0")) {
				JSONArray jsonArray = new JSONArray(root.getString("data"));
				if (jsonArray.length() == 0) {
					sigh = false;
				} else {
					sigh = true;
				}
			} else {
				sigh = false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return sigh;
	}

}
