package com.brareno.core.model;

/**
 * The logged-in member, as the platform server's login answer gives it.
 */
public class Member {
	/**
	 * There are no setters, so a field keeps the value it was filled with. Fields left unset read
	 * 0 or null.
	 */
	private long memberId;
	private String nickname;
	private String email;
	private String regPath;
	private String profileImgUrl;

	public long getMemberId() {
		return memberId;
	}

	public String getNickname() {
		return nickname;
	}

	public String getEmail() {
		return email;
	}

	/**
	 * How the member joined: "guest" or the SNS provider.
	 */
	public String getRegPath() {
		return regPath;
	}

	public String getProfileImgUrl() {
		return profileImgUrl;
	}
}
