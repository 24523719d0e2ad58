/*
 * Feeds parseJsonUtils hand-built replies and checks what each parser returns on success, on a
 * refusal flag and on malformed input. Each reply has a result object with flag and msg plus
 * optional data. The MAPS and LISTS lists let one loop apply the same reply to every parser that
 * returns a map or a list. Success results carry the message or the flag under key "0". A -1 flag
 * comes back as a single "-1" entry, while other flags are handled differently by each parser.
 */
package com.example.letingTeacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.example.letingTeacher.util.parseJsonUtils;
import com.silent.model.ProviceModel;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** parseJsonUtils: success, refusal and malformed branches of every parser the screens use. */
@RunWith(RobolectricTestRunner.class)
public class ParserTest {
	static final List<Function<String, Map<String, String>>> MAPS = Arrays.asList(parseJsonUtils::Login,
			parseJsonUtils::QueryPhone, parseJsonUtils::Register, parseJsonUtils::DetailUser,
			parseJsonUtils::getTeacherDetail, parseJsonUtils::getOrderDetail, parseJsonUtils::getShareContent);
	static final List<Function<String, List<Map<String, String>>>> LISTS = Arrays.asList(parseJsonUtils::getComment,
			parseJsonUtils::getAllOrder, parseJsonUtils::getMyWalletHistory);

	/**
	 * Omits msg or data when null; r("0", "ok", null) gives {"result":{"flag":"0","msg":"ok"}}.
	 */
	static String r(String flag, String msg, String data) {
		return "{\"result\":{\"flag\":\"" + flag + "\"" + (msg == null ? "" : ",\"msg\":\"" + msg + "\"") + "}"
				+ (data == null ? "" : ",\"data\":" + data) + "}";
	}

	/**
	 * A single-entry map equals any map holding just that entry, so a parser's result must have no
	 * other keys.
	 */
	static Map<String, String> one(String key, String value) {
		return java.util.Collections.singletonMap(key, value);
	}

	@Test
	public void successRepliesGiveTheScreensTheirFields() {
		// Numbers in data come back as strings, and Login puts the message under "0".
		Map<String, String> login = parseJsonUtils.Login(r("0", "登录成功", "{\"userid\":1,\"teacherName\":\"张老师\"}"));
		assertEquals("登录成功", login.get("0"));
		assertEquals("1", login.get("userid"));
		assertEquals("张老师", login.get("teacherName"));
		// A field absent from data comes back as an empty string, not null.
		assertEquals("", login.get("balance"));
		assertEquals("1", parseJsonUtils.QueryPhone(r("0", "ok", "{\"status\":1}")).get("status"));
		assertEquals(one("0", "ok"), parseJsonUtils.Register(r("0", "ok", null)));
		assertEquals("4.5", parseJsonUtils.DetailUser(r("0", "ok", "{\"star\":4.5}")).get("star"));
		Map<String, String> student = parseJsonUtils.getTeacherDetail(r("0", "ok", "{\"username\":\"小明\"}"));
		// getTeacherDetail and getOrderDetail put the flag under "0" rather than the message.
		assertEquals("0", student.get("0"));
		assertEquals("小明", student.get("username"));
		Map<String, String> order = parseJsonUtils.getOrderDetail(r("0", "ok", "{\"status\":-2,\"orderid\":1101}"));
		assertEquals("0", order.get("0"));
		assertEquals("-2", order.get("status"));
		assertEquals("ok", parseJsonUtils.getShareContent(r("0", "ok", "{\"url\":\"u\"}")).get("0"));
		List<Map<String, String>> comments = parseJsonUtils.getComment(r("0", "ok", "[{\"content\":\"好\"},{\"score\":5}]"));
		assertEquals(2, comments.size());
		assertEquals("5", comments.get(1).get("score"));
		List<Map<String, String>> orders = parseJsonUtils.getAllOrder(r("0", "ok", "[{\"id\":1001,\"status\":-1}]"));
		assertEquals("0", orders.get(0).get("0"));
		assertEquals("-1", orders.get(0).get("status"));
		List<Map<String, String>> wallet = parseJsonUtils.getMyWalletHistory(r("0", "查询成功", "[{\"money\":\"50.00\"}]"));
		assertEquals("查询成功", wallet.get(0).get("0"));
		assertEquals("50.00", wallet.get(0).get("money"));
		// getAddressName returns lists keyed by flag. Numeric ids become strings, a missing
		// leveltype becomes "0", and the second entry's id "x" comes back as "0".
		List<ProviceModel> regions = parseJsonUtils.getAddressName(r("0", "ok",
				"[{\"id\":\"330100\",\"parentid\":330000,\"name\":\"杭州市\"},{\"id\":\"x\"}]")).get("0");
		assertEquals("330100", regions.get(0).getId());
		assertEquals("330000", regions.get(0).getParentid());
		assertEquals("0", regions.get(0).getLeveltype());
		assertEquals("杭州市", regions.get(0).getName());
		assertEquals("0", regions.get(1).getId());
	}

