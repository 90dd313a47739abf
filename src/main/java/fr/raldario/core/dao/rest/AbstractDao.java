package fr.raldario.core.dao.rest;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;

import fr.raldario.core.beans.AbstractBeans;
import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.beans.Synchronize;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.rest.exception.HttpClientErrorResponseException;
import fr.raldario.core.dao.rest.utils.DisableException;
import fr.raldario.core.dao.rest.utils.LoginException;
import fr.raldario.core.dao.rest.utils.ResetException;
import fr.raldario.core.dao.rest.utils.RestManager;
import fr.raldario.core.dao.rest.utils.UpdateException;
import fr.raldario.core.dao.sql.SynchronizeDaoImpl;
import fr.raldario.core.dao.utils.DaoException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriTemplate;

/**
 * Base for the REST DAOs. It builds the request headers (Basic auth, language, user agent, app
 * version, root-application), turns some HTTP statuses into DAO exceptions, and runs list requests
 * that send the stored sync date as If-Modified-Since.
 */
public abstract class AbstractDao {
	protected static final String	TAG	= "fr.raldario";
	/**
	 * Contexte de l'activity.
	 */
	protected final Context			mContext;

	/**
	 * @param pContext Contexte de l'application
	 */
	public AbstractDao(final Context pContext) {
		super();
		mContext = pContext;
	}

	/**
	 * @param pEnvironment Environnement de l'utilisateur
	 * @return L'entête HTTP
	 */
	protected <T> HttpEntity<T> getEntity(final Environment pEnvironment) {
		// Every overload that takes an Environment reads getUser().getMnemonic(), so the user must
		// be set first.
		return getEntity(pEnvironment.getUser().getMnemonic(), pEnvironment.getPassword(), pEnvironment.getRootApplication(), null);
	}

	/**
	 * @param pEnvironment  Environnement de l'utilisateur
	 * @param pMediaTypes   Type de média (le format d'échange sera le même pour l'en tête
	 *                      d'entrée et de sorti)
	 * @return L'entête HTTP
	 */
	protected <T> HttpEntity<T> getEntity(final Environment pEnvironment, final List<MediaType> pMediaTypes) {
		return getEntity(pEnvironment.getUser().getMnemonic(), pEnvironment.getPassword(), pEnvironment.getRootApplication(), null, pMediaTypes, MediaType.APPLICATION_JSON, null);
	}

	/**
	 * @param pEnvironment  Environnement de l'utilisateur
	 * @param pMediaTypes   Type de média (le format d'échange sera le même pour l'en tête
	 *                      d'entrée et de sorti)
	 * @param pHeader       Données à ajouter à l'en-tête
	 * @return L'entête HTTP
	 */
	protected <T> HttpEntity<T> getEntity(final Environment pEnvironment, final List<MediaType> pMediaTypes,final Map<String,String> pHeader) {
		return getEntity(pEnvironment.getUser().getMnemonic(), pEnvironment.getPassword(), pEnvironment.getRootApplication(), null, pMediaTypes, MediaType.APPLICATION_JSON, pHeader);
	}

	/**
	 * @param pEnvironment   Environnement de l'utilisateur
	 * @param pMediaTypes    Type de média (le format d'échange sera le même pour l'en tête
	 *                       d'entrée et de sorti)
	 * @param pContentType Format du body (Le service ne traitera pas correctement autre chose
	 *                     que du JSON)
	 * @return L'entête HTTP
	 */
	protected <T> HttpEntity<T> getEntity(final Environment pEnvironment, final List<MediaType> pMediaTypes,
										  final MediaType pContentType) {
		return getEntity(pEnvironment.getUser().getMnemonic(), pEnvironment.getPassword(), pEnvironment.getRootApplication(), null, pMediaTypes, pContentType, null);
	}

	/**
	 * @param pEnvironment   Environnement de l'utilisateur
	 * @param pMediaTypes    Type de média (le format d'échange sera le même pour l'en tête
	 *                       d'entrée et de sorti)
	 * @param pContentType Format du body (Le service ne traitera pas correctement autre chose
	 *                     que du JSON)
	 * @param pHeader      données à ajouter à l'en-tête
	 * @return L'entête HTTP
	 */
	protected <T> HttpEntity<T> getEntity(final Environment pEnvironment, final List<MediaType> pMediaTypes,
										  final MediaType pContentType, Map<String, String> pHeader) {
		return getEntity(pEnvironment.getUser().getMnemonic(), pEnvironment.getPassword(), pEnvironment.getRootApplication(), null, pMediaTypes, pContentType, pHeader);
	}

