/*
 * Part of the stub storage server: a stand-in for the real storage server, for local runs and
 * tests. A tiny JSON reader and writer so the server needs nothing but the JDK. Objects read as
 * LinkedHashMap, arrays as ArrayList, whole numbers as Long, other numbers as Double.
 */
package com.gladinet.stubserver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {
	private final String s;
	private int i;

	private Json(String s) { this.s = s; }

	/** Reads one JSON value; IllegalArgumentException when the text is not JSON. */
	static Object parse(String text) {
		Json p = new Json(text);
		Object v = p.value();
		p.ws();
		if (p.i != p.s.length())
			throw p.err("trailing characters");
		return v;
	}

	private IllegalArgumentException err(String what) { return new IllegalArgumentException("bad JSON: " + what + " at " + i); }

	private void ws() {
		while (i < s.length() && Character.isWhitespace(s.charAt(i)))
			i++;
	}

	/** Skips white space, then takes c if it is next. */
	private boolean take(char c) {
		ws();
		boolean found = i < s.length() && s.charAt(i) == c;
		i += found ? 1 : 0;
		return found;
	}

	private void expect(char c) {
		if (!take(c)) throw err("'" + c + "' expected");
	}

	private Object value() {
		ws();
		if (i >= s.length()) throw err("unexpected end");
		char c = s.charAt(i);
		if (c == '"')
			return string();
		if (take('{')) {
			Map<String, Object> m = new LinkedHashMap<>();
			if (take('}'))
				return m;
			do {
				ws();
				String key = string();
				expect(':');
				m.put(key, value());
			} while (take(','));
			expect('}');
			return m;
		}
		if (take('[')) {
			List<Object> list = new ArrayList<>();
			if (take(']'))
				return list;
			do
				list.add(value());
			while (take(','));
			expect(']');
			return list;
		}
		for (String w : new String[] {"true", "false", "null"})
			if (s.startsWith(w, i)) {
				i += w.length();
				return w.equals("null") ? null : Boolean.valueOf(w);
			}
		int start = i;
		while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0)
			i++;
		String n = s.substring(start, i);
		try {
			return n.matches("-?\\d{1,18}") ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n);
		} catch (NumberFormatException e) {
			throw err("value expected");
		}
	}

	private String string() {
		if (i >= s.length() || s.charAt(i++) != '"') throw err("string expected");
		StringBuilder b = new StringBuilder();
		while (true) {
			if (i >= s.length()) throw err("unterminated string");
			char c = s.charAt(i++);
			if (c == '"')
				return b.toString();
			if (c != '\\' || i >= s.length()) {
				b.append(c);
				continue;
			}
			char e = s.charAt(i++);
			int k = "bfnrt".indexOf(e);
			if (k >= 0) {
				b.append("\b\f\n\r\t".charAt(k));
			} else if (e == 'u' && i + 4 <= s.length()) {
				b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
				i += 4;
			} else {
				b.append(e); // \" \\ \/
			}
		}
	}

	/** Writes maps, collections, strings, numbers, booleans and null as JSON. */
	static String write(Object v) {
		StringBuilder b = new StringBuilder();
		write(b, v);
		return b.toString();
	}

	private static void write(StringBuilder b, Object v) {
		if (v instanceof Map) {
			String sep = "{";
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				b.append(sep);
				quote(b, String.valueOf(e.getKey()));
				b.append(':');
				write(b, e.getValue());
				sep = ",";
			}
			b.append(sep.equals("{") ? "{}" : "}");
		} else if (v instanceof Collection) {
			String sep = "[";
			for (Object o : (Collection<?>) v) {
				b.append(sep);
				write(b, o);
				sep = ",";
			}
			b.append(sep.equals("[") ? "[]" : "]");
		} else if (v == null || v instanceof Number || v instanceof Boolean) {
			b.append(v);
		} else {
			quote(b, v.toString());
		}
	}

	private static void quote(StringBuilder b, String s) {
		b.append('"');
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\')
				b.append('\\').append(c);
			else if (c < 0x20)
				b.append(String.format("\\u%04x", (int) c));
			else
				b.append(c);
		}
		b.append('"');
	}
}
