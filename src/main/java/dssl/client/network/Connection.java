/*
 * Collects the relative paths used for requests to recording servers and to the cloud service, and
 * offers helpers around them. Factory methods build request objects, cancellation is passed on to
 * one request executor, a failure can be handed to a response handler as a Response, the
 * process-wide HTTPS defaults can be replaced, and the configured proxy can be read. The request
 * factories only construct objects and give nothing to the executor. The trust and proxy helpers
 * act on global state, the HttpsURLConnection defaults and the system properties, rather than on
 * anything the instance holds.
 */
package dssl.client.network;

import android.net.Proxy;
import android.os.Build;

import dssl.client.MainActivity;
import dssl.client.network.handlers.ResponseHandler;
import dssl.client.network.request.BackgroundRequest;
import dssl.client.network.request.HttpsRequest;
import dssl.client.network.request.RequestExecutor;
import dssl.client.network.request.RequestGroup;
import dssl.client.restful.Server;

import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import timber.log.Timber;

public class Connection {
	
	public static final String DEFAULT_USER_NAME = "SDK";
	
	/**
	 * Several paths end with a slash, so anything joined after them must not start with one.
	 */
	public static final String LOGIN_URL_PARAMETER = "/login";
    public static final String GET_VERSION = "/version";
	public static final String GPIO_URL = "/gpio";
    public static final String BALANCE_URL = "/balance";
    public static final String OBJECTS_TREE_URL = "/objects/";
    public static final String SERVER_ID_URL = "/settings/";
    public static final String SERVER_NAME_URL = "/settings/name";
    public static final String CHANNELS_URL = "/channels";
    public static final String CHANNEL_SETTINGS_URL = "/settings/channels/";
    public static final String HEALTH_URL = "/health";
	// параметры канала
    public static final String GET_SCREENSHOT = "/screenshot/";
	public static final String GET_THUMBNAIL = "/thumbnail";
	public static final String GET_VIDEO_URL = "/get_video";
	public static final String GET_VIDEO_PORT = "/settings/webserver/videoserver_port";
	public static final String GET_CHANNEL_FLIP = "/flip";
	public static final String GET_CHANNEL_ROTATE = "/rotate";
	public static final String GET_CHANNEL_ASPECT_RATIO = "/aspect_ratio";
	// PTZ - поворотные камеры
	public static final String PTZ_URL = "/ptz";

	//
	// CLOUD API
	//

    public static final String CLOUD_LOGIN_URL = "/weblogin";
    public static final String CLOUD_OAUTH_URL = "/oauth";
	public static final String CLOUD_DEVICE_ADD_URL = "/device-add";
	public static final String CLOUD_DEVICES_URL = "/devices-list";
	public static final String CLOUD_HOME_FIND_URL = "/home-find";
    public static final String CLOUD_MOBILE_PURCHASE_IDS = "/mobile-purchase-ids";
    public static final String CLOUD_CONFIRM_BALANCE_REPLENISH = "/confirm-google-play-purchase";
    public static final String CLOUD_AVAILABLE_TIMEZONES = "/get-timezones";
    public static final String CLOUD_GET_AVAILABLE_CURRENCIES = "/currencies";
    public static final String CLOUD_PICK_CURRENCY = "/set-currency";
    public static final String CLOUD_AVAILABLE_RESOURSES = "/available-resources";
    public static final String CLOUD_DEVICE_SEARCH_URL = "/device-search";
    public static final String CLOUD_DEVICE_EDIT = "/device-edit";
    public static final String CLOUD_DEVICE_ERASE = "/device-erase";
    public static final String CLOUD_THUMBNAIL_URL = "/thumbnail_get";
    public static final String CLOUD_CLIENT_EXCHANGE = "/client-exchange";
	public static final String CLOUD_SERVICE_ADD = "/service-add";
	public static final String CLOUD_SERVICE_EDIT = "/service-edit";
	public static final String CLOUD_SERVICE_REMOVE = "/service-remove";
	public static final String CLOUD_BLACKLIST_ADD = "/blacklist-add";
	public static final String CLOUD_DEVICE_PARAMETERS = "/device-parameters";
	public static final String CLOUD_DEVICE_INDICATOR_HISTORY = "/indicator-history";
	public static final String CLOUD_GET_PUBLISH_DESC = "/tv-get";
	public static final String CLOUD_PUBLISH_CHANNEL = "/tv-update";
    public static final String CLOUD_ACTIVATE_PROMO = "/activate-special-code";
    public static final String CLOUD_EDIT_RIGHT_CHANNEL = "/role-edit";
    public static final String CLOUD_SHARE_CHANNEL = "/share-create";
    public static final String CLOUD_SHARED_CAMERA_USERS = "/granted-shares-for-device";

    // доступные тарифу ресурсы сервера
    public static final String TARIFFS_URL = "/user-tariffs";
    // подписка на камеру с облака
    public static final String CLOUD_WANT_TRASSIR_URL = "/want-trassir";
    // подписка на ретранслятор
    public static final String CLOUD_WANT_RELAY_URL = "/want-relay";

	// архив
	public static final String ARCHIVE_COMMAND_URL = "/archive_command";
	public static final String ARCHIVE_EVENTS_URL = "/archive_events";
	public static final String ARCHIVE_STATUS_URL = "/archive_status";

