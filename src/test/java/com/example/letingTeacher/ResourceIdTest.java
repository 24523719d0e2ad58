/*
 * Reads two R.java files line by line into maps from "Class.field" to value, keeping the last
 * class name seen as the key prefix. The test then checks that every id in aapt's generated file
 * appears with the same value in the app's checked-in R.java. Ids found only in the app's file are
 * not checked.
 */
package com.example.letingTeacher;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** The ids aapt gives the resources (target/generated-aapt/R.java) must be the app's R.java ids. */
public class ResourceIdTest {
	/**
	 * Group 1 catches a class name; groups 2 and 3 catch an int field and its hex or decimal
	 * value. "int[]" does not match, since int must be followed by whitespace, so array fields are
	 * skipped.
	 */
	static final Pattern LINE = Pattern.compile("class\\s+(\\w+)|\\bint\\s+(\\w+)\\s*=\\s*(0[xX][0-9a-fA-F]+|-?\\d+)\\s*;");

	/** "class.name" -> value for every int entry of the file. */
	static Map<String, Long> ids(String path) throws Exception {
		Map<String, Long> ids = new LinkedHashMap<String, Long>();
		String inner = "";
		for (String line : Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8)) {
			Matcher m = LINE.matcher(line);
			// Only the first match on a line counts, so each line yields one class name or one
			// field at most.
			if (m.find()) {
				if (m.group(1) != null) {
					inner = m.group(1);
				} else {
					// Long.decode reads both forms, e.g. "0x7f020000" gives 2130837504, and a hex
					// value above Integer.MAX_VALUE cannot overflow.
					ids.put(inner + "." + m.group(2), Long.decode(m.group(3)));
				}
			}
		}
		return ids;
	}

	@Test
	public void aaptGivesEveryResourceTheIdThatRJavaNames() throws Exception {
		Map<String, Long> aapt = ids("target/generated-aapt/R.java");
		Map<String, Long> app = ids("src/main/java/com/example/letingTeacher/R.java");
		// An unreadable or empty aapt file would leave nothing to compare, so fewer than 101 ids
		// fail the test.
		assertTrue("aapt's R.java has no ids", aapt.size() > 100);
		List<String> differ = new ArrayList<String>();
		for (Map.Entry<String, Long> e : aapt.entrySet()) {
			Long mine = app.get(e.getKey());
			// A key missing from the app's file gives null, which equals() never matches, so it is
			// listed as missing.
			if (!e.getValue().equals(mine)) {
				differ.add(e.getKey() + ": aapt 0x" + Long.toHexString(e.getValue()) + ", R.java "
						+ (mine == null ? "missing" : "0x" + Long.toHexString(mine)));
			}
		}
		assertTrue("ids that differ: " + differ, differ.isEmpty());
	}
}
