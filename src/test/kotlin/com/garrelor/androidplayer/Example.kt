/*
 * Shows the library in use: a caller registers a listener, loads two fake tracks, and drives play,
 * pause, toggle, seek, volume and stop while advancing Robolectric's main-looper clock. It then
 * records a 440 Hz tone for 300 ms. Playback and recording state is printed and not asserted.
 */
package com.garrelor.androidplayer

import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/**
 * The library's example, a caller with its own listener: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner::class)
class Example
{
    // The recording thread writes this field and the test thread reads it, hence volatile.
    @Volatile
    private var heard = "nothing"

    @Test
    fun playAndRecord()
    {
        // The phone's part: two tracks it can play, a 440 Hz tone at the microphone, and time.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("drums.mp3"), ShadowMediaPlayer.MediaInfo(3000, 0))
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("voice.mp3"), ShadowMediaPlayer.MediaInfo(5000, 0))
        val player = AudioPlayerNative()
        // The tone source must be set before recording starts.
        ShadowAudioRecord.setSource(ToneSource(440.0, 0.1, player.RECORDER_SAMPLE_RATE))
        val looper = shadowOf(Looper.getMainLooper())

        player.setListener(object : AudioPlayerNativeListener()
        {
            override fun onStatusChangedCallback(status: String, audioPlayer: AudioPlayerNative)
            {
                // The status string is parsed as an index into these names, so an unexpected code
                // would throw here.
                println("status: " + listOf("started", "paused", "stopped", "finished", "interrupt began", "interrupt ended")[status.toInt()])
            }

            override fun onErrorPlayingCallback(error: String) = println("error: $error")

            override fun onRecordingCallback(pitch: String, decibels: String)
            {
                heard = "pitch $pitch Hz, level $decibels dB"
            }

            override fun onRecordingErrorCallback(error: String) = println("recording error: $error")
        })

        player.addTrack("drums.mp3", "1", "1.0")
        player.addTrack("voice.mp3", "2", "0.8")
        println("duration: ${player.getDuration()} ms")
        player.start()
        // Advancing the fake clock 1000 ms lets playback progress, so the current time that
        // follows is nonzero.
        looper.idleFor(Duration.ofMillis(1000))
        println("current time: ${player.getCurrentTime()} ms")
        player.pause()
        println("paused: ${player.isPaused()}")
        player.togglePlay()
        println("playing after toggle: ${player.isPlaying()}")
        player.seek(2500)
        // Idling runs the pending seek before the position is printed.
        looper.idle()
        println("after seek: ${player.getCurrentTime()} ms")
        player.setTrackVolume("2", "0.3")
        println("track 2 volume set to 0.3")
        looper.idleFor(Duration.ofMillis(600))
        player.stop()
        // stop drops every track, so this prints null.
        println("duration after stop: ${player.getDuration()}")

        player.startRecording()
        println("recording: ${player.isRecording()}")
        // The recorder keeps sending readings on its own thread for about 300 ms, and heard keeps
        // only the last one.
        Thread.sleep(300)
        player.stopRecording()
        println("last heard: $heard")
    }
}
