package com.norvivex.converter.common;

import norvivex.modules.multimedia.data.payload_reader.RtpH264PayloadReader;

/**
 * The H.264 reader of a conversion. It decodes on the caller's thread, so every picture has
 * reached the delegate before finish() stops it.
 */
class AsyncRtpH264PayloadReader extends RtpH264PayloadReader {
}
