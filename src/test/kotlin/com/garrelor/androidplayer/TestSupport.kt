package com.garrelor.androidplayer

import android.media.MediaPlayer
import android.media.PlaybackParams
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaPlayer
import kotlin.math.PI
import kotlin.math.sin

/**
 * Keeps the PlaybackParams set on a MediaPlayer and resumes a paused player on a nonzero speed, as
 * a phone does. Robolectric's own shadow keeps none.
 */
@Implements(MediaPlayer::class)
class ShadowPlaybackMediaPlayer : ShadowMediaPlayer()
{
    private var params: PlaybackParams? = null

    @Implementation
    protected fun setPlaybackParams(params: PlaybackParams)
    {
        this.params = params
        if (state == State.PAUSED && params.speed != 0f)
        {
            start()
        }
    }

    @Implementation
    protected fun getPlaybackParams(): PlaybackParams? = params
}

/**
 * Feeds Robolectric's AudioRecord a sine tone as 16-bit little-endian PCM.
 */
class ToneSource(private val hertz: Double, private val amplitude: Double, private val sampleRate: Int) : ShadowAudioRecord.AudioRecordSource
{
    private var sample = 0L

    override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int
    {
        val samples = sizeInBytes / 2
        for (i in 0 until samples)
        {
            val value = (amplitude * Short.MAX_VALUE * sin(2 * PI * hertz * sample++ / sampleRate)).toInt()
            audioData[offsetInBytes + 2 * i] = value.toByte()
            audioData[offsetInBytes + 2 * i + 1] = (value shr 8).toByte()
        }
        return samples * 2
    }
}
