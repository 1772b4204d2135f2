package com.norvivex.recorder.network.execution;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.gui.controllers.userdata.tabs.EncryptionProviderImpl;
import com.norvivex.recorder.network.ConnectionManagerImpl;
import com.norvivex.recorder.network.HttpTrust;
import com.norvivex.recorder.network.data.ResultConsumer;
import com.norvivex.recorder.network.operations.ApiOperation;
import com.norvivex.recorder.network.operations.GetGateAuthTokenOperation;
import com.norvivex.recorder.utils.LogMask;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.json.JSONObject;

import norvivex.dc.common.ExceptionUtils;

/**
 * Исполнитель API-операций по HTTP. Ошибочный ответ приводит к повтору операции;
 * при ответе 401 на операцию с Gate-токеном токен обновляется и операция повторяется.
 */
class HttpOperationExecutor {

	/**
	 * Shared prefix of every failure message this class logs or throws.
	 */
	private static final String EXECUTING_ERROR_START = "An error appeared while executing API operation. ";
	private static final int CODE_OK = 200;
	private static final int CODE_SESSION_CREATED = 201;
	private static final int CODE_NO_AUTH = 401;
	private static final String NO_AUTH_MESSAGE = "Error response status code 401: no auth.";

	/** Пауза между попытками, мс. */
	private static final int RETRY_PAUSE_MS = 700;

	/** Сколько ждёт операция, пока шлюз ответит на просьбу о новом токене, мс. */
	private static final long TOKEN_REFRESH_WAIT_MS = 15_000;

	private static final Logger LOGGER = Logger.getLogger(HttpOperationExecutor.class.getName());

	/**
	 * Length estimate shared by all executors. Used when a response gives no positive
	 * Content-Length. The start is 10,000,000 bytes, then the last length used.
	 */
	static volatile long lastContentLength = 10000000;

	private final String authorizationKey;
	private final HttpClient httpClient;
	private final GateSession gateSession;
	private final long retryPauseMs;
	/**
	 * Copy-on-write, so abort can iterate while other threads add or remove running operations.
	 */
	private final List<ApiOperation> operations = new CopyOnWriteArrayList<>();

	/** Сколько символов ответа шлюза попадает в журнал. */
	static final int MAX_ANSWER_LENGTH = 400;

	HttpOperationExecutor(String authorizationKey, HttpClient httpClient) {
		this(authorizationKey, httpClient, new GlobalGateSession(), RETRY_PAUSE_MS);
	}

	/**
	 * Конструктор с явно заданными сессией шлюза и паузой между попытками.
	 */
	HttpOperationExecutor(String authorizationKey, HttpClient httpClient, GateSession gateSession, long retryPauseMs) {
		this.authorizationKey = authorizationKey;
		this.httpClient = httpClient;
		this.gateSession = gateSession;
		this.retryPauseMs = retryPauseMs;
	}

	/**
	 * Исполняет запрос со стримингом ответа сразу в {@code resultStream}. Требования по ошибкам такие же,
	 * как в {@link #executeApiOperation(Consumer, ApiOperation)}.
	 *
	 * @param progressConsumer (опционально) потребитель прогресса исполнения запроса.
	 */
	public void executeApiOperation(Consumer<Exception> resultConsumer, OutputStream resultStream, ApiOperation operation,
									Consumer<Double> progressConsumer) {
		LOGGER.config("Executing API operation:\n" + operation.getMethod() + ": " + address(operation));

		// A null operation is thrown at once and never reaches the result consumer.
		if (operation == null)
			throw new NullPointerException();

		CloseableHttpResponse httpResponse = null;
		Exception finalException = null;
		try {
			addOperation(operation);
			httpResponse = executeAsHttpOperation(operation);
			writeResultFromResponse(httpResponse, resultStream, progressConsumer);
		} catch (IOException e) {
			LOGGER.severe(String.format("%s %s\n%s", EXECUTING_ERROR_START, e.getMessage(), address(operation)));
			finalException = e;
		} catch (IllegalStateException e) {
			LOGGER.severe(String.format("%s %s\n%s", EXECUTING_ERROR_START, e.getMessage(), address(operation)));
			finalException = e;
		} catch (RuntimeException e) {
			logUnexpected(operation, e);
			finalException = e;
		} finally {
			// The operation is removed and the caller's stream closed before the consumer is
			// called, even on failure.
			removeOperation(operation);
			releaseQuietly(httpResponse, resultStream);
		}

		if (finalException != null) {
			resultConsumer.accept(finalException);
			return;
		}

		LOGGER.config("API operation was successfully executed.");
		resultConsumer.accept(null);
	}

