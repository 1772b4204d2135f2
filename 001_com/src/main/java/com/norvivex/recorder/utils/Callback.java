/*
 * Single-method interface with no arguments or result, so a lambda can implement it.
 */
package com.norvivex.recorder.utils;

public interface Callback { void call(); }
