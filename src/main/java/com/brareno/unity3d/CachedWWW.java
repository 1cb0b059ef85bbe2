/*
 * Fetches the body of a URL on an AsyncTask and then notifies a Unity object through
 * UnityPlayer.UnitySendMessage. Android's HttpResponseCache is reached only through reflection:
 * the static open methods install it, and close, flush, delete and the per-request cache lookup
 * all find it through getInstalledCache. Until open has installed a cache, that lookup yields null
 * and every request goes to the network. Each Task publishes its outcome through mResult, which
 * stays null until the task posts or is cancelled.
 */
package com.brareno.unity3d;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * WWW를 대체하기 위한 클래스.
 * 
 * 
 */
public class CachedWWW
{
	abstract public static class OnComplete
	{
		abstract public void onComplete(Result result);
	}

	public static class HttpException extends IOException
	{
		private static final long serialVersionUID = 1L;
		public int code;
		public String message;

		HttpException(IOException e, int code, String message)
		{
			super(e);
			this.code = code;
			this.message = message;
		}
	}

	/**
	 * Outcome of one request. The Exception form reports 502 with the error's message, the
	 * HttpException form keeps the server's code, and the String form leaves code 0 and data null.
	 */
	private static class Result
	{
		public Exception error;
		public int code;
		public String message;
		public byte[] data;
		public boolean cached;

		public Result(Exception error)
		{
			this.error = error;
			this.code = HttpURLConnection.HTTP_BAD_GATEWAY;
			this.message = "Bad gateway - " + error.getMessage();
		}

		public Result(HttpException e)
		{
			this.error = e;
			this.code = e.code;
			this.message = e.message;
		}

		public Result(byte[] data, boolean cached)
		{
			this.data = data;
			this.cached = cached;
			this.code = HttpURLConnection.HTTP_OK;
			this.message = "OK";
		}

		public Result(String message)
		{
			this.message = message;
		}

	}

	abstract public static class Task extends AsyncTask<Void, Void, Result>
	{
		/**
		 * Written on the UI thread in onPostExecute or onCancelled and read by the getters, so it
		 * is volatile for readers on other threads.
		 */
		protected volatile Result mResult;

		public boolean isBusy()
		{
			// A task counts as busy from creation until a Result is stored, including before
			// execute has run.
			return mResult == null;
		}

		public byte[] getData()
		{
			return mResult != null ? mResult.data : null;
		}

		public boolean hasData()
		{
			return getData() != null;
		}

		public boolean isCached()
		{
			return mResult != null ? mResult.cached : false;
		}

		public int getStatusCode()
		{
			return mResult != null ? mResult.code : 0;
		}

		public String getMessage()
		{
			return mResult != null ? mResult.message : "";
		}
	}

	public static final String CACHE_CONTROL = "Cache-Control";
	public static final String TAG = "CachedWWW";

	public static final String CACHE_RESPONSE_NAME = "java.net.CacheResponse";
	public static final String HTTP_CACHE_NAME = "android.net.http.HttpResponseCache";

	public CachedWWW()
	{
	}

	/**
	 * HttpResponseCache를 생성한다.
	 * 
	 * reflection을 이용하여 구현한다.
	 * 
	 * @param context
	 * @param maxSize
	 * @return success or not.
	 */
	public synchronized static boolean open(Context context, long maxSize)
	{
		boolean result = true;
		try
		{
			// Before Froyo, keep-alive is turned off system-wide through a property before the
			// cache is installed.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
			{
				System.setProperty("http.keepAlive", "false");
			}

			// The application context is used, so the cache lives in a "CachedWWW" folder under
			// the app's cache directory.
			File cacheDir = new File(context.getApplicationContext().getCacheDir(), "CachedWWW");
			// The static install(File, long) is looked up by name; if the class or method is
			// absent, the exception is logged and open returns false.
			Class<?> clazz = Class.forName(HTTP_CACHE_NAME);
			Method method = clazz.getMethod("install", File.class, long.class);
			method.invoke(null, cacheDir, maxSize);
		} catch(Exception e)
		{
			ERRORLOG(e);
			result = false;
		}
		return result;
	}

	/**
	 * 10MB로 HttpResponseCache를 생성한다.
	 * 
	 * @param context
	 * @return success or not.
	 */
	public synchronized static boolean open(Context context)
	{
		// 10 * 1024 * 1024 is 10,485,760 bytes.
		return open(context, 10 * 1024 * 1024);
	}

	/**
	 * HTTP 응답 캐시를 닫는다.
	 */

