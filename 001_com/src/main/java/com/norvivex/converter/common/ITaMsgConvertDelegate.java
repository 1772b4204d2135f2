package com.norvivex.converter.common;

import java.util.function.Consumer;

import norvivex.modules.multimedia.data.StreamTo;

/**
 * Converts the packets of a record into a file; the payload readers hand their output to it.
 */
public interface ITaMsgConvertDelegate extends Consumer<StreamTo> {
}
