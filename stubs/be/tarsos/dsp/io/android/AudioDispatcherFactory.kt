/*
 * Replacement for TarsosDSP's Android microphone factory, which no registry serves. It records the
 * default microphone through android.media.AudioRecord and hands the samples to TarsosDSP's own
 * AudioDispatcher.
 */
package be.tarsos.dsp.io.android

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import be.tarsos.dsp.AudioDispatcher
import be.tarsos.dsp.io.TarsosDSPAudioFormat
import be.tarsos.dsp.io.TarsosDSPAudioInputStream

object AudioDispatcherFactory
{
    @JvmStatic
    fun fromDefaultMicrophone(sampleRate: Int, audioBufferSize: Int, bufferOverlap: Int): AudioDispatcher
    {
        val minBufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        // Two bytes per 16-bit sample.
        val bufferSize = maxOf(minBufferSize, audioBufferSize * 2)
        val record = AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize)
        record.startRecording()

        val format = TarsosDSPAudioFormat(sampleRate.toFloat(), 16, 1, true, false)
        return AudioDispatcher(AudioRecordInputStream(record, format), audioBufferSize, bufferOverlap)
    }
}

/**
 * Reads PCM bytes from an AudioRecord. Closing it stops and releases the recorder.
 */
private class AudioRecordInputStream(private val record: AudioRecord, private val format: TarsosDSPAudioFormat) : TarsosDSPAudioInputStream
{
    // AudioRecord reports errors as negative codes; the dispatcher takes -1 as the end of the stream.
    override fun read(b: ByteArray, off: Int, len: Int): Int = maxOf(record.read(b, off, len), -1)

    override fun skip(n: Long): Long = read(ByteArray(n.toInt()), 0, n.toInt()).toLong()

    override fun close()
    {
        record.stop()
        record.release()
    }

    override fun getFormat(): TarsosDSPAudioFormat = format

    // A live microphone has no known length.
    override fun getFrameLength(): Long = -1
}