	public synchronized static void close()
	{
		try
		{
			// Does nothing when no cache is installed. Reflection failures are only logged, which
			// also holds for flush and delete.
			Object instance = getInstalledCache();
			if(instance != null)
			{
				Class<?> clazz = Class.forName(HTTP_CACHE_NAME);
				Method method = clazz.getMethod("close");
				method.invoke(instance);
			}
		} catch(Exception e)
		{
			ERRORLOG(e);
		}
	}

	/**
	 * HTTP 응답 캐시를 파일 시스템에 기록한다.
	 */
	public synchronized static void flush()
	{
		try
		{
			Object instance = getInstalledCache();
			if(instance != null)
			{
				Class<?> clazz = Class.forName(HTTP_CACHE_NAME);
				Method method = clazz.getMethod("flush");
				method.invoke(instance);
			}
		} catch(Exception e)
		{
			ERRORLOG(e);
		}
	}

	/**
	 * HTTP 응답 캐시를 삭제한다.
	 */
	public synchronized static void delete()
	{
		try
		{
			Object instance = getInstalledCache();
			if(instance != null)
			{
				Class<?> clazz = Class.forName(HTTP_CACHE_NAME);
				Method method = clazz.getMethod("delete");
				method.invoke(instance);
			}
		} catch(Exception e)
		{
			ERRORLOG(e);
		}
	}

	private static Object getInstalledCache()
	{
		Object result = null;
		try
		{
			Class<?> clazz = Class.forName(HTTP_CACHE_NAME);
			Method method = clazz.getMethod("getInstalled");
			// getInstalled is static, so it is invoked with a null receiver. A reflection failure
			// leaves result null as well.
			result = method.invoke(null);
		} catch(Exception e)
		{
			ERRORLOG(e);
		}
		return result;
	}

	static private void ERRORLOG(Throwable e)
	{
		ThrowableExtension.printStackTrace(e);
	}

	/**
	 * url로 부터 데이터를 받아온다. 데이터는 네트워크가 아닌 로컬에 저장된 캐시에서 읽어올 수 있다.
	 * 
	 * @param activity
	 *        유니티 엑티비티
	 * @param objectName
	 *        콜백을 받을 UnityScript Object Name
	 * @param methodName
	 *        콜백 함수명
	 * @param data
	 *        콜백에 전달할 데이터
	 * @param url
	 *        데이터를 받아올 URL
	 * @return
	 */
	public Task queryData(Activity activity, final String objectName, final String methodName, final String data, String url)
	{
		return queryData(activity, objectName, methodName, data, url, null, false);
	}

	/**
	 * @see #queryData(Activity, String, String, String, String)
	 * @param activity
	 * @param objectName
	 * @param methodName
	 * @param url
	 * @param ignoreCache
	 * @return
	 */
	public Task queryData(Activity activity, final String objectName, final String methodName, final String data, String url, boolean ignoreCache)
	{
		return queryData(activity, objectName, methodName, data, url, null, ignoreCache);
	}

