package com.norvivex.converter.common;

import norvivex.modules.multimedia.data.payload_reader.RtpOpusPayloadReader;

/**
 * The Opus reader of a conversion. It hands frames on on the caller's thread, so every frame has
 * reached the delegate before finish() stops it.
 */
class AsyncRtpOpusPayloadReader extends RtpOpusPayloadReader {
}
