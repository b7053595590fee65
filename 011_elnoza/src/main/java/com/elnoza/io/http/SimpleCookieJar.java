/*
 * OkHttp cookie jar kept in memory. saveFromResponse passes every server cookie through
 * storeCookie, which also takes cookies set by hand, and loadForRequest scans every stored cookie
 * for the request URL. All methods lock on the jar; because the lock is reentrant,
 * saveFromResponse can call storeCookie while holding it.
 */
package com.elnoza.io.http;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * Keeps cookies in memory, by the URL they were set for: cookies given beforehand and those the
 * server sets. A request gets every stored cookie that matches its URL; a newer cookie of the
 * same name, domain and path replaces the older one.
 */
public class SimpleCookieJar implements CookieJar, Cloneable {

	private LinkedHashMap<HttpUrl, List<Cookie>> storedCookies = new LinkedHashMap<>();

	public synchronized void storeCookie(HttpUrl url, Cookie cookie) {
		// Matches are removed under every URL, so at most one copy of a name, domain and path
		// remains even when the older cookie was stored for another URL. URLs left empty are then
		// dropped.
		for (List<Cookie> cookies : storedCookies.values()) {
			cookies.removeIf(stored -> stored.name().equals(cookie.name()) && stored.domain().equals(cookie.domain())
					&& stored.path().equals(cookie.path()));
		}
		storedCookies.values().removeIf(List::isEmpty);
		storedCookies.computeIfAbsent(url, key -> new ArrayList<>()).add(cookie);
	}

	/** @return the stored cookies by the URL they were set for */
	public synchronized Map<HttpUrl, List<Cookie>> getStoredCookies() {
		// The internal map itself is returned, not a copy, so changes made through it reach the
		// jar.
		return storedCookies;
	}

	@Override
	public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
		for (Cookie cookie : cookies) {
			storeCookie(url, cookie);
		}
	}

	@Override
	public synchronized List<Cookie> loadForRequest(HttpUrl url) {
		List<Cookie> result = new ArrayList<>();
		for (List<Cookie> cookies : storedCookies.values()) {
			for (Cookie cookie : cookies) {
				// Cookie.matches checks domain, path and the secure flag against the URL. Cookies
				// whose expiry time has passed are skipped but stay stored.
				if (cookie.matches(url) && cookie.expiresAt() > System.currentTimeMillis()) {
					result.add(cookie);
				}
			}
		}
		return result;
	}

	/** @return a jar holding the same cookies; cookies stored in either later stay in that one */
	@Override
	public synchronized SimpleCookieJar clone() {
		SimpleCookieJar copy = new SimpleCookieJar();
		for (Map.Entry<HttpUrl, List<Cookie>> entry : storedCookies.entrySet()) {
			// The lists are copied per URL, while the Cookie objects are shared by both jars.
			copy.storedCookies.put(entry.getKey(), new ArrayList<>(entry.getValue()));
		}
		return copy;
	}
}