	/**
	 * @see #queryData(Activity, String, String, String, String)
	 * @param activity
	 * @param objectName
	 * @param methodName
	 * @param url
	 * @param data
	 * @param httpRequestHeaders
	 * @param ignoreCache
	 * @return
	 */
	public Task queryData(Activity activity, final String objectName, final String methodName, final String data, String url, Map<String, String> httpRequestHeaders, boolean ignoreCache)
	{
		// The Unity message carries the caller's data string, not the response. The bytes and
		// status are read from the returned Task.
		final Task task = createTask(url, httpRequestHeaders, ignoreCache, new OnComplete()
		{
			@Override
			public void onComplete(Result result)
			{
				UnityPlayer.UnitySendMessage(objectName, methodName, data);
			}
		});

		// AsyncTask.execute must be called on the UI thread, so the task may not have started when
		// it is returned here.
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				task.execute();
			}
		});

		return task;
	}

	/**
	 * {@link AsyncTask}를 만들어 반환한다.
	 * 
	 * @param urlString
	 * @param httpRequestHeaders
	 * @param ignoreCache
	 * @param callback
	 *        반환시 실행 할 콜백
	 * @return
	 */
	private Task createTask(final String urlString, final Map<String, String> httpRequestHeaders, final boolean ignoreCache, final OnComplete callback)
	{
		Task task = new Task()
		{
			@Override
			protected void onPreExecute()
			{
			}

			@Override
			protected Result doInBackground(Void... params)
			{
				Result result = null;
				try
				{
					URL url = new URL(urlString);
					HttpURLConnection conn = null;
					byte[] data = null;
					boolean cached = false;

					conn = (HttpURLConnection) url.openConnection();
					// Lets an installed HttpResponseCache serve and store this request.
					conn.setUseCaches(true);

					if(httpRequestHeaders != null)
					{
						// addRequestProperty appends, so a key given here is added to any value
						// already set for it.
						for(Map.Entry<String, String> e : httpRequestHeaders.entrySet())
						{
							String key = e.getKey();
							String value = e.getValue();
							conn.addRequestProperty(key, value);
						}
					}

					// Allows cached copies up to 2592000 seconds (30 days) past expiry. It
					// replaces any Cache-Control value from httpRequestHeaders.
					conn.setRequestProperty(CACHE_CONTROL, "max-stale=2592000");

					if(!ignoreCache)
					{
						try
						{
							// The lookup is keyed on the URI, GET and the current request headers,
							// including the max-stale value set above.
							data = getCachedData(url.toURI(), "GET", conn.getRequestProperties());
						} catch(URISyntaxException e)
						{
							ERRORLOG(e);
						}
					}

					if(data != null)
					{
						cached = true;
					}
					else
					{
						// With ignoreCache, the max-stale value is swapped for no-cache, so the
						// read goes to the server rather than a stored copy.
						if(ignoreCache)
						{
							conn.setRequestProperty(CACHE_CONTROL, "no-cache");
						}
						data = readResponseBody(conn);
					}

					// Data can be null here if the stream was null. The Result still reports 200
					// while hasData is false.
					result = new Result(data, cached);
				} catch(HttpException e)
				{
					ERRORLOG(e);
					result = new Result(e);
				} catch(Exception e)
				{
					ERRORLOG(e);
					result = new Result(e);
				}
				return result;
			}

			@Override
			protected void onPostExecute(Result result)
			{
				// mResult is assigned before the callback runs, so the Task's getters already
				// report this result inside onComplete.
				callback.onComplete(mResult = result);
			}

			@Override
			protected void onCancelled(Result result)
			{
				// A cancelled task ends with code 0, null data and the message "Cancelled".
				callback.onComplete(mResult = new Result("Cancelled"));
			}

		};
		return task;
	}

	/**
	 * Returns null when no cache is installed, when there is no entry, or when reflection fails. A
	 * hit returns the whole cached body read from CacheResponse.getBody.
	 */
	private byte[] getCachedData(URI uri, String requestMethod, Map<String, List<String>> requestHeaders) throws IOException
	{
		Object instance = getInstalledCache();
		if(instance != null)
		{
			try
			{
				Class<?> clazz = Class.forName(HTTP_CACHE_NAME);
				Method method = clazz.getMethod("get", URI.class, String.class, Map.class);
				Object cacheResponse = method.invoke(instance, uri, requestMethod, requestHeaders);
				if(cacheResponse != null)
				{
					clazz = Class.forName(CACHE_RESPONSE_NAME);
					method = clazz.getMethod("getBody");
					InputStream ins = (InputStream) method.invoke(cacheResponse);
					return streamToByteArray(ins);
				}
			} catch(Exception e)
			{
				ERRORLOG(e);
			}
		}

		return null;
	}

	private static byte[] readResponseBody(HttpURLConnection conn) throws IOException
	{
		try
		{
			// On success the body is read fully and the connection's stream is closed.
			return streamToByteArray(conn.getInputStream());
		} catch(IOException e)
		{
			// A code of -1 means no HTTP status was available, so the original IOException is
			// rethrown unwrapped. Otherwise the status and message travel in an HttpException,
			// which the task turns into a Result with that code.
			int code = conn.getResponseCode();
			String message = conn.getResponseMessage();
			if(code != -1)
				throw new HttpException(e, code, message);
			else
				throw e;
		}
	}

	/**
	 * Returns null for a null stream, which lets the callers pass a missing body straight through.
	 */
	private static byte[] streamToByteArray(InputStream ins) throws IOException
	{
		if(ins == null)
		{
			return null;
		}
		else
		{
			try
			{
				// Reads in 4096-byte chunks. A 10,000-byte body arrives as 4096, 4096 and 1808
				// bytes, and -1 then ends the loop.
				byte[] buff = new byte[1 << 12];
				int n;
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				while((n = ins.read(buff)) != -1)
				{
					out.write(buff, 0, n);
				}
				return out.toByteArray();
			}
			finally
			{
				// The stream is always closed, even when reading throws. An error while closing is
				// ignored so it cannot hide the read result or the original exception.
				try
				{
					ins.close();
				} catch(IOException ignored)
				{
				}
			}
		}
	}
}