	/**
	 * Исполняет запрос без возврата данных. Ошибка исполнения передаётся в {@code resultConsumer},
	 * при успехе туда передаётся {@code null}.
	 */
	void executeApiOperation(Consumer<Exception> resultConsumer, ApiOperation operation) {
		LOGGER.config("Executing API operation.");

		// A null operation is thrown at once and never reaches the result consumer.
		if (operation == null)
			throw new NullPointerException();

		CloseableHttpResponse httpResponse = null;

		try {

			addOperation(operation);
			httpResponse = executeAsHttpOperation(operation);

		} catch (IOException e) {

			LOGGER.severe(String.format("%s %s", EXECUTING_ERROR_START, e.getMessage()));
			resultConsumer.accept(e);
			return;

		} catch (IllegalStateException e) {

			resultConsumer.accept(e);
			return;

		} catch (RuntimeException e) {

			logUnexpected(operation, e);
			resultConsumer.accept(e);
			return;

		} finally {

			removeOperation(operation);

			// The response is closed before the consumer hears of success.
			if (httpResponse != null) {
				try {
					httpResponse.close();
				} catch (IOException ee) {
					LOGGER.severe(ee.getMessage());
				}
			}

		}

		LOGGER.config("API operation was successfully executed.");
		resultConsumer.accept(null);
	}

	/**
	 * Исполняет запрос, возвращая байты ответа. Ошибки исполнения отдаются в {@code resultConsumer} вместе с
	 * {@code null}-результатом. Требования по ошибкам такие же, как и у
	 * {@link #executeApiOperation(Consumer, ApiOperation)}.
	 */
	void executeApiOperationBytes(ResultConsumer<byte[]> resultConsumer, ApiOperation operation) {
		LOGGER.config("Executing API operation.");

		if (operation == null)
			throw new NullPointerException();

		CloseableHttpResponse httpResponse = null;
		byte[] result = null;

		try {

			addOperation(operation);
			httpResponse = executeAsHttpOperation(operation);

			// The body is read in full here because the response is closed in finally.
			result = getResponseContentBytes(httpResponse);
			LOGGER.config("API operation was successfully executed.");

		} catch (IOException e) {
			LOGGER.severe(String.format("%s %s", EXECUTING_ERROR_START, e.getMessage()));
			LOGGER.severe(describe(operation));
			resultConsumer.accept(null, e);
			return;

		} catch (IllegalStateException e) {
			LOGGER.severe(describe(operation));
			resultConsumer.accept(null, e);
			return;

		} catch (IllegalArgumentException e) {
			LOGGER.severe(describe(operation));
			resultConsumer.accept(null, e);
			return;

		} catch (RuntimeException e) {

			logUnexpected(operation, e);
			resultConsumer.accept(null, e);
			return;

		} finally {

			removeOperation(operation);

			if (httpResponse != null) {
				try {
					httpResponse.close();
				} catch (IOException e) {
					LOGGER.severe(e.getMessage());
				}
			}
		}

		resultConsumer.accept(result, null);
	}

	/**
	 * Исполняет запрос и возвращает строковый результат. Ошибки исполнения отдаются в {@code resultConsumer}
	 * с {@code null}-результатом. Требования по ошибкам такие же, как и у
	 * {@link #executeApiOperation(Consumer, ApiOperation)}.
	 */
	void executeApiOperation(ResultConsumer<String> resultConsumer, ApiOperation operation) {
		LOGGER.config("Executing API operation.");

		if (operation == null)
			throw new NullPointerException();

		CloseableHttpResponse httpResponse = null;
		String result = null;

		try {

			addOperation(operation);
			httpResponse = executeAsHttpOperation(operation);

			// The body is read in full here because the response is closed in finally.
			result = getResponseContent(httpResponse);
			LOGGER.config("API operation was successfully executed. (" + httpResponse.getStatusLine().getReasonPhrase() + ")");

		} catch (IOException e) {
			LOGGER.severe(String.format("%s %s", EXECUTING_ERROR_START, e.getMessage()));
			LOGGER.severe(describe(operation));
			resultConsumer.accept(null, e);
			return;

		} catch (IllegalStateException | IllegalArgumentException e) {
			LOGGER.severe(describe(operation));
			resultConsumer.accept(null, e);
			return;

		} catch (RuntimeException e) {

			logUnexpected(operation, e);
			resultConsumer.accept(null, e);
			return;

		} finally {

			removeOperation(operation);

			if (httpResponse != null) {
				try {
					httpResponse.close();
				} catch (IOException ee) {
					LOGGER.severe(ee.getMessage());
				}
			}

		}

		resultConsumer.accept(result, null);
	}

