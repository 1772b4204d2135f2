/*
 * Builds TimeInterval values as strings: an operator prefix, then one or two dates formatted to
 * the second with a zone offset. Each public method picks a prefix and hands off to one of two
 * private formatters, and no state is kept between calls.
 */
package com.norvivex.recorder.network.data.time_interval;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

public class TimeIntervalFactory {

  /**
   * Prefixes hold percent escapes already, so the built string fits a parameter that is not
   * encoded again, such as ParameterList.alreadyEncoded.
   */
  private static final String OPERATION_MORE = "%3e";
  private static final String OPERATION_MORE_EQUALS = "%3e%3d";
  private static final String OPERATION_LESS = "%3c";
  private static final String OPERATION_LESS_EQUALS = "%3c%3d";
  private static final String OPERATION_IN_INTERVAL = "%3c%3e";
  private static final String OPERATION_OUT_INTERVAL = "%3e%3c";

  public TimeInterval createMore(Date dateFrom) {
    return createOperationForSingleDates(dateFrom, OPERATION_MORE);
  }

  public TimeInterval createLess(Date dateTo) {
    return createOperationForSingleDates(dateTo, OPERATION_LESS);
  }

  public TimeInterval createLessEquals(Date dateTo) {
    return createOperationForSingleDates(dateTo, OPERATION_LESS_EQUALS);
  }

  public TimeInterval createMoreEquals(Date dateFrom) {
    return createOperationForSingleDates(dateFrom, OPERATION_MORE_EQUALS);
  }

  public TimeInterval createInInterval(Date dateFrom, Date dateTo) {
    return createOperationForTwoDates(dateFrom, dateTo, OPERATION_IN_INTERVAL);
  }

  public TimeInterval createOutInterval(Date dateFrom, Date dateTo) {
    return createOperationForTwoDates(dateFrom, dateTo, OPERATION_OUT_INTERVAL);
  }

  @NotNull
  private TimeInterval createOperationForTwoDates(Date dateFrom,
                                                  Date dateTo,
                                                  String operation) {
    // Joins prefix, start date, a pipe and end date; the order of the two dates is not checked,
    // and each SimpleDateFormat is fresh and uses the JVM default zone.
    return new TimeIntervalImpl(
        String.format(
            "%s%s|%s",
            operation,
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(dateFrom),
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(dateTo))
    );
  }

  @NotNull
  private TimeInterval createOperationForSingleDates(Date dateFrom, String operation) {
    // Here the date follows the prefix directly, with no separator.
    return new TimeIntervalImpl(
        String.format(
            "%s%s",
            operation,
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(dateFrom))
    );
  }

}
