package com.norvivex.recorder.network.data;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The {@code ParameterList} is a list of URL parameters.
 */
public class ParameterList extends ArrayList<NameValuePair> {

    private final static String PARAMETERS_SEPARATOR   = "&";
    private final static String NAME_VALUE_SEPARATOR = "=";

    /**
     * A parameter whose value is already URL-encoded. {@link #toString()} writes every value as
     * it stands, so it goes out unchanged.
     */
    public static BasicNameValuePair alreadyEncoded(String name, String value) {
        return new BasicNameValuePair(name, value);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        Iterator<NameValuePair> iterator = this.iterator();
        while(iterator.hasNext()) {
            NameValuePair urlParameter = iterator.next();

            // An empty or null value drops the "=", and a null value writes nothing after the
            // name.
            builder.append(urlParameter.getName())
                    .append(StringUtils.isEmpty(urlParameter.getValue())? "" : NAME_VALUE_SEPARATOR)
                    .append(StringUtils.defaultString(urlParameter.getValue()));

            // The separator goes only between pairs, so an empty list yields "" and there is no
            // trailing "&".
            if (iterator.hasNext()) {
                builder.append(PARAMETERS_SEPARATOR);
            }
        }

        return builder.toString();
    }

}