	@Test
	public void refusalsAreKeyedByMinusOneOrTheirFlag() {
		String refused = r("-1", "拒绝", null);
		// With flag -1, every map parser returns just "-1" mapped to the message, and every list
		// parser returns a list holding that one map.
		for (Function<String, Map<String, String>> p : MAPS) {
			assertEquals(one("-1", "拒绝"), p.apply(refused));
		}
		for (Function<String, List<Map<String, String>>> p : LISTS) {
			assertEquals(Arrays.asList(one("-1", "拒绝")), p.apply(refused));
		}
		assertTrue(parseJsonUtils.getAddressName(refused).isEmpty());
		// Flag "2" splits the parsers. Login, DetailUser and the wallet give nothing; QueryPhone,
		// Register and getShareContent fold it into "-1"; the detail, comment and order parsers
		// keep "2".
		String other = r("2", "忙", null);
		assertTrue(parseJsonUtils.Login(other).isEmpty());
		assertTrue(parseJsonUtils.DetailUser(other).isEmpty());
		assertEquals(one("-1", "忙"), parseJsonUtils.QueryPhone(other));
		assertEquals(one("-1", "忙"), parseJsonUtils.Register(other));
		assertEquals(one("-1", "忙"), parseJsonUtils.getShareContent(other));
		assertEquals(one("2", "忙"), parseJsonUtils.getTeacherDetail(other));
		assertEquals(one("2", "忙"), parseJsonUtils.getOrderDetail(other));
		assertEquals(Arrays.asList(one("2", "忙")), parseJsonUtils.getComment(other));
		assertEquals(Arrays.asList(one("2", "忙")), parseJsonUtils.getAllOrder(other));
		assertTrue(parseJsonUtils.getMyWalletHistory(other).isEmpty());
	}

	@Test
	public void malformedRepliesGiveEmptyOrPartialResults() {
		// The bad inputs are text that is not JSON, a result that is not an object, a missing
		// result and, last, data that is not an array; the list parsers and getAddressName give
		// empty results for all of them.
		for (String bad : new String[] { "not json", "{\"result\":\"x\"}", "{}", r("0", "ok", "5") }) {
			for (Function<String, List<Map<String, String>>> p : LISTS) {
				assertTrue(bad, p.apply(bad).isEmpty());
			}
			assertTrue(bad, parseJsonUtils.getAddressName(bad).isEmpty());
		}
		// The map parsers are tried on the first three only, leaving out the case where data is
		// not an array.
		for (String bad : new String[] { "not json", "{\"result\":\"x\"}", "{}" }) {
			for (Function<String, Map<String, String>> p : MAPS) {
				assertTrue(bad, p.apply(bad).isEmpty());
			}
		}
		// Without msg, the wallet and QueryPhone results are empty even though the flag is "0".
		assertTrue(parseJsonUtils.getMyWalletHistory(r("0", null, "[{\"money\":1}]")).isEmpty());
		assertTrue(parseJsonUtils.QueryPhone(r("0", null, "{}")).isEmpty());
		assertEquals(one("0", "ok"), parseJsonUtils.Login(r("0", "ok", null)));
		// getComment skips the non-object element 5 and keeps {"id":1}, while getAddressName
		// returns nothing for the same array.
		assertEquals(1, parseJsonUtils.getComment(r("0", "ok", "[{\"id\":1},5]")).size());
		assertTrue(parseJsonUtils.getAddressName(r("0", "ok", "[{\"id\":1},5]")).isEmpty());
	}
}
