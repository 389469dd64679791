package com.dramelix.fileshare;

/**
 * TODO
 */
public class AsyncCheckEmailAccounts {
	public static Result CheckEmails(String path, String emails) {
		return null;
	}
}