	/**
	 * @param <T> Type de donnée du body (Le service ne traitera pas correctement autre chose que
	 *            du JSON)
	 * @param pBody        Contenu à transmettrer au serveur
	 * @param pEnvironment Environnement de l'utilisateur
	 * @return L'entête et le contenu HTTP
	 */
	protected <T> HttpEntity<T> getEntity(final T pBody, final Environment pEnvironment) {
		return getEntity(pBody, pEnvironment, null);
	}

	/**
	 * @param pEnvironment   L'environnement de l'utilisateur
	 * @param pModified Date de dernière information
	 * @return L'entête HTTP
	 */
	protected <T> HttpEntity<T> getEntity(final Environment pEnvironment, final Date pModified) {
		return getEntity(pEnvironment.getUser().getMnemonic(), pEnvironment.getPassword(), pEnvironment.getRootApplication(), pModified);
	}

	/**
	 * @param pLogin             Identifiant de connexion au service REST
	 * @param pPassword          Mot de passe de connexion au service REST
	 * @param pRootApplicationId Identifiant de l'application
	 * @param pModified          Date de dernière information
	 * @return L'entête HTTP
	 */
	protected <T> HttpEntity<T> getEntity(final String pLogin, final String pPassword, final Long pRootApplicationId, final Date pModified) {
		return getEntity(pLogin, pPassword, pRootApplicationId, pModified, Collections.singletonList(MediaType.APPLICATION_JSON), MediaType.APPLICATION_JSON, null);
	}

	/**
	 * @param pLogin             Identifiant de connexion au service REST
	 * @param pPassword          Mot de passe de connexion au service REST
	 * @param pRootApplicationId Identifiant de l'application
	 * @param pModified          Date de dernière information
	 * @param pHeader            Données utilisateur
	 * @return L'entête HTTP
	 */
	protected <T> HttpEntity<T> getEntity(final String pLogin, final String pPassword, final Long pRootApplicationId, final Date pModified,
										  Map<String, String> pHeader) {
		return getEntity(pLogin, pPassword, pRootApplicationId, pModified, Collections.singletonList(MediaType.APPLICATION_JSON), MediaType.APPLICATION_JSON, pHeader);
	}

	/**
	 * @param pLogin             Identifiant de connexion au service REST
	 * @param pPassword          Mot de passe de connexion au service REST
	 * @param pRootApplicationId Identifiant de l'application
	 * @param pModified          Date de dernière information
	 * @param pMediaTypes        Type de média (le format d'échange sera le même pour l'en tête
	 *                           d'entrée et de sorti)
	 * @param pContentType       Format du body (Le service ne traitera pas correctement autre
	 *                           chose que du JSON)
	 * @param pHeader            Données utilisateur
	 * @return L'entête HTTP
	 */
	protected <T> HttpEntity<T> getEntity(final String pLogin, final String pPassword,
										  final Long pRootApplicationId, final Date pModified,
										  final List<MediaType> pMediaTypes, final MediaType pContentType,
										  final Map<String, String> pHeader) {
		// Header-only entity: no body is attached. Unlike the body variant, this one always sets
		// Accept and Content-Type and asks for Connection: close.
		final HttpHeaders headers = new HttpHeaders();
		headers.setAccept(pMediaTypes);
		headers.setContentType(pContentType);
		// On ferme la connexion après utilisation
		headers.set("Connection", "close"); //$NON-NLS-1$
		headers.add("Encoding", "UTF-8"); //$NON-NLS-1$ $NON-NLS-2$
		// Langue
		headers.add("Accept-Language", mContext.getResources().getConfiguration().locale.getLanguage()); //$NON-NLS-1$
		// Username
		final byte[] utf8Bytes = String.format("%s:%s", pLogin, pPassword).getBytes();
		final String authorization = new String(Base64.encode(utf8Bytes, Base64.NO_WRAP));
		headers.add("Authorization", String.format("Basic %s", authorization)); //$NON-NLS-1$ $NON-NLS-2$

		// The header is only sent when a sync date exists. English names and GMT keep the text in
		// HTTP date form whatever the device locale and zone.
		if (pModified != null) {
			// HTTP Date
			final SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH); //$NON-NLS-1$
			sdf.setTimeZone(TimeZone.getTimeZone("GMT")); //$NON-NLS-1$
			headers.add("If-Modified-Since", sdf.format(pModified)); //$NON-NLS-1$
		}

