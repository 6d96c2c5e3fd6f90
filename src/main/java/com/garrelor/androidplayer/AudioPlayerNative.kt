/*
 * Plays several audio files together as MediaPlayer tracks kept in a map sorted by identifier, and
 * can also run pitch detection on the microphone. Control calls such as start, pause, seek,
 * setRate and stop act on every track, but the state getters read only the track with the lowest
 * identifier. Playback changes, including any track finishing, are reported to the listener as
 * status callbacks. Recording runs an AudioDispatcher on its own thread, feeding a PitchProcessor
 * whose handler passes results to the listener that was set when recording started.
 */
package com.garrelor.androidplayer

import android.media.AudioManager
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.util.Log
import be.tarsos.dsp.AudioDispatcher
import be.tarsos.dsp.io.android.AudioDispatcherFactory
import be.tarsos.dsp.pitch.PitchProcessor
import java.io.IOException
import java.util.TreeMap

class AudioPlayerNative() : AudioPlayerNativeInterface()
{
    /**
     * Null until setListener is called; every callback goes through ?. so events before then are
     * dropped.
     */
    private var listener: AudioPlayerNativeListener? = null
    /**
     * A TreeMap keeps identifiers sorted, so firstEntry() is always the lowest identifier. Reusing
     * an identifier replaces that map entry and releases the player it held.
     */
    private val tracks = TreeMap<String, PlayerNative>()

    // RECORDER
    val RECORDER_SAMPLE_RATE = 22050
    /**
     * A 1024-sample buffer at 22050 Hz gives one pitch estimate about every 46 ms.
     */
    val RECORDER_BUFFER_SIZE = 1024
    /**
     * With zero overlap, consecutive buffers share no samples.
     */
    val RECORDER_BUFFER_OVERLAP = 0

    /**
     * A non-null recorder is what marks recording as active, for isRecording and for the early
     * return in startRecording; stopRecording clears it.
     */
    var recorder : AudioDispatcher? = null
    var recordingThread: Thread? = null


    /**
     * Position in milliseconds of the lowest-identifier track, or null when there are no tracks.
     */
    public override fun getCurrentTime() : Int?
    {
        return tracks.firstEntry()?.value?.player?.currentPosition
    }

    public override fun getDuration() : Int?
    {
        return tracks.firstEntry()?.value?.player?.duration
    }

    public override fun getPitch(): Number?
    {
        return tracks.firstEntry()?.value?.player?.playbackParams?.pitch
    }

    public override  fun getRate(): Float?
    {
        return tracks.firstEntry()?.value?.player?.playbackParams?.speed
    }

    /**
     * An unprepared first track counts as paused, but an empty map gives false, since null ==
     * false is false.
     */
    public override fun isPaused(): Boolean
    {
        val firstEntry = tracks.firstEntry()
        val firstTrack = firstEntry?.value
        val firstIsUnprepared = firstEntry != null && firstTrack != null && firstTrack.prepared == false

        if (firstIsUnprepared)
        {
            return true
        }

        return tracks.firstEntry()?.value?.player?.isPlaying == false
    }

    /**
     * Returns false when the map is empty or the first track is unprepared, so only the first
     * track's state matters.
     */
    public override fun isPlaying(): Boolean
    {
        Log.println(Log.DEBUG, "PLAYER", tracks.firstEntry()?.value?.prepared.toString())

        val firstEntry = tracks.firstEntry()
        val firstTrack = firstEntry?.value
        val noPreparedFirst = firstEntry == null || firstTrack == null || firstTrack.prepared == false

        if (noPreparedFirst)
        {
            return false
        }

        return tracks.firstEntry()?.value?.player?.isPlaying == true
    }

    public override fun isRecording() : Boolean
    {
        return recorder != null;
    }

    public override fun isStarting() : Boolean
    {
        // only a present player reporting -1 counts as not started
        val duration = tracks.firstEntry()?.value?.player?.duration
        return duration != -1
    }

    /**
     * Unlike isPaused, this ignores the prepared flag, and with no tracks it returns false.
     */
    public override fun isStopped(): Boolean
    {
        return tracks.firstEntry()?.value?.player?.isPlaying == false
    }

    /**
     * The playing state is read before the speed is set, so players that were not playing are
     * paused again afterwards and the new speed does not leave them running.
     */
    public override fun setRate( rate : Float)
    {
        for (identifier in tracks.keys)
        {
            val player : MediaPlayer? = tracks[identifier]?.player

            val isPlaying : Boolean = player?.isPlaying!!

            player?.playbackParams = PlaybackParams().setSpeed(rate)

            if (!isPlaying)
            {
                player?.pause()
            }
        }
    }

    @Throws(IOException::class)
    public override fun addTrack(pathToFile: String, identifier: String, defaultVolume: String)
    {
        // The player is configured and prepared synchronously before it enters the map, so tracks
        // added here are stored with prepared set to true.
        val player = MediaPlayer()

        try
        {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC)
            player.setDataSource(pathToFile)
            player.playbackParams = PlaybackParams().setPitch(1.0f).setSpeed(1.0f)
            // The same parsed value goes to both channels; a non-numeric string throws inside the
            // try, so the player is released.
            player.setVolume(defaultVolume.toFloat(), defaultVolume.toFloat())

            // Every track has its own completion listener, so with several tracks the listener can
            // receive STATUS_FINISHED once per track.
            player.setOnCompletionListener(MediaPlayer.OnCompletionListener {

                listener?.onStatusChangedCallback(AudioPlayerNativeListener.STATUS_FINISHED, this)
            })

            player.prepare()
        }
        catch (e : Exception)
        {
            // A failed add releases its player and rethrows.
            player.release()
            throw e
        }

