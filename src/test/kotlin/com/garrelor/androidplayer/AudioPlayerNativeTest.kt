/*
 * Tests AudioPlayerNative under Robolectric, with shadowed media players and a shadowed audio
 * recorder, covering how it manages a set of tracks keyed by identifier. Setup adds two prepared
 * tracks and wires a listener that collects status strings and pitch/decibel pairs. Each test then
 * drives the player through its public methods and reads the private tracks map by reflection to
 * inspect the shadow state of each underlying player. Timed behaviour is moved forward by idling
 * the main looper, and recording callbacks arrive on a separate thread that the test polls and
 * joins.
 */
package com.garrelor.androidplayer

import android.os.Looper
import be.tarsos.dsp.AudioEvent
import be.tarsos.dsp.io.TarsosDSPAudioFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.util.DataSource
import java.io.IOException
import java.time.Duration
import java.util.TreeMap

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPlaybackMediaPlayer::class])
class AudioPlayerNativeTest
{
    private val statuses = mutableListOf<String>()
    // Filled from the recording thread in the recording test, so additions and cross-thread reads
    // lock this list.
    private val recordings = mutableListOf<Pair<String, String>>()
    private val player = AudioPlayerNative()

    private val listener = object : AudioPlayerNativeListener()
    {
        override fun onStatusChangedCallback(status: String, audioPlayer: AudioPlayerNative)
        {
            statuses.add(status)
        }

        override fun onErrorPlayingCallback(error: String) {}

        override fun onRecordingCallback(pitch: String, decibels: String)
        {
            synchronized(recordings) { recordings.add(pitch to decibels) }
        }

        override fun onRecordingErrorCallback(error: String) {}
    }