		// User-Agent
		try {
			// This overload puts versionCode in the User-Agent; the body overload uses
			// versionName.
			headers.set(HttpHeaders.USER_AGENT, String.format("%s/%s (%s %s; %s; Scale/%s", mContext.getString(mContext.getApplicationInfo().labelRes), mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode, Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE, mContext.getResources().getDisplayMetrics().scaledDensity)); //$NON-NLS-1$
		} catch (final PackageManager.NameNotFoundException e) {
			// If the package info cannot be read, "Version not found" takes the version's place
			// and the rest of the agent stays the same.
			headers.set(HttpHeaders.USER_AGENT, String.format("%s/%s (%s %s; %s; Scale/%s", mContext.getString(mContext.getApplicationInfo().labelRes), "Version not found", Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE, mContext.getResources().getDisplayMetrics().scaledDensity)); //$NON-NLS-1$
		}
		// App Version
		try {
			headers.add("app-version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName); //$NON-NLS-1$ $NON-NLS-2$
		} catch (final PackageManager.NameNotFoundException e) {
			headers.add("app-version", "Version not found");
		}
		// Application #
		headers.add("root-application", Long.toString(pRootApplicationId)); //$NON-NLS-1$ $NON-NLS-2$

		// Extra entries are appended with add after the defaults. A key that is already set, such
		// as Accept-Language, therefore ends up with two values instead of being replaced.
		if(pHeader!=null) {
			Iterator it=pHeader.entrySet().iterator();
			while(it.hasNext()){
				Map.Entry<String,String> pair=(Map.Entry)it.next();
				headers.add(pair.getKey(),pair.getValue());
			}
		}

		return new HttpEntity<T>(headers);
	}

	/**
	 * @param <T> Type de donnée du body (Le service ne traitera pas correctement autre chose que
	 *            du JSON)
	 * @param pBody        Contenu à transmettrer au serveur
	 * @param pEnvironment Environnement de l'utilisateur
	 * @param pContentType Format du body (Le service ne traitera pas correctement autre chose que
	 *                     du JSON)
	 * @return L'entête HTTP et le body
	 */
	protected <T> HttpEntity<T> getEntity(final T pBody, final Environment pEnvironment, final MediaType pContentType) {
		// Leaves out If-Modified-Since, Accept and extra headers; only the content type, which may
		// also be null, is passed on.
		return getEntity(pBody, pEnvironment, null, null, pContentType, null);
	}

	/**
	 * @param <T> Type de donnée du body (Le service ne traitera pas correctement autre chose que
	 *            du JSON)
	 * @param pBody        Contenu à transmettrer au serveur
	 * @param pEnvironment Environnement de l'utilisateur
	 * @param pModified    Date de dernière information
	 * @param pAccept      Type de média (le format d'échange sera le même pour l'en tête
	 *                     d'entrée et de sorti)
	 * @param pContentType Format du body (Le service ne traitera pas correctement autre chose que
	 *                     du JSON)
	 * @param pHeader      données à ajouter à l'en-tête
	 * @return L'entête HTTP et le body
	 */
	protected <T> HttpEntity<T> getEntity(final T pBody, final Environment pEnvironment,
										  final Date pModified, final List<MediaType> pAccept,
										  final MediaType pContentType, final Map<String, String> pHeader) {
		return getEntity(pBody, pEnvironment.getUser().getMnemonic(), pEnvironment.getPassword(), pEnvironment.getRootApplication(), pModified, pAccept, pContentType, pHeader);
	}

