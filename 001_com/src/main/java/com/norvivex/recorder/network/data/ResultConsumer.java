package com.norvivex.recorder.network.data;

/**
 * A {@code ResultConsumer} receives the result data or the exception of an operation execution.
 */
public interface ResultConsumer<T> {
  /**
   * Exactly one of the two arguments carries the outcome: data with a null exception, or null data
   * with the exception.
   */
  void accept(T resultData, Exception exception);
}
