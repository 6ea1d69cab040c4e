/*
 * Logs each OkHttp request and the response it gets back, with headers and elapsed time, through a
 * shared LogHelper. Successful bodies are left unread. An error body is read into the log line,
 * and the response is then rebuilt around that text.
 */
package com.solralor.dailyfeed.api.helper;

import com.solralor.dailyfeed.api.common.LogHelper;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

public class LoggingInterceptor implements Interceptor
{
	/**
	 * Static, so every interceptor logs through the helper given to the most recently constructed
	 * one.
	 */
	protected static LogHelper logHelper;	

	public LoggingInterceptor(LogHelper logHelper)
	{
		LoggingInterceptor.logHelper = logHelper;
	}
	
	@Override
	public Response intercept(Chain chain) throws IOException
	{
		Request request = chain.request();

		long t1 = System.nanoTime();
		logHelper.debug("OkHttp", String.format("Sending %s request %s on %s%n%s",
		request.method(), request.url(), chain.connection(), request.headers()));

		Response response = chain.proceed(request);

		long t2 = System.nanoTime();
		String body = response.isSuccessful() || response.body() == null ? "" : response.body().string();
		// The nanosecond gap becomes milliseconds, so 2,500,000 ns logs as 2.5ms.
		logHelper.debug("OkHttp", String.format("Received response for %s in %.1fms%n%d %s%s",
		response.request().url(), (t2 - t1) / 1e6d, response.code(), response.headers(), body));

		// The error body was read for the log, so the caller gets a copy of it to read.
		if (!response.isSuccessful() && response.body() != null)
			response = response.newBuilder().body(ResponseBody.create(response.body().contentType(), body)).build();
		return response;
	}
}
