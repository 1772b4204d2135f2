package com.norvivex.recorder.utils;

import com.norvivex.recorder.data.User;

import java.util.Comparator;

/**
 * Orders users by name. A null name sorts as the text "null".
 */
public class UserComparator implements Comparator<User> {

    @Override
    public int compare(User a, User b) {
        return ("" + a.getName()).compareTo("" + b.getName());
    }
}
