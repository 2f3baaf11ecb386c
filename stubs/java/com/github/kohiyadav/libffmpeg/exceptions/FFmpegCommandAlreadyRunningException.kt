// Stands in for the outside FFmpeg wrapper library's exception for an execute while another
// command still runs (package com.github.kohiyadav.libffmpeg.exceptions), which no repository serves.
package com.github.kohiyadav.libffmpeg.exceptions

class FFmpegCommandAlreadyRunningException(message: String) : Exception(message)