        this.tracks.put(identifier, PlayerNative(player, true) )?.player?.release()
    }

    /**
     * Only players that are playing are paused, yet STATUS_PAUSED is reported even when nothing
     * was playing or the map is empty.
     */
    public override fun pause()
    {
        for (identifier in tracks.keys)
        {
            val player : MediaPlayer? = tracks[identifier]?.player

            if (player?.isPlaying == true)
            {
                player.pause()
            }
        }

        listener?.onStatusChangedCallback(AudioPlayerNativeListener.STATUS_PAUSED, this)
    }

    /**
     * An unknown identifier finds no player and only leads to a no-op remove.
     */
    public override fun removeTrack(identifier: String)
    {
        val player : MediaPlayer? = tracks[identifier]?.player

        if (player?.isPlaying == true)
        {
            player.stop()
        }

        player?.release()
        tracks.remove(identifier)
    }

    public override fun rewind()
    {
        this.seek(0)
    }

    /**
     * The same position in milliseconds is applied to every track, with no clamping to each
     * track's duration.
     */
    public override fun seek(position: Int)
    {
        for (identifier in tracks.keys)
        {
            val player : MediaPlayer? = tracks[identifier]?.player

            player?.seekTo(position)
        }
    }

    /**
     * An unknown identifier is ignored, while a volume that is not a number throws when it is
     * parsed.
     */
    public override fun setTrackVolume(identifier: String, volume: String)
    {
        val player : MediaPlayer? = tracks[identifier]?.player

        player?.setVolume(volume.toFloat(), volume.toFloat())
    }

    /**
     * Tracks not marked prepared are prepared first and stored again with the flag set. Putting a
     * value under an existing key does not change the TreeMap's structure, so iterating over the
     * keys can continue.
     */
    @Throws(IOException::class)
    public override fun start()
    {
        for (identifier in this.tracks.keys)
        {
            val track = tracks[identifier]
            if (track?.prepared != true)
            {
                track?.player?.prepare()
                if (tracks[identifier]?.player != null)
                {
                    this.tracks.put(identifier, PlayerNative(this.tracks[identifier]?.player!!, true) )
                }
            }

            val player : MediaPlayer? = tracks[identifier]?.player

            if (track != null && player != null && !player.isPlaying)
            {
                player.start()
            }
        }

        // Reported even when the map is empty and nothing started.
        listener?.onStatusChangedCallback(AudioPlayerNativeListener.STATUS_STARTED, this)
    }

    /**
     * Every track is released and removed, so tracks must be added again with addTrack before
     * start has anything to play.
     */
    public override fun stop()
    {
        // iterate over a copy, tracks are removed inside the loop
        for (identifier in tracks.keys.toList())
        {
            tracks[identifier]?.player?.stop()
            tracks[identifier]?.player?.release()

            tracks.remove(identifier)
        }

        listener?.onStatusChangedCallback(AudioPlayerNativeListener.STATUS_STOPPED, this)
    }

    /**
     * Decided by the first track alone: if that track is paused while another plays, start is
     * called.
     */
    @Throws(IOException::class)
    public override fun togglePlay()
    {
        if (isPlaying())
        {
            pause()
        }
        else
        {
            start()
        }
    }

    /**
     * A second call while recording returns early, so only one dispatcher thread runs at a time.
     */
    public override fun startRecording()
    {
        if (recorder != null)
        {
            return
        }

        recorder = AudioDispatcherFactory.fromDefaultMicrophone(RECORDER_SAMPLE_RATE, RECORDER_BUFFER_SIZE, RECORDER_BUFFER_OVERLAP)

        val handle = AudioPlayerNativeRecorderHandle()
        // The handle keeps the listener current at this moment, and a later setListener does not
        // reach it until recording restarts.
        handle.setListener(this.listener)

        val pitchProcessor = PitchProcessor(PitchProcessor.PitchEstimationAlgorithm.FFT_YIN, RECORDER_SAMPLE_RATE.toFloat(), RECORDER_BUFFER_SIZE, handle)
        recorder?.addAudioProcessor(pitchProcessor)

        // The dispatcher runs as a Runnable on this thread, so pitch callbacks arrive on it and
        // not on the caller's thread.
        recordingThread = Thread(recorder, "Audio Dispatcher")
        recordingThread?.start()
    }

    /**
     * When not recording both references are null and the calls are skipped.
     */
    public override fun stopRecording()
    {
        recorder?.stop()
        recordingThread?.interrupt()
        recorder = null
        recordingThread = null

    }

    /**
     * Empty here: playback setup happens in addTrack and recording setup in startRecording.
     */
    public override fun setupAudioSession()
    {

    }

    public override fun setup()
    {

    }

    public override fun setupAudioComponents()
    {

    }

    public override fun setListener(listener: AudioPlayerNativeListener)
    {
        this.listener = listener
    }
}
