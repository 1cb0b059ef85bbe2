package com.brareno.core.internal.request;

import com.brareno.base.exception.PPException;
import com.brareno.core.PPConfig;
import com.brareno.core.PPConfig.ApiServer;
import com.brareno.core.exception.RequestFailException;
import com.brareno.core.exception.TimeoutException;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.util.PPLog;
import com.brareno.core.internal.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

/**
 * HTTP calls to the configured platform server: JSON in the body of POST and PUT, query
 * parameters otherwise; the answer is the body of a 200 answer.
 */
public final class RequestProcessor {
	private RequestProcessor() {
	}

	/**
	 * Where a platform server is. DEV's host, port and URL prefix come from the
	 * {@code develop_env_server_*} settings; the host may carry its scheme ("http://127.0.0.1").
	 */
	public static final class ApiHost {
		public final String host;
		public final int port;
		public final String urlPrefix;

		private ApiHost(String host, int port, String urlPrefix) {
			this.host = host;
			this.port = port;
			this.urlPrefix = urlPrefix == null ? "" : urlPrefix;
		}

		public static ApiHost getHostByApiServer(ApiServer server) {
			switch (server) {
			case DEV:
				PPConfig.OptionalConfig c = PPCore.getInstance().getConfig().optionalConfig;
				return new ApiHost(c.developEnvServerHost == null ? "dev.brareno.com" : c.developEnvServerHost,
						c.developEnvServerPort > 0 ? c.developEnvServerPort : 80, c.developEnvUrlPrefix);
			case QA:
				return new ApiHost("qa.brareno.com", 80, "");
			case TQ:
				return new ApiHost("tq.brareno.com", 80, "");
			case NEON_QA:
				return new ApiHost("qa-api.neonapi.com", 443, "");
			case NEON_REAL:
				return new ApiHost("api.neonapi.com", 443, "");
			default:
				return new ApiHost("api.brareno.com", 443, "");
			}
		}

		String url(String path) {
			String scheme = host.contains("://") ? "" : port == 443 ? "https://" : "http://";
			return scheme + host + ":" + port + urlPrefix + path;
		}
	}

	/**
	 * Calls the configured server and answers the body.
	 *
	 * @throws TimeoutException when it does not answer within {@link PPCore#getRequestTimeout()}
	 * @throws RequestFailException when it answers another status than 200, or cannot be reached
	 */
	public static String execute(String method, String path, Map<String, Object> params, String accessToken) throws PPException {
		PPConfig config = PPCore.getInstance().getConfig();
		boolean hasBody = "POST".equals(method) || "PUT".equals(method);
		StringBuilder url = new StringBuilder(ApiHost.getHostByApiServer(config.targetServer).url(path));
		JSONObject body = new JSONObject();
		HttpURLConnection conn = null;
		try {
			char sep = '?';
			for (Map.Entry<String, Object> e : params == null ? Util.newMap().entrySet() : params.entrySet()) {
				if (e.getValue() == null) {
					continue;
				} else if (hasBody) {
					body.put(e.getKey(), JSONObject.wrap(e.getValue()));
				} else {
					url.append(sep).append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
							.append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
					sep = '&';
				}
			}
			PPLog.d("pplus_api", method + " " + url);
			conn = (HttpURLConnection) new URL(url.toString()).openConnection();
			conn.setConnectTimeout(PPCore.getRequestTimeout());
			conn.setReadTimeout(PPCore.getRequestTimeout());
			conn.setRequestMethod(method);
			conn.setRequestProperty("X-App-Id", Long.toString(config.appId));
			conn.setRequestProperty("X-App-Key", config.appKey);
			if (accessToken != null) {
				conn.setRequestProperty("Authorization", "Bearer " + accessToken);
			}
			if (hasBody) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				OutputStream out = conn.getOutputStream();
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
				out.close();
			}
			int status = conn.getResponseCode();
			String answer = read(status == HttpURLConnection.HTTP_OK ? conn.getInputStream() : conn.getErrorStream());
			if (status != HttpURLConnection.HTTP_OK) {
				JSONObject error = answer.startsWith("{") ? new JSONObject(answer) : new JSONObject();
				throw new RequestFailException(error.optString("error_code", Integer.toString(status)),
						error.optString("error_message", "HTTP " + status));
			}
			return answer;
		} catch (SocketTimeoutException e) {
			throw new TimeoutException(e);
		} catch (PPException e) {
			throw e;
		} catch (Exception e) {
			throw new RequestFailException("-1", e.toString());
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static String read(InputStream in) throws IOException {
		if (in == null) {
			return "";
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}
}
