/*
 * Declares the player contract: state getters, managing tracks by string identifier, transport
 * controls, microphone recording, setup hooks and listener registration. Volumes are passed as
 * strings and parsed by the implementation.
 */
package com.garrelor.androidplayer

import java.io.IOException

abstract class AudioPlayerNativeInterface
{
    public abstract fun getCurrentTime() : Int?

    public abstract fun getDuration() : Int?

    public abstract fun getPitch(): Number?

    public abstract fun getRate(): Float?

    public abstract fun isPaused(): Boolean

    public abstract fun isPlaying(): Boolean

    public abstract fun isRecording() : Boolean

    public abstract fun isStarting() : Boolean

    public abstract fun isStopped(): Boolean

    // addTrack, start and togglePlay declare IOException, so Java callers must handle it.
    @Throws(IOException::class)
    abstract fun addTrack(pathToFile: String, identifier: String, defaultVolume: String)

    public abstract fun pause()

    public abstract fun removeTrack(identifier: String)

    public abstract fun rewind()

    public abstract fun seek(position: Int)

    public abstract fun setTrackVolume(identifier: String, volume: String)

    public abstract fun setRate(rate : Float)

    @Throws(IOException::class)
    abstract fun start()

    public abstract fun stop()

    @Throws(IOException::class)
    abstract fun togglePlay()

    public abstract fun startRecording()

    public abstract fun stopRecording()

    public abstract fun setupAudioSession()

    public abstract fun setup()

    public abstract fun setupAudioComponents()

    abstract fun setListener(listener: AudioPlayerNativeListener)
}
