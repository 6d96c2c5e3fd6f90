/*
 * Receives a pitch result for each microphone buffer, keeps a smoothed loudness in decibels, and
 * forwards both to the listener as strings.
 */
package com.garrelor.androidplayer

import be.tarsos.dsp.AudioEvent
import be.tarsos.dsp.pitch.PitchDetectionHandler
import be.tarsos.dsp.pitch.PitchDetectionResult
import kotlin.math.log10

class AudioPlayerNativeRecorderHandle : PitchDetectionHandler
{
    private var listener: AudioPlayerNativeListener? = null

    // Starts at 0 dB and weights each new reading by EMA_FILTER; for example, a first buffer with
    // RMS 0.1 gives -20 dB and mEMA = 0 × 0.3 + 0.7 × -20 = -14.
    var mEMA = 0.0
    var EMA_FILTER = 0.7

    override fun handlePitch(pitchDetectionResult: PitchDetectionResult?, audioEvent: AudioEvent?)
    {
        // A missing result is sent as an empty string, not a number.
        val pitch : String = pitchDetectionResult?.pitch?.toString() ?: ""

        if (audioEvent != null)
        {
            calculateEMA(audioEvent)
        }

        listener?.onRecordingCallback(pitch, mEMA.toString())
    }

    fun setListener(listener: AudioPlayerNativeListener?)
    {
        this.listener = listener
    }

    private fun calculateEMA(audioEvent: AudioEvent)
    {
        val buffer = audioEvent.floatBuffer
        val rms = calculateRMS(buffer)
        // Silence, where RMS is 0, is floored at -100 dB instead of negative infinity.
        val db = if (rms > 0) (20 * log10(rms)) else -100.0 // calculating decibels from rms
        mEMA = (mEMA * (1.0 - EMA_FILTER)) + (EMA_FILTER * db)
    }

    // An empty buffer divides 0 by 0 and yields NaN; NaN > 0 is false, so calculateEMA then uses
    // -100 dB.
    fun calculateRMS(buffer: FloatArray): Double
    {
        var rms = 0.0
        for (i in buffer.indices)
        {
            rms += buffer[i] * buffer[i] // calculate squared magnitude of each buffer index
        }
        rms /= buffer.size // calculate means of all squared mags
        rms = Math.sqrt(rms) // calculate square root of mean

        return rms
    }
}