	/**
	 * @param <T> Type de donnée du body (Le service ne traitera pas correctement autre chose que
	 *            du JSON)
	 * @param pBody              Contenu à transmettrer au serveur
	 * @param pLogin             Identifiant de connexion au service REST
	 * @param pPassword          Mot de passe de connexion au service REST
	 * @param pRootApplicationId Identifiant de l'application
	 * @param pModified          Date de dernière information
	 * @param pAccept            Type de média (le format d'échange sera le même pour l'en tête
	 *                           d'entrée et de sorti)
	 * @param pContentType       Format du body (Le service ne traitera pas correctement autre
	 *                           chose que du JSON)
	 * @param pHeader            données à ajouter à l'en-tête
	 * @return L'entête HTTP et le body
	 */
	protected <T> HttpEntity<T> getEntity(final T pBody, final String pLogin, final String pPassword,
										  final Long pRootApplicationId, final Date pModified,
										  final List<MediaType> pAccept, final MediaType pContentType,
										  final Map<String, String> pHeader) {
		// Accept and Content-Type are only set when they are given. No Connection header is added
		// in this variant.
		final HttpHeaders headers = new HttpHeaders();
		if (pAccept != null) {
			headers.setAccept(pAccept);
		}
		if (pContentType != null) {
			headers.setContentType(pContentType);
		}
		headers.add("Encoding", "UTF-8"); //$NON-NLS-1$ $NON-NLS-2$
		// Langue
		headers.add("Accept-Language", mContext.getResources().getConfiguration().locale.getLanguage()); //$NON-NLS-1$
		// Username
		final byte[] utf8Bytes = String.format("%s:%s", pLogin, pPassword).getBytes();
		final String authorization = new String(Base64.encode(utf8Bytes, Base64.NO_WRAP));
		headers.add("Authorization", String.format("Basic %s", authorization)); //$NON-NLS-1$ $NON-NLS-2$

		if (pModified != null) {
			// HTTP Date
			final SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH); //$NON-NLS-1$
			sdf.setTimeZone(TimeZone.getTimeZone("GMT")); //$NON-NLS-1$
			headers.add("If-Modified-Since", sdf.format(pModified)); //$NON-NLS-1$
		}

		// User-Agent
		try {
			headers.set(HttpHeaders.USER_AGENT, String.format("%s/%s (%s %s; %s; Scale/%s", mContext.getString(mContext.getApplicationInfo().labelRes), mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName, Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE, mContext.getResources().getDisplayMetrics().scaledDensity)); //$NON-NLS-1$
		} catch (final PackageManager.NameNotFoundException e) {
			headers.set(HttpHeaders.USER_AGENT, String.format("%s/%s (%s %s; %s; Scale/%s", mContext.getString(mContext.getApplicationInfo().labelRes), "Version not found", Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE, mContext.getResources().getDisplayMetrics().scaledDensity)); //$NON-NLS-1$
		}
		// App Version
		try {
			headers.add("app-version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName); //$NON-NLS-1$ $NON-NLS-2$
		} catch (final PackageManager.NameNotFoundException e) {
			headers.add("app-version", "Version not found");
		}
		// Application #
		headers.add("root-application", Long.toString(pRootApplicationId)); //$NON-NLS-1$ $NON-NLS-2$

		if(pHeader!=null) {
			Iterator it=pHeader.entrySet().iterator();
			while(it.hasNext()){
				Map.Entry<String,String> pair=(Map.Entry)it.next();
				headers.add(pair.getKey(),pair.getValue());
			}
		}

		// The body is attached as is; turning it into JSON is left to the template's converters.
		return new HttpEntity<>(pBody, headers);
	}

	public interface RestMethod<BEAN> {
        /**
         * @return le résultat de l'appel au service REST.
         * @throws DaoException Erreur pouvant être remontée depuis le service REST
         */
        BEAN execute() throws DaoException;
    }

	/**
	 * Maps HTTP errors to the DAO exceptions: GONE becomes UpdateException, DESTINATION_LOCKED
	 * becomes ResetException, CONFLICT becomes DisableException and UNAUTHORIZED (the session
	 * expired) becomes LoginException. Any other status is rethrown
	 * unchanged. Exceptions other than HttpStatusCodeException pass through untouched.
	 */
	protected <T> T tryThis(RestMethod<T> pMethod) throws DaoException {
		try {
			return pMethod.execute();
		} catch (final HttpStatusCodeException e) {
			switch (e.getStatusCode()) {
				case GONE:
					throw new UpdateException(e);
				case DESTINATION_LOCKED:
					throw new ResetException(e);
				case CONFLICT:
					throw new DisableException(e);
				case UNAUTHORIZED:
					throw new LoginException((HttpClientErrorResponseException) e);

				default:
					throw e;
			}
		}
	}

