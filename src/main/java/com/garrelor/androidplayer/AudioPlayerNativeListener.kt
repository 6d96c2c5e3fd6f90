/*
 * Receives player status changes, playback errors and microphone pitch readings.
 */
package com.garrelor.androidplayer

abstract class AudioPlayerNativeListener()
{
    companion object {
        /**
         * Status codes are strings, and AudioPlayerNative sends only STARTED, PAUSED, STOPPED and
         * FINISHED.
         */
        const val STATUS_STARTED: String = "0"
        const val STATUS_PAUSED: String = "1"
        const val STATUS_STOPPED: String = "2"
        const val STATUS_FINISHED: String = "3"
        const val STATUS_INTERUPT_BEGAN: String = "4"
        const val STATUS_INTERUPT_ENDED: String = "5"
    }

    public abstract fun onStatusChangedCallback(status: String, audioPlayer: AudioPlayerNative)

    public abstract fun onErrorPlayingCallback(error: String)

    /**
     * Both arrive as strings: the detected pitch and the smoothed decibel level.
     */
    public abstract fun onRecordingCallback(pitch: String, decibels: String)

    public abstract fun onRecordingErrorCallback(error: String)
}
