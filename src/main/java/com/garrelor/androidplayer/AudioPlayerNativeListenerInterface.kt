/*
 * Declares the same four callbacks as AudioPlayerNativeListener as an interface; the player's
 * listener field takes the abstract class instead.
 */
package com.garrelor.androidplayer

interface AudioPlayerNativeListenerInterface
{
    fun onStatusChangedCallback(status: String, audioPlayer: AudioPlayerNative)

    fun onErrorPlayingCallback(error: String)

    fun onRecordingCallback(pitch: String, decibels: String)

    fun onRecordingErrorCallback(error: String)
}