	/**
	 * A bean already marked sync causes no request; its data is wrapped in a ListResponse and
	 * returned. Otherwise the bean is sent without If-Modified-Since, and every bean the server
	 * returns is marked sync.
	 */
	public <T extends AbstractBeans> ListResponse<T> exchange(final Environment pEnvironment,
											 final HttpMethod pHttpMethod,
											 final String pMethodUrl,
											 final Map<String, Object> pParams,
											 final T pBean) throws DaoException {
		//Si le bean est déjà synchronisé, on ne synchronise pas
		if(pBean.isSync()){
			ListResponse<T> list = new ListResponse<>();
			list.initFromRestBeans(pBean);
			return list;
		}
		final HttpEntity<?> entity = getEntity(pBean, pEnvironment);
		final String url = getUrl(pEnvironment, pMethodUrl);

		// Unchecked cast: getClazz must describe ListResponse of the same bean type T.
		ListResponse<T> body = (ListResponse<T>) getTemplate(pEnvironment).exchange(url, pHttpMethod, entity, getClazz(), pParams).getBody();

		for(T t : body.getBeans()){
			t.setSync(true);
		}

		return body;
	}

	public <T extends AbstractBeans> ListResponse<T> exchange(final Environment pEnvironment,
											 final HttpMethod pHttpMethod,
											 final String pMethodUrl,
											 final T pBean) throws DaoException {
		// With an empty variable map, every placeholder left in pMethodUrl makes the template
		// expansion fail.
		return exchange(pEnvironment, pHttpMethod, pMethodUrl, new HashMap<String, Object>(), pBean);
	}

	/**
	 * @param pEnvironment   Environnement de l'utilisateur
	 * @param pHttpMethod    Verbe HTTP
	 * @param pMethodUrl     Urls vers la rssource
	 * @param pParams        Paramètres de l'url
	 * @param <T> 			 Type de retour
	 * @return La liste des éléments
	 */
	public <T extends AbstractBeans> ListResponse<T> exchange(final Environment pEnvironment,
											 final HttpMethod pHttpMethod,
											 final String pMethodUrl,
											 final Map<String, Object> pParams) throws DaoException {
		return exchange(pEnvironment, pHttpMethod, pMethodUrl, pParams, new HashMap<String, Object>());
	}

	/**
	 * @param pEnvironment   Environnement de l'utilisateur
	 * @param pHttpMethod    Verbe HTTP
	 * @param pMethodUrl     L'URL vers la ressource
	 * @param pParams        Paramètres de l'url
	 * @param pQueryParams   Paramètres supplémentaires de l'url
	 * @param <T> 			 Type de retour
	 * @return La liste des éléments
	 */
	public <T extends AbstractBeans> ListResponse<T> exchange(final Environment pEnvironment,
											 final HttpMethod pHttpMethod,
											 final String pMethodUrl,
											 final Map<String, Object> pParams,
											 final Map<String, Object> pQueryParams) throws DaoException {
		// On récupère la synchronisation entre le serveur et celle de la base de donnée
		final Synchronize synchronize = SynchronizeDaoImpl.find(mContext, pEnvironment, url(getUrl(pEnvironment, pMethodUrl), pParams, pQueryParams));
		// url() has already copied pQueryParams into pParams, so the caller's map is changed. The
		// sync key is the full expanded URL, e.g. "catalog/{stringPK}" with stringPK "A1" gives
		// the base URL followed by "catalog/A1".
		final HttpEntity<?> entity = getEntity(pEnvironment, synchronize.getDate());
		final String url = getUrl(pEnvironment, pMethodUrl);
		// Map entries that the URL template does not name are ignored during expansion. A query
		// parameter only reaches the server if the template has a placeholder for it.
		for(String key : pQueryParams.keySet()){
			pParams.put(key, pQueryParams.get(key));
		}
		// On commence la synchronisation
		ListResponse<T> body = (ListResponse<T>) getTemplate(pEnvironment).exchange(url, pHttpMethod, entity, getClazz(), pParams).getBody();

		// Uniquement si le serveur a renvoyé une date de mise à jour
		if (body != null && body.getLastUpdateDate() != null) {
			// On ajoute la dernière synchronisation avec succés du service
			SynchronizeDaoImpl.synchronize(mContext, pEnvironment, synchronize, body.getLastUpdateDate());
		}
		// The stored sync date only moves forward when the server sends a last update date. A null
		// body is returned as is.
		return body;
	}

