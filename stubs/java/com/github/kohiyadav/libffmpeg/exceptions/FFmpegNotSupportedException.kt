// Stands in for the outside FFmpeg wrapper library's exception for a device that cannot run its
// binary (package com.github.kohiyadav.libffmpeg.exceptions), which no repository serves.
package com.github.kohiyadav.libffmpeg.exceptions

class FFmpegNotSupportedException(message: String) : Exception(message)
