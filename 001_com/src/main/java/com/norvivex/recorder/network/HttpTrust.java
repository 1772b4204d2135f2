package com.norvivex.recorder.network;

import com.norvivex.recorder.security.tls.NorvivexTls;
import com.norvivex.recorder.security.tls.TlsTrustException;

import java.io.IOException;

import javax.net.ssl.SSLException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Executes an HTTP request. If it fails with an SSL error caused by a rejected certificate, the
 * user is asked to confirm it through {@link NorvivexTls#confirmAndPin}; once confirmed, the request
 * is retried once.
 */
public final class HttpTrust
{

	private HttpTrust()
	{}

	public static HttpResponse execute(HttpClient client, HttpUriRequest request) throws IOException
	{
		try
		{
			return client.execute(request);
		}
		catch (SSLException sslException)
		{
			// Only SSL failures are inspected. Other IOExceptions pass straight to the caller.
			TlsTrustException trustException = TlsTrustException.unwrap(sslException);
			if (trustException != null && NorvivexTls.confirmAndPin(trustException))
			{
				// The same request is sent once more. A second failure is not caught here.
				return client.execute(request);
			}
			// Reached when no trust exception was found or confirmation was refused.
			throw sslException;
		}
	}

}