	/**
	 * @param pEnvironment Environnement de l'utilisateur
	 * @param pHttpMethod Verbe HTTP
	 * @param pMethodUrl  Urls vers la rssource
	 * @param <T> 		  Type de retour
	 * @return La liste des éléments
	 */
	public <T extends AbstractBeans> ListResponse<T> exchange(final Environment pEnvironment,
											 final HttpMethod pHttpMethod,
											 final String pMethodUrl) throws DaoException {
		return exchange(pEnvironment, pHttpMethod, pMethodUrl, new HashMap<String, Object>());
	}

    /**
     * @param <T>	      Type de bean de la liste
     * @param pEnvironment Environnement de l'utilisateur
     * @param pHttpMethod Verbe HTTP
     * @param pMethodUrl  Urls vers la rssource
     * @param pParams     Paramètres de l'url
     * @param pLimit      Nombre d'éléments demandés par appel
     * @param pHandler    Méthode invoquée après chaque appel au service REST
     * @throws DaoException Erreur pouvant être remontée depuis le service REST
     */
    public <T extends AbstractBeans> void exchange(final Environment pEnvironment,
											   final HttpMethod pHttpMethod,
											   final String pMethodUrl,
											   final Map<String, Object> pParams, final int pLimit,
											   final LimitHandler<T> pHandler) throws DaoException {
		exchange(pEnvironment,pHttpMethod,pMethodUrl,pParams,new HashMap<String, Object>(),pLimit,pHandler);
	}

	/**
	 * @param <T>	        Type de bean de la liste
	 * @param pEnvironment  Environnement de l'utilisateur
	 * @param pHttpMethod   Verbe HTTP
	 * @param pMethodUrl    Urls vers la rssource
	 * @param pParams       Paramètres de l'url
	 * @param pQueryParams  Paramètres supplémentaires de l'url
	 * @param pLimit        Nombre d'éléments demandés par appel
	 * @param pHandler      Méthode invoquée après chaque appel au service REST
	 * @throws DaoException Erreur pouvant être remontée depuis le service REST
	 */
	public <T extends AbstractBeans> void exchange(final Environment pEnvironment,
											   final HttpMethod pHttpMethod,
											   final String pMethodUrl,
											   final Map<String, Object> pParams,
											   final Map<String, Object> pQueryParams,
											   final int pLimit,
											   final LimitHandler<T> pHandler) throws DaoException {
		// La position de la liste lors de la premiére requéte
		pParams.put("position", 0);
		// La quantité de donnée renvoyée
		pParams.put("quantity", 0);
		// On récupère la date de dernière synchronisation
		final Synchronize synchronize = SynchronizeDaoImpl.find(mContext, pEnvironment, url(pMethodUrl, pParams, pQueryParams));

		// The page-loop lookup uses position 0, quantity 0 and the relative URL, so the key does
		// not depend on the page size. The clone freezes the date read before the loop: every page
		// is asked for with the same If-Modified-Since, and the stored sync is only updated once
		// every page has been read.
		Synchronize sync = null;
		try {
			sync = (Synchronize) synchronize.clone();
		} catch (final Exception e) {
			sync = null;
		}
		
		// Paging: the position starts at 0 and grows by pLimit until the server's total size is no
		// longer above it. With pLimit 50 and size 120, the positions are 0, 50 and 100, then
		// count reaches 150 and the loop stops. At least one request is always made. pLimit must
		// be positive for the loop to end when the size is above 0.
		int count = 0;
		ListResponse<T> list;
		Date lastUpdateDate = null;

		do {
			// On modifie la position de la liste
			pParams.put("position", count);
			// On modifie la quantité de donnée renvoyée
			pParams.put("quantity", pLimit);
			// On récupére l'entête de la requéte
			final HttpEntity<?> entity = getEntity(pEnvironment, sync.getDate());
			final String url = getUrl(pEnvironment, pMethodUrl);
			// pParams is the caller's map: position, quantity and the query keys stay in it after
			// the call.
			for(String key : pQueryParams.keySet()){
				pParams.put(key, pQueryParams.get(key));
			}
			// On commence la synchronisation
			list = (ListResponse<T>) getTemplate(pEnvironment).exchange(url, pHttpMethod, entity, getClazz(), pParams).getBody();
			if (list == null) {
				return;
			}
			
			// The handler sees every page before the sync date is stored. If publish throws, no
			// date is saved.
			if (pHandler != null) {
				// On applique la méthode passé en paramètres
				pHandler.publish(list);
			}

			// Si il y a une date de dernière synchronisation
			if (list.getLastUpdateDate() != null) {
				// On retient la dernière date de mise à jour
				lastUpdateDate = list.getLastUpdateDate();
			}
			// On prépare pour la prochaine position
			count += pLimit;
		} while (list.getSize() > count);
		if (lastUpdateDate != null) {
			// On ajoute la dernière synchronisation avec succés du service
			SynchronizeDaoImpl.synchronize(mContext, pEnvironment, synchronize, lastUpdateDate);
		}
	}