	/**
	 * Внутренняя очередь запросов
	 */
	private RequestExecutor requestExecutor = RequestExecutor.defaultExecutor();


	/**
	 * Only constructs the request; it is not handed to the executor here.
	 */
	public HttpsRequest makeJsonHttpsRequest(Server server) {
		return new HttpsRequest(server);
	}

	/**
	 * Same as the one-argument form, but the handler set is passed to the HttpsRequest
	 * constructor.
	 */
	public HttpsRequest makeJsonHttpsRequest(Server server, Set<ResponseHandler> handlers) {
		return new HttpsRequest(server, handlers);
	}

	public RequestGroup makeRequestGroup(String actualScope) {
		return new RequestGroup(actualScope);
	}

	/**
	 * Sets server and the path without query parameters straight on the request's fields, so
	 * baseUrl should carry no query string.
	 */
	public BackgroundRequest makeBackgroundRequest(String baseUrl, Server usedServer) {
		BackgroundRequest request = new BackgroundRequest();
		request.server = usedServer;
		request.url_without_params = baseUrl;
		return request;
	}

	/**
	 * Leaves the server field as BackgroundRequest initialises it, for requests not tied to a
	 * server.
	 */
	public BackgroundRequest makeBackgroundRequest(String baseUrl) {
		BackgroundRequest request = new BackgroundRequest();
        request.url_without_params = baseUrl;
		return request;
	}

	/**
	 * The executor drops the requests filed under this scope string.
	 */
	public void cancelQueueRequests(String scope) {
		requestExecutor.removeQueueRequests(scope);
	}

	public void cancelServerRequests(Server server) {
		requestExecutor.removeServerRequests(server);
	}

	public void cancelAllRequests() {
		requestExecutor.removeAllRequests();
	}

	
	/**
	 * A null handler makes this a no-op; otherwise the exception is wrapped together with its
	 * server in a Response and passed to failed.
	 */
	public void sendErrorMessageToHandler(Server server, Exception e, ResponseHandler handler) {
		if(handler == null)
			return;
		Response error = new Response(server, e);
		
		handler.failed(error);
	}
	
	/**
	 * Replaces the default SSL socket factory and hostname verifier for every HttpsURLConnection
	 * opened afterwards anywhere in the process; clients that bring their own socket factory keep
	 * theirs.
	 */
	public void trustAllTrassirHosts() {
		// Trust manager that only checks the server certificate's validity period
		TrustManager[] trustAllCerts = new TrustManager[] {new X509TrustManager() {
			// An empty issuer list means no client-certificate authorities are advertised.
			public java.security.cert.X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
			// Empty body, so any client chain passes.
			public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				try {
					// Only the first certificate, the peer's own, is inspected, and not the rest
					// of the chain or its signatures; a null or empty chain throws here and ends
					// as the exception below.
					X509Certificate cert = chain[0];
					// 1) Проверка на срок действия сертификата
					cert.checkValidity();
				}
				catch (Exception e) {
					// Expired, not-yet-valid and malformed chains all surface as this one
					// exception, without the original cause attached.
					throw new CertificateException("Certificate not valid or trusted.");
				}
			}
		}};

		// Install the trust manager and a hostname verifier accepting any host
		try {
			SSLContext sc = SSLContext.getInstance("TLS");
			// Null key managers mean no client certificate is offered; the anonymous trust manager
			// above takes the place of the platform trust store.
			sc.init(null, trustAllCerts, new SecureRandom());

			// Affects connections created after this call, not ones already open.
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
			HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {

				@Override
				public boolean verify(String hostname, SSLSession session) {
					return true;
				}
			});

		} catch (Exception e) {
			// If a step throws, the error is only logged, and whatever had not been set yet keeps
			// its earlier default.
			Timber.e(e);
		}
	}
	
	/**
	 * Returns host:port from the JVM proxy properties, e.g. http.proxyHost gw with http.proxyPort
	 * 3128 gives gw:3128; an empty string means no proxy was found.
	 */
	public String getProxy() {
        String proxyAddress = "";
        try {
        String proxyHost = System.getProperty("http.proxyHost");
        String port = System.getProperty("http.proxyPort");
        proxyAddress = proxyHost;
        if (proxyAddress != null && !proxyAddress.equals("")) {
            proxyAddress += ":" + port;
        }
        // Only below API level 14 is the older android.net.Proxy lookup tried, through the static
        // MainActivity.context.
        if ((proxyAddress == null || proxyAddress.equals(""))
                && Build.VERSION.SDK_INT < 14) {
            proxyAddress = Proxy.getHost(MainActivity.context);
            // Returns early so no port is appended to an empty host.
            if (proxyAddress == null || proxyAddress.equals(""))
                return "";
            port = Integer.toString(Proxy.getPort(MainActivity.context));

            proxyAddress += ":" + port;
        }
        } catch(Exception ex) {

        }
        // A missing proxyHost on API 14 or higher leaves proxyAddress null, which becomes an empty
        // string here; any exception above was swallowed, leaving the value built so far.
        if(proxyAddress == null)
            return "";
        return proxyAddress;
    }

}
