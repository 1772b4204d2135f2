/*
 * Turns an ISO-8601 zoned date-time string into a dotted "year.MM.dd HH:mm:ss" display form
 * without its zone.
 */
package com.norvivex.recorder.utils;

import java.time.ZonedDateTime;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.dc.common.ExceptionUtils;

public class TimeUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(TimeUtils.class);

    public static String getFormattedDateTimeWithoutZone(String dateString) {

        try{
            ZonedDateTime dateTime = ZonedDateTime.parse(dateString);

            // The fields keep the string's own offset and are not converted to the local zone;
            // Locale.ROOT keeps ASCII digits.
            return String.format(Locale.ROOT, "%d.%02d.%02d %02d:%02d:%02d",
                    dateTime.getYear(),
                    dateTime.getMonthValue(),
                    dateTime.getDayOfMonth(),
                    dateTime.getHour(),
                    dateTime.getMinute(),
                    dateTime.getSecond());
        } catch (Exception exception) {

            // Unparseable or null input is logged and shown as "-".
            LOGGER.warn(ExceptionUtils.buildStackTrace(exception));

            return "-";
        }

    }
}