    @Before
    fun addTwoTracks()
    {
        // MediaInfo takes a duration and a preparation delay: 4000 ms and 6000 ms long, with zero
        // delay, so each track is prepared without idling the looper.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("one.mp3"), ShadowMediaPlayer.MediaInfo(4000, 0))
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("two.mp3"), ShadowMediaPlayer.MediaInfo(6000, 0))
        player.setListener(listener)
        // Tracks are added out of identifier order. The map is a TreeMap, so iteration runs "a"
        // then "b", and every list assertion below depends on that order.
        player.addTrack("two.mp3", "b", "0.5")
        player.addTrack("one.mp3", "a", "0.5")
    }

    @Suppress("UNCHECKED_CAST")
    private fun tracks(): Map<String, ShadowMediaPlayer>
    {
        val field = AudioPlayerNative::class.java.getDeclaredField("tracks").apply { isAccessible = true }
        // mapValues keeps the TreeMap's sorted key order in its result.
        return (field.get(player) as TreeMap<String, PlayerNative>).mapValues { shadowOf(it.value.player) }
    }

    private fun states() = tracks().values.map { it.state }

    @Test
    fun addTrackPreparesOnePlayerPerIdentifierAndQueriesReadTheLowest()
    {
        assertEquals(listOf(State.PREPARED, State.PREPARED), states())
        // Duration reads the lowest key, "a" (one.mp3, 4000 ms). Once "a" is replaced with
        // two.mp3, it reads 6000.
        assertEquals(4000, player.getDuration())
        assertEquals(0, player.getCurrentTime())

        // If addTrack does not throw, the AssertionError is not caught and the test fails. Neither
        // failed add leaves a key "c" or "d" behind.
        try { player.addTrack("one.mp3", "c", "loud"); throw AssertionError() } catch (expected: NumberFormatException) {}
        ShadowMediaPlayer.addException(DataSource.toDataSource("broken.mp3"), IOException("unreadable"))
        try { player.addTrack("broken.mp3", "d", "1"); throw AssertionError() } catch (expected: IOException) {}
        assertEquals(setOf("a", "b"), tracks().keys)

        val replaced = tracks().getValue("a")
        player.addTrack("two.mp3", "a", "1")
        // Reusing an identifier releases the player it displaces.
        assertEquals(State.END, replaced.state)
        assertEquals(6000, player.getDuration())
    }

    @Test
    fun startPauseAndToggleDriveEveryTrack()
    {
        player.start()
        assertEquals(listOf(State.STARTED, State.STARTED), states())
        assertTrue(player.isPlaying())
        player.pause()
        assertEquals(listOf(State.PAUSED, State.PAUSED), states())
        assertTrue(player.isPaused())
        player.togglePlay()
        assertTrue(player.isPlaying())
        player.togglePlay()
        assertEquals(listOf(State.PAUSED, State.PAUSED), states())
        val started = AudioPlayerNativeListener.STATUS_STARTED
        val paused = AudioPlayerNativeListener.STATUS_PAUSED
        // Each call reports one status in total, not one per track, so four calls give four
        // entries.
        assertEquals(listOf(started, paused, started, paused), statuses)
    }

    @Test
    fun aTrackReachingItsEndReportsFinished()
    {
        player.start()
        // 4100 ms passes the 4000 ms end of track "a" but not the 6000 ms end of "b". Only one
        // FINISHED is expected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4100))
        assertEquals(listOf(AudioPlayerNativeListener.STATUS_STARTED, AudioPlayerNativeListener.STATUS_FINISHED), statuses)
    }

    @Test
    fun stopReleasesAndDropsEveryTrack()
    {
        player.start()
        // Shadows are captured before stop, because afterwards the tracks are gone from the map
        // and the queries return null.
        val shadows = tracks().values
        player.stop()
        assertEquals(listOf(State.END, State.END), shadows.map { it.state })
        assertEquals(AudioPlayerNativeListener.STATUS_STOPPED, statuses.last())
        assertNull(player.getDuration())
        assertNull(player.getCurrentTime())
    }

    @Test
    fun seekAndRewindMoveEveryTrack()
    {
        player.seek(1500)
        // Idling runs any work posted to the main looper before the positions are read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(1500, 1500), tracks().values.map { it.currentPositionRaw })
        player.rewind()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(0, 0), tracks().values.map { it.currentPositionRaw })
    }

    @Test
    fun setRateChangesEverySpeedAndKeepsPausedTracksPaused()
    {
        // With no pitch set, the value is 1.0.
        assertEquals(1.0f, player.getPitch())
        player.start()
        player.pause()
        player.setRate(1.5f)
        assertEquals(1.5f, player.getRate())
        // A rate change must leave paused players paused, and started players started (checked
        // below).
        assertEquals(listOf(State.PAUSED, State.PAUSED), states())
        player.start()
        player.setRate(0.5f)
        assertEquals(listOf(State.STARTED, State.STARTED), states())
    }

    @Test
    fun setTrackVolumeAndRemoveTrackTouchOneTrack()
    {
        player.setTrackVolume("b", "0.25")
        val shadows = tracks()
        // Values appear in key order: "a" keeps 0.5 from setup on both channels, and "b" has 0.25
        // on both.
        assertEquals(listOf(0.5f, 0.5f, 0.25f, 0.25f), shadows.values.flatMap { listOf(it.leftVolume, it.rightVolume) })
        player.removeTrack("a")
        assertEquals(State.END, shadows.getValue("a").state)
        // After "a" is removed, the lowest remaining key is "b", so duration becomes 6000.
        assertEquals(6000, player.getDuration())
    }

    @Test
    fun recordingReportsPitchAndLevelUntilStopped()
    {
        ShadowAudioRecord.setSource(ToneSource(440.0, 0.1, player.RECORDER_SAMPLE_RATE))
        player.startRecording()
        val recorder = player.recorder
        player.startRecording()
        // A second start while already recording keeps the same recorder.
        assertSame(recorder, player.recorder)

        val deadline = System.currentTimeMillis() + 10_000
        // Callbacks arrive asynchronously, so this polls, for at most 10 s, until 20 readings
        // exist, reading the size under the lock.
        while (synchronized(recordings) { recordings.size } < 20 && System.currentTimeMillis() < deadline)
        {
            Thread.sleep(10)
        }
        // The thread is captured before stopping and then joined, so the liveness check sees the
        // thread as finished.
        val thread = player.recordingThread!!
        player.stopRecording()
        thread.join(5_000)
        assertFalse(player.isRecording())
        assertFalse(thread.isAlive)

        // The 20th reading, index 19, is checked rather than the first.
        val (pitch, decibels) = synchronized(recordings) { recordings[19] }
        assertEquals(440.0, pitch.toDouble(), 5.0)
        assertEquals(-23.0, decibels.toDouble(), 1.0)
    }

    @Test
    fun silenceFallsTowardsTheLevelFloor()
    {
        val handle = AudioPlayerNativeRecorderHandle()
        handle.setListener(listener)
        // 16-bit, mono, signed, little-endian, with an all-zero buffer of RECORDER_BUFFER_SIZE
        // samples.
        val silence = AudioEvent(TarsosDSPAudioFormat(player.RECORDER_SAMPLE_RATE.toFloat(), 16, 1, true, false))
            .apply { floatBuffer = FloatArray(player.RECORDER_BUFFER_SIZE) }
        // Called directly with a null pitch result, so no recorder thread is involved.
        handle.handlePitch(null, silence)
        handle.handlePitch(null, silence)
        assertEquals(listOf("", ""), recordings.map { it.first })
        // The same silent buffer yields -70 and then -91, rounded to three decimals, so the handle
        // carries level state from one call to the next.
        assertEquals(listOf(-70.0, -91.0), recordings.map { Math.round(it.second.toDouble() * 1000) / 1000.0 })
    }
}