	void abort(Object owner) {
		ApiOperation operation = null;
		// If several running operations share the owner, the last one in the list is aborted.
		for (ApiOperation o : operations) {
			if (owner != null && owner.equals(o.getOwner()))
				operation = o;
		}

		if (operation != null && !operation.isAborted()) {
			try {
				operation.abort();
				removeOperation(operation);

			} catch (Exception ignored) { }
		}
	}

	private void addOperation(ApiOperation operation) {
		operations.add(operation);
	}

	private void removeOperation(ApiOperation operation) {
		operations.remove(operation);
	}

	/**
	 * Адрес запроса, очищенный через {@link LogMask}. Если адрес не удаётся построить, возвращается заглушка.
	 */
	private static String address(ApiOperation operation) {
		try {
			return LogMask.text(operation.getURI().toString());
		} catch (RuntimeException e) {
			return "(the request address cannot be built)";
		}
	}

	/**
	 * Описание операции для журнала: метод, адрес и версия протокола.
	 */
	private static String describe(ApiOperation operation) {
		return operation.getMethod() + " " + address(operation) + " " + operation.getProtocolVersion();
	}

	/**
	 * Пишет в журнал непредвиденную ошибку операции: тип, очищенный текст, операцию и стек.
	 */
	private static void logUnexpected(ApiOperation operation, RuntimeException e) {
		LOGGER.severe(String.format("%s %s: %s",
				EXECUTING_ERROR_START, e.getClass().getName(), LogMask.text(e.getMessage())));
		LOGGER.severe(describe(operation));
		LOGGER.severe(stackOf(e));
	}

	/**
	 * Очищенный стек ошибки; если его не удаётся построить, возвращается заглушка.
	 */
	private static String stackOf(Throwable failure) {
		try {
			return LogMask.text(ExceptionUtils.buildStackTrace(failure));
		} catch (RuntimeException e) {
			return "(the stack trace cannot be printed)";
		}
	}

	/**
	 * Исполняет операцию, повторяя её при ошибочном ответе, пока {@code counter} не исчерпан.
	 *
	 * @throws NoAuthException если шлюз ответил 401 и токен обновить не удалось
	 * @throws IllegalStateException если все попытки завершились ошибочным ответом
	 * @throws IOException при ошибке ввода-вывода
	 */
	private CloseableHttpResponse executeHttpOperation(ApiOperation operation, int counter) throws IOException {

		operation.getURI().toString().indexOf("key=");

        LOGGER.warning(String.format("executeHttpOperation: %s, %s", address(operation), operation.getMethod()));

		// операциям пула микросервисов подставляется текущий Gate-токен
		if(operation.isMicroservicesPoolOperation()){
			operation.removeHeaders("Authorization");
			operation.addHeader("Authorization", gateSession.authorization());
		}

		CloseableHttpResponse response = (CloseableHttpResponse) HttpTrust.execute(httpClient, operation);
		int statusCode = response.getStatusLine().getStatusCode();
		// 201 counts as success only for the gate token request; any other non-200 status is an
		// error.
		if (statusCode != CODE_OK
				&& !(statusCode == CODE_SESSION_CREATED && operation instanceof GetGateAuthTokenOperation)) {

			if (statusCode == CODE_NO_AUTH) {
				// The 401 response is closed before the refresh, which can wait up to 15 s.
				release(response);
				LOGGER.severe(NO_AUTH_MESSAGE);
				// The refresh uses the same counter as error retries. With counter 0, a tokenless
				// operation or a failed refresh, the 401 is final.
				if (counter > 0 && carriesGateToken(operation) && refreshGateToken()) {
					pause();
					return executeHttpOperation(operation, counter - 1);
				}
				// Extends IllegalStateException, so callers catch it with their
				// IllegalStateException branch.
				throw new NoAuthException(NO_AUTH_MESSAGE);
			}
			String errorString;
			String responseText = "";
			try {
				// тело ответа читается только на последней попытке
				if (counter <= 0 && response.getEntity() != null)
					responseText = getResponseContent(response);
			} finally {
				release(response);
			}
			pause();
			counter-=1;
			System.err.println("executeHttpOperation errCode:"+statusCode+" cnt:"+counter);
			// From executeAsHttpOperation (counter 5): attempts with counter 5 to 0, so 6 requests
			// and 5 pauses before the throw.
			if(counter >= 0){
				return executeHttpOperation(operation, counter);
			}
			errorString = String.format(Locale.ROOT, "%s Response status call is %d instead of %d. %s",
					EXECUTING_ERROR_START, statusCode, CODE_OK, answerText(responseText));

			throw new IllegalStateException(errorString);
		}

		return response;
	}

