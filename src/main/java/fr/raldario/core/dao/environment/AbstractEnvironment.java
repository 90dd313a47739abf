/*
 * Holds one user's connection settings in mutable fields that callers fill through setters, while
 * the REST layer reads them only through the Environment getters. AbstractDao builds its Basic
 * authorization header from the user's mnemonic and the password. It also sends the root
 * application id as the root-application header.
 */
package fr.raldario.core.dao.environment;

import fr.raldario.core.beans.ApplicationParamsBeans;
import fr.raldario.core.beans.UserBeans;
import fr.raldario.core.log.LogLevel;

public abstract class AbstractEnvironment implements Environment {
	private Long mLang;
	private Long mRootApplication;
	private String mClient;
	private UserBeans mUser;
	private String mPassword;
	/**
	 * URL du service REST
	 */
	private String mUrl;
	/**
	 * Version de l'api
	 */
	private String mApi;
	/**
	 * Version de l'application
	 */
	private int mVersion;
	/**
	 * Optional application parameters; when present and carrying a log level, that level replaces
	 * the INFO default in getLogLevel.
	 */
	private ApplicationParamsBeans params;

	@Override
	public String getUrl() {
		return mUrl;
	}

	public void setUrl(final String pUrl) {
		mUrl = pUrl;
	}

	@Override
	public String getApi() {
		return mApi;
	}

	public void setApi(final String pApi) {
		mApi = pApi;
	}

	@Override
	public Long getRootApplication() {
		return mRootApplication;
	}

	public void setRootApplication(final Long pRootApplication) {
		mRootApplication = pRootApplication;
	}

	@Override
	public Long getLang() {
		return mLang;
	}

	public void setLang(final Long pLang) {
		mLang = pLang;
	}

	@Override
	public String getClient() {
		return mClient;
	}

	public void setClient(final String pClient) {
		mClient = pClient;
	}

	@Override
	public UserBeans getUser() {
		return mUser;
	}

	public void setUser(final UserBeans pUser) {
		mUser = pUser;
	}

	@Override
	public String getPassword() {
		return mPassword;
	}

	public void setPassword(final String pPassword) {
		mPassword = pPassword;
	}

	@Override
	public int getVersion() {
		return mVersion;
	}

	public void setVersion(final int pVersion) {
		mVersion = pVersion;
	}

	@Override
	public ApplicationParamsBeans getParams() {
		return params;
	}

	public void setParams(ApplicationParamsBeans pParams) {
		params = pParams;
	}

	@Override
	public LogLevel getLogLevel() {
		// Falls back to INFO when no params are set or they give no level, so this getter never
		// returns null.
		return params != null && params.getLogLevel() != null ? params.getLogLevel() : LogLevel.INFO;
	}

	@Override
	public String toString() {
		// Only the user and the version go into the text; the password, URL, client and other
		// fields are left out.
		return "AbstractEnvironment{" +
				"user=" + mUser +
				", version=" + mVersion +
				'}';
	}
}
