/*
 * Turns a value of type T into a string.
 */
package com.norvivex.recorder.network.operations;

public interface StringDataProvider<T> {
    String getString(T data);
}