	/**
	 * Both maps are new here, so the caller sees no changes.
	 */
	public <T extends AbstractBeans> void exchange(final Environment pEnvironment,
											   final HttpMethod pHttpMethod,
											   final String pMethodUrl,
											   final int pLimit,
											   final LimitHandler<T> pHandler) throws DaoException {
		exchange(pEnvironment,pHttpMethod,pMethodUrl,new HashMap<String, Object>(),new HashMap<String, Object>(),pLimit,pHandler);
	}

	/**
	 * @param pEnvironment L'environnement de l'utilisateur
	 * @param pMethod Urls vers la ressource
	 * @return L'URL vers la ressource
	 * @throws DaoException Erreur pouvant être remontée depuis le service REST
	 */
	protected String getUrl(final Environment pEnvironment, final String pMethod) throws DaoException {
		// Plain concatenation with no separator added: a base ending in "/" plus "catalog/type/3"
		// gives the base followed by "catalog/type/3".
		return RestManager.getInstance(mContext, pEnvironment).getUrl() + pMethod;
	}

	/**
	 * This writes pQueryParams into the caller's pParams before expanding. A placeholder with no
	 * value throws IllegalArgumentException.
	 */
	protected String url(final String pMethodUrl, final Map<String, Object> pParams, final Map<String, Object> pQueryParams) {
		for (final String key : pQueryParams.keySet()) {
			pParams.put(key, pQueryParams.get(key));
		}
		// On génére l'URL de synchronisation
		return new UriTemplate(pMethodUrl).expand(pParams).toString();
	}

	/**
	 * Follows Location headers one hop at a time, with automatic redirects turned off, and returns
	 * the first URL that answers without Location. A relative Location cannot be parsed into a URL
	 * and comes back as a DaoException.
	 */
	public URL redirect(final String BaseUrl) throws DaoException {
		try {
			HttpURLConnection connection;

			URL url = new URL(BaseUrl);
			// On suit les en-têtes Location jusqu'à l'URL finale
			while (true) {
				connection = (HttpURLConnection) url.openConnection();
				connection.setInstanceFollowRedirects(false);

				final String loc = connection.getHeaderField("Location");
				connection.disconnect();

				if (loc == null) {
					return url;
				}
				url = new URL(loc);
			}
		} catch (final MalformedURLException e) {
			throw new DaoException(e);
		} catch (final IOException e) {
			throw new DaoException(e);
		}
	}

	/**
	 * @param pEnvironment L'environnement de l'utilisateur
	 * @return Le service REST
	 */
	protected RestTemplate getTemplate(final Environment pEnvironment) {
		// The template comes from the RestManager tied to this context and environment.
		return RestManager.getInstance(mContext, pEnvironment).getTemplate();
	}

	/**
	 * @param pResponseCode Réponse du service REST
	 * @return <code>vrai</code> si c'est une redirection, <code>faux</code> sinon.
	 */
	private boolean isRedirect(final int pResponseCode) {
		return pResponseCode >= 300 && pResponseCode <= 399;
	}

	/**
	 * @return Renvoie la class Bean de la liste.
	 */
	protected abstract ParameterizedTypeReference getClazz();

	/**
	 * Receives each page of a paged exchange, in request order.
	 */
	public interface LimitHandler<BEAN extends AbstractBeans> {

		void publish(final ListResponse<BEAN> list) throws DaoException;
	}

}