	/**
	 * Пауза между попытками исполнения той же операции.
	 */
	private void pause() {
		try {
			// If interrupted, the interrupt flag is restored and no further retry is made.
			Thread.sleep(retryPauseMs);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException(EXECUTING_ERROR_START + "The pause between attempts was interrupted.", e);
		}
	}

	/**
	 * Просит шлюз о новом токене.
	 *
	 * @return {@code true}, если токен обновлён и операцию следует повторить
	 */
	private boolean refreshGateToken() {
		try {
			return gateSession.refresh();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "A new gate token could not be requested.", e);
			return false;
		}
	}

	/**
	 * Несёт ли операция Bearer-токен в заголовке Authorization.
	 */
	private static boolean carriesGateToken(ApiOperation operation) {
		Header authorization = operation.getFirstHeader("Authorization");
		// Only a value starting with "Bearer " (case and space included) counts as a gate token
		// that can be refreshed.
		return authorization != null
				&& authorization.getValue() != null
				&& authorization.getValue().startsWith("Bearer ");
	}

	/**
	 * Закрывает ответ, записывая ошибку закрытия в журнал.
	 */
	private static void release(CloseableHttpResponse response) {
		try {
			response.close();
		} catch (IOException | RuntimeException e) {
			logGivingBack("The response", e);
		}
	}

	private static void logGivingBack(String what, Exception failure) {
		LOGGER.severe(String.format("%s could not be given back: %s", what, LogMask.text(String.valueOf(failure))));
	}

	private static void releaseQuietly(CloseableHttpResponse response, OutputStream stream) {
		// The stream is flushed only if a response was received, but it is closed in every case.
		if (response != null) {
			release(response);

			try {
				stream.flush();
			} catch (IOException | RuntimeException e) {
				logGivingBack("The stream of the caller (flush)", e);
			}
		}
		closeQuietly(stream);
	}

	private static void closeQuietly(OutputStream stream) {
		try {
			stream.close();
		} catch (IOException | RuntimeException e) {
			logGivingBack("The stream of the caller (close)", e);
		}
	}

	// При 401 пользователь не перелогинивается, запрашивается только новый Gate-токен
	private static boolean reAuth() {
		EncryptionProviderImpl.getInstance();

		// блокирующий обходник асинхронного API подключения, отдаёт решение вызывающему
		TokenAnswer answer = new TokenAnswer();

		// The callback may run on another thread; TokenAnswer blocks here until it has run or the
		// wait has expired.
		Globals.CONNECTION_MANAGER.getGateAuthToken(answer.around((jsonString, ex) -> {
			if (ex instanceof NoAuthException) {
				LOGGER.severe(ex.getMessage());
				String message = Globals.getNotificationString("error_no_auth_on_gate");

				Globals.NOTIFICATION_MANAGER.error(message);

			} else if (ex != null) {
				LOGGER.severe(ex.getMessage());
				Globals.NOTIFICATION_MANAGER.error(
						Globals.getNotificationString("unable_operation"), ex.getMessage());

			} else if (Globals.SERVER != null) {
				JSONObject jo = new JSONObject(jsonString);
				String token = jo.getString("token");
				// The stored token carries the "Bearer " prefix, which carriesGateToken later
				// checks for.
				String gateAuthToken = "Bearer " + token;
				Globals.SERVER.setGateAuthToken(gateAuthToken);
				// A new connection manager is built on the server that now holds the new token.
				Globals.CONNECTION_MANAGER = new ConnectionManagerImpl(Globals.SERVER);

				LOGGER.severe("Gate token refreshed.");
			} else {
				// ещё не вошли
				System.err.println("### Not logined yet");
			}
		}));
		return answer.await();
	}

	/**
	 * Источник Gate-токена и способ его обновления.
	 */
	interface GateSession {
		String authorization();

		boolean refresh();
	}

	/**
	 * Ждёт ответа шлюза на запрос нового токена. Сбой обработки ответа или тайм-аут дают {@code false}.
	 */
	private static final class TokenAnswer {
		/**
		 * Count 1: the first answer from the gate releases the waiting thread.
		 */
		private final CountDownLatch answered = new CountDownLatch(1);
		/**
		 * Written by the callback thread and read by the waiting one.
		 */
		private volatile boolean refreshed;

		ResultConsumer<String> around(ResultConsumer<String> handler) {
			return (jsonString, ex) -> {
				try {
					handler.accept(jsonString, ex);
					// Set only when the handler returned normally; no error and a known server
					// mean success.
					refreshed = ex == null && Globals.SERVER != null;
				} catch (RuntimeException e) {
					LOGGER.log(Level.SEVERE,
							"The answer of the gate to a token refresh could not be used.", e);
				} finally {
					// Counted down in finally, so a failing handler does not leave await waiting
					// until the timeout.
					answered.countDown();
				}
			};
		}

		boolean await() {
			try {
				if (!answered.await(TOKEN_REFRESH_WAIT_MS, TimeUnit.MILLISECONDS)) {
					LOGGER.severe("The gate gave no answer to a token refresh in time.");
					return false;
				}
			} catch (InterruptedException e) {
				// The interrupt flag is restored for the caller, and the refresh counts as failed.
				Thread.currentThread().interrupt();
				return false;
			}
			return refreshed;
		}
	}

	/** Токен берётся из {@code Globals.SERVER}, обновление идёт через {@link #reAuth()}. */
	private static class GlobalGateSession implements GateSession {
		@Override
		public String authorization() {
			return Globals.SERVER.getGateAuthToken();
		}

		@Override
		public boolean refresh() {
			return reAuth();
		}
	}

	private void writeResultFromResponse(HttpResponse response, OutputStream outputStream, Consumer<Double> progressConsumer) throws IOException {
		InputStream inputStream = response.getEntity().getContent();

		// Example: no length in the header and an estimate of 10,000,000 give a progress base of
		// 10,000,000 bytes.
		long contentLength = response.getEntity().getContentLength() > 0 ? response.getEntity().getContentLength() : lastContentLength;
		lastContentLength = contentLength;
		long readBytesCount = 0;
		long progressTime = System.currentTimeMillis();
		int inByte;
		byte[] buffer = new byte[512000];

		while ((inByte = inputStream.read(buffer)) >= 0) {
			outputStream.write(buffer, 0, inByte);
			readBytesCount += inByte;

			// Progress is reported at most once per 200 ms, and only when a consumer is given.
			if (progressConsumer != null && progressTime + 200 < System.currentTimeMillis() && contentLength != -1) {
				progressTime = System.currentTimeMillis();
				// The base grows to the bytes read so the fraction stays at most 1. Example:
				// 12,000,000 read against 10,000,000 gives 1.0, and 12,000,000 becomes the new
				// estimate.
				if (readBytesCount > contentLength) {
					contentLength = readBytesCount;
					lastContentLength = contentLength;
				}
				progressConsumer.accept(((double) readBytesCount) / contentLength);
			}
		}

		// The caller's stream is closed here; releaseQuietly closes it again.
		outputStream.close();
	}

	/**
	 * Очищенный ответ шлюза для журнала, урезанный до {@link #MAX_ANSWER_LENGTH} символов
	 * без разрыва суррогатной пары.
	 */
	static String answerText(String body) {
		String logged = LogMask.text(body);
		// A null from LogMask is returned as is.
		if (logged != null && logged.length() > MAX_ANSWER_LENGTH) {
			int cut = MAX_ANSWER_LENGTH;
			// Example: if the 400th char is a high surrogate, 399 chars are kept, then "...".
			if (Character.isHighSurrogate(logged.charAt(cut - 1))) {
				cut--;
			}
			return logged.substring(0, cut) + "...";
		}
		return logged;
	}

	private String getResponseContent(HttpResponse response) throws IOException {
		return readText(response.getEntity().getContent());
	}

	/**
	 * Читает поток как UTF-8, склеивая строки без разделителей строк.
	 */
	static String readText(InputStream content) throws IOException {
		InputStreamReader inputStreamReader = new InputStreamReader(content, StandardCharsets.UTF_8);
		BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

		StringBuilder stringBuilder = new StringBuilder();
		String s;

		// readLine drops line breaks: "a\r\nb" becomes "ab".
		while ((s = bufferedReader.readLine()) != null) {
			stringBuilder.append(s);
		}

		return stringBuilder.toString();
	}

	private byte[] getResponseContentBytes(HttpResponse response) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		response.getEntity().writeTo(baos);
		return baos.toByteArray();
	}

	private CloseableHttpResponse executeAsHttpOperation(ApiOperation operation) throws IOException {

		// The key parameter goes to all operations outside the microservices pool. It is added
		// once, before the retries, not on each attempt.
		if(!operation.isMicroservicesPoolOperation()){
			operation.addParameter("key", authorizationKey);
		}
		operation.addExtendedHeaderValues();

		// Counter 5 allows up to 6 requests for one operation.
		return executeHttpOperation(operation, 5);
	}
}
