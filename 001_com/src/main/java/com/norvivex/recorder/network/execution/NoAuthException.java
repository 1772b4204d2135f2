package com.norvivex.recorder.network.execution;

/**
 * Ошибка, указывающая на то, что запрос не аутентифицирован.
 */
public class NoAuthException extends IllegalStateException {

	/**
	 * Extends IllegalStateException, so catching that also catches a 401.
	 */
	public NoAuthException(String message) {
		super(message);
	}
}
