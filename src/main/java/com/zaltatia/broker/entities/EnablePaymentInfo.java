/*
 * Holds a per-user payment flag, a version and a detail string, stored as Gson JSON in the
 * Memcached cache. The key combines a prefix, the user id and the configured game id. save writes
 * the whole object with a fixed expiry. load turns a cache miss into a fresh default object for
 * that user, and returns null only when an exception is caught.
 */
package com.zaltatia.broker.entities;

import broker.AppConstants;
import broker.MemcachedCache;

import com.google.gson.Gson;
import com.zaltatia.broker.config.CommonConfig;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnablePaymentInfo {
	private int userId;
	private boolean enable;
	private int version;
	private String detail = "";

	/**
	 * 3600 * 24 * 15 = 1,296,000, which is fifteen days when read as seconds.
	 */
	private static final int expired_time_default = 3600 * 24 * 15;

	private static final Gson gson = new Gson();
	private static Logger logger = LoggerFactory.getLogger("Broker");

	/**
	 * -1 marks an unset user and version. Gson uses this no-arg constructor, so fields missing
	 * from stored JSON keep these defaults.
	 */
	public EnablePaymentInfo() {
		userId = -1;
		version = -1;
		enable = false;
	}

	public EnablePaymentInfo(int userId) {
		this();
		this.userId = userId;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public static void save(EnablePaymentInfo enablePaymentInfo) {
		try {
			// Cache or serialisation errors are only logged, so the caller cannot tell whether the
			// write happened.
			String key = buildKey(enablePaymentInfo.getUserId());
			MemcachedCache.getInstance().set(key, gson.toJson(enablePaymentInfo), expired_time_default);
		} catch (Exception e) {
			logger.error("Exception: " + e.getMessage() + "\nStackTrace: "
					+ Arrays.toString(e.getStackTrace()).replaceAll(", ", "\n"));
		}
	}

	/**
	 * A miss yields version -1 and enable false for the given user. Callers must still handle
	 * null, which comes back when the cache call or the JSON parse throws.
	 */
	public static EnablePaymentInfo load(int userId) {
		EnablePaymentInfo result = null;
		try {
			String key = buildKey(userId);
			Object data = MemcachedCache.getInstance().get(key);
			if (data == null) {
				result = new EnablePaymentInfo(userId);
			} else {
				result = gson.fromJson(data.toString(), EnablePaymentInfo.class);
			}
		} catch (Exception e) {
			logger.error("Exception: " + e.getMessage() + "\nStackTrace: "
					+ Arrays.toString(e.getStackTrace()).replaceAll(", ", "\n"));
		}
		return result;
	}

	private static String buildKey(int userId) {
		// For example, user 42 and game id "g" give the prefix followed by "42_g".
		return AppConstants.paymentInfoPrefix + userId + "_" + CommonConfig.getInstance().getGameId();
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	@Override
	public String toString() {
		return gson.toJson(this);
	}


	public String getDetail() {
		return detail;
	}


	public void setDetail(String detail) {
		this.detail = detail;
	}
}
