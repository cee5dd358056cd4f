/*
 * Plays call ringtones, an outgoing-call ringback tone and message sounds from one singleton that
 * holds at most one active source in its Ringtone, MediaPlayer and AudioTrack fields. Every play
 * entry point first calls stopRingtone, which stops and releases whatever is held. The ringtone
 * and ringback paths run prepareRingtoneAudio, which saves audio mode, speakerphone state and ring
 * volume before changing them; only stopRingtone puts them back. Synthesized tones run on a worker
 * thread that writes sine PCM through writeTone and writeSilence and loops while a volatile flag,
 * cleared by stopRingtone, stays set.
 */
package com.example.service

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaPlayer
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.util.Log
import kotlin.concurrent.thread

object RingtonePlayer {
    private var ringtone: Ringtone? = null
    private var mediaPlayer: MediaPlayer? = null
    private var audioTrack: AudioTrack? = null
    @Volatile
    private var isPlayingCustomSynth = false
    private var synthThread: Thread? = null
    private var audioManager: AudioManager? = null
    private var previousAudioMode: Int? = null
    private var previousSpeakerphoneState: Boolean? = null
    private var previousRingVolume: Int? = null
    /**
     * The listener ignores focus changes. It is kept in a field because abandonAudioFocus must get
     * the same instance that requestAudioFocus got.
     */
    private val audioFocusChangeListener =
        AudioManager.OnAudioFocusChangeListener { }

    fun playRingtone(context: Context, type: RingtoneType) {
        stopRingtone() // Ensure any current ringtone stops
        
        try {
            // Runs before any source starts so the pre-ringing mode, speaker and volume are saved
            // for stopRingtone to restore; its own failures are logged inside it and do not block
            // playback.
            prepareRingtoneAudio(context)

            when (type) {
                RingtoneType.NATIVE_SYSTEM -> {
                    val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                    ringtone = RingtoneManager.getRingtone(context.applicationContext, uri)
                    ringtone?.audioAttributes = AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                    ringtone?.play()
                }
                RingtoneType.CUSTOM_WHATSAPP -> {
                    // Loops the device's default ringtone
                    val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                    // The player goes into the field before it is configured, so the catch below
                    // can release it if setDataSource or prepare throws; prepare() is synchronous
                    // and blocks the caller until the source is ready.
                    MediaPlayer().also { mediaPlayer = it }.apply {
                        setAudioAttributes(
                            AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .build()
                        )
                        setDataSource(context.applicationContext, uri)
                        isLooping = true
                        setVolume(1.0f, 1.0f)
                        prepare()
                        start()
                    }
                }
                RingtoneType.CUSTOM_SOUND -> {
                    val uriStr = NotificationSettings.getCallRingtoneUri(context)
                    // With no picked URI stored, the default ringtone is used; a stored URI that
                    // cannot be opened fails in setDataSource and ends in the catch below.
                    val uri = if (uriStr != null) {
                        Uri.parse(uriStr)
                    } else {
                        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                    }
                    
                    MediaPlayer().also { mediaPlayer = it }.apply {
                        setAudioAttributes(
                            AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .build()
                        )
                        setDataSource(context.applicationContext, uri)
                        isLooping = true
                        setVolume(1.0f, 1.0f)
                        prepare()
                        start()
                    }
                }
                else -> {
                    // Synthesize custom melodies
                    playSynthesizedMelody(type)
                }
            }
        } catch (e: Exception) {
            // An unreadable URI or a failed prepare ends here with no sound, and the player is
            // released. The mode, speaker and volume changes stay in place until stopRingtone.
            Log.e("RingtonePlayer", "Error playing ringtone: ${e.message}", e)
            mediaPlayer?.release()
            mediaPlayer = null
        }
    }

    fun playOutgoingCallTone(context: Context) {
        stopRingtone()

        try {
            prepareRingtoneAudio(context)
            isPlayingCustomSynth = true
            synthThread = thread {
                val sampleRate = 22050
                val channelConfig = AudioFormat.CHANNEL_OUT_MONO
                val audioFormat = AudioFormat.ENCODING_PCM_16BIT
                val bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat)

                var mAudioTrack: AudioTrack? = null
                try {
                    // STREAM_RING ties loudness to the ring volume that prepareRingtoneAudio may
                    // have raised.
                    mAudioTrack = AudioTrack(
                        AudioManager.STREAM_RING,
                        sampleRate,
                        channelConfig,
                        audioFormat,
                        bufferSize,
                        AudioTrack.MODE_STREAM
                    )
                    // Published to the field so stopRingtone on another thread can stop and
                    // release the track; the local copy is what the finally releases.
                    audioTrack = mAudioTrack
                    mAudioTrack.play()

                    while (isPlayingCustomSynth && !Thread.currentThread().isInterrupted) {
                        // One cycle at 22050 Hz: 425 Hz for 260 ms (5733 samples), 140 ms silence,
                        // the tone again, then 1450 ms silence (31972 samples), 2110 ms in all;
                        // the flag and the interrupt status are checked once per cycle.
                        writeTone(mAudioTrack, sampleRate, 425.0, 260, 22000)
                        writeSilence(mAudioTrack, sampleRate, 140)
                        writeTone(mAudioTrack, sampleRate, 425.0, 260, 22000)
                        writeSilence(mAudioTrack, sampleRate, 1450)
                    }
                } catch (e: Exception) {
                    Log.e("RingtonePlayer", "Erro no tom de chamada: ${e.message}")
                } finally {
                    mAudioTrack?.release()
                }
            }
        } catch (e: Exception) {
            // This catch covers only preparing audio and starting the thread; errors inside the
            // worker are caught and logged there.
            Log.e("RingtonePlayer", "Error playing outgoing call tone: ${e.message}", e)
        }
    }

    /**
     * Unlike the ringtone paths, this never calls prepareRingtoneAudio, so mode, speaker and ring
     * volume stay as they are; the stopRingtone call still restores any settings a running
     * ringtone had saved.
     */
    fun playMessageSound(context: Context, type: MessageSoundType) {
        stopRingtone() // Stop any currently playing sounds first
        try {
            when (type) {
                MessageSoundType.SYSTEM_DEFAULT, MessageSoundType.CUSTOM_SOUND -> {
                    val uriStr = NotificationSettings.getMessageSoundUri(context)
                    val uri = if (uriStr != null) {
                        Uri.parse(uriStr)
                    } else {
                        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                    }
                    
                    MediaPlayer().also { mediaPlayer = it }.apply {
                        setAudioAttributes(
                            AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .build()
                        )
                        setDataSource(context.applicationContext, uri)
                        // Non-looping is what stopMessageSound relies on to tell this player apart
                        // from a ringtone player.
                        isLooping = false
                        setVolume(1.0f, 1.0f)
                        prepare()
                        start()
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("RingtonePlayer", "Error playing message sound: ${e.message}", e)
            mediaPlayer?.release()
            mediaPlayer = null
        }
    }

    /**
     * Stops only the one-shot message sound: ringtones loop, so a call that started ringing since
     * keeps ringing.
     */
    fun stopMessageSound() {
        try {
            // A looping player is left untouched; a non-looping one is stopped if still playing
            // and released, and a finished one is released too.
            mediaPlayer?.takeIf { !it.isLooping }?.apply {
                if (isPlaying) stop()
                release()
                mediaPlayer = null
            }
        } catch (e: Exception) {
            Log.e("RingtonePlayer", "Error stopping message sound: ${e.message}", e)
        }
    }

    private fun prepareRingtoneAudio(context: Context) {
        val mgr = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        audioManager = mgr
        // Values are read before any change. Callers run stopRingtone first, which clears the
        // saved fields, so these are the pre-ringing values.
        previousAudioMode = mgr.mode
        previousSpeakerphoneState = mgr.isSpeakerphoneOn
        previousRingVolume = mgr.getStreamVolume(AudioManager.STREAM_RING)
        try {
            mgr.mode = AudioManager.MODE_RINGTONE
            mgr.isSpeakerphoneOn = true
            // The target is 85% of the ring stream's maximum, truncated and at least 1: a maximum
            // of 7 gives 5.95, so 5; a maximum of 15 gives 12; a maximum of 1 gives 0, raised to
            // 1.
            val targetRingVolume = (mgr.getStreamMaxVolume(AudioManager.STREAM_RING) * 0.85f).toInt().coerceAtLeast(1)
            val currentRingVolume = mgr.getStreamVolume(AudioManager.STREAM_RING)
            if (currentRingVolume < targetRingVolume) {
                mgr.setStreamVolume(AudioManager.STREAM_RING, targetRingVolume, 0)
            }
            mgr.requestAudioFocus(
                audioFocusChangeListener,
                AudioManager.STREAM_RING,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
            )
        } catch (e: Exception) {
            // A failure part way leaves earlier changes applied, but the previous values were
            // already saved, so stopRingtone still restores them.
            Log.e("RingtonePlayer", "Error preparing ringtone audio: ${e.message}", e)
        }
    }

    private fun playSynthesizedMelody(type: RingtoneType) {
        isPlayingCustomSynth = true
        
        // Define frequencies (Hz) and durations for each custom tone
        val (notes, noteDurationMs) = when (type) {
            RingtoneType.DIGITAL_WAVE -> // "Digital Wave Electro"
                listOf(523.25, 659.25, 783.99, 1046.50) to 180
            RingtoneType.MARIMBA_RETRO -> // "Marimba Synth Flow"
                listOf(440.0, 554.37, 659.25, 880.0) to 180
            RingtoneType.BELL_PULSE -> // "Bell Pulse Chime"
                listOf(587.33, 880.0, 1174.66, 880.0) to 180
            RingtoneType.ACOUSTIC_MELODY -> // "Acoustic Ring Melody"
                listOf(329.63, 392.0, 493.88, 659.25) to 180
            RingtoneType.CYBER_PHONE -> // "Cyber Call Neon"
                listOf(783.99, 987.77, 1318.51, 1567.98) to 180
            RingtoneType.FUTURE_RETRO -> // "Future Retro 80s"
                listOf(261.63, 329.63, 392.0, 523.25) to 180
            else -> listOf(440.0, 880.0) to 180
        }

        synthThread = thread {
            val sampleRate = 22050
            val channelConfig = AudioFormat.CHANNEL_OUT_MONO
            val audioFormat = AudioFormat.ENCODING_PCM_16BIT
            val bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat)

            var mAudioTrack: AudioTrack? = null
            try {
                mAudioTrack = AudioTrack(
                    AudioManager.STREAM_RING,
                    sampleRate,
                    channelConfig,
                    audioFormat,
                    bufferSize,
                    AudioTrack.MODE_STREAM
                )
                audioTrack = mAudioTrack
                mAudioTrack.play()

                while (isPlayingCustomSynth) {
                    // Each note is 180 ms of tone (3969 samples) at amplitude 28000, followed by a
                    // 180 ms sleep, and each pass ends with a 400 ms pause; for four notes the
                    // loop sleeps 4 × 180 + 400 = 1120 ms per pass on top of time spent in writes.
                    for (freq in notes) {
                        if (!isPlayingCustomSynth) break
                        writeTone(mAudioTrack, sampleRate, freq, noteDurationMs, 28000)
                        Thread.sleep(noteDurationMs.toLong())
                    }
                    // Pause between loops
                    if (isPlayingCustomSynth) {
                        // An interrupt from stopRingtone during either sleep throws
                        // InterruptedException, which is caught and logged below before finally
                        // releases the track.
                        Thread.sleep(400)
                    }
                }
            } catch (e: Exception) {
                Log.e("RingtonePlayer", "Erro no sintetizador: ${e.message}")
            } finally {
                mAudioTrack?.release()
            }
        }
    }

    private fun writeTone(audioTrack: AudioTrack, sampleRate: Int, freq: Double, durationMs: Int, amplitude: Int) {
        // The sample count is rate times seconds, truncated: at 22050 Hz, 180 ms gives 3969 and
        // 260 ms gives 5733.
        val numSamples = (sampleRate * (durationMs / 1000.0)).toInt()
        val buffer = ShortArray(numSamples)
        
        for (i in 0 until numSamples) {
            // Apply fade in/out envelope
            val fadeIn = (i.toDouble() / (sampleRate * 0.015)).coerceIn(0.0, 1.0)
            val fadeOut = ((numSamples - i).toDouble() / (sampleRate * 0.025)).coerceIn(0.0, 1.0)
            val envelope = Math.min(fadeIn, fadeOut)
            
            // sampleRate / freq is the period in samples, so the sine completes one cycle per
            // period; 440 Hz at 22050 Hz gives about 50.1 samples per cycle.
            val sineValue = Math.sin(2.0 * Math.PI * i / (sampleRate.toDouble() / freq))
            // The envelope is at most 1, so each sample stays within ±amplitude, which fits a
            // Short for the amplitudes passed here, 22000 and 28000.
            buffer[i] = (sineValue * amplitude * envelope).toInt().toShort()
        }
        audioTrack.write(buffer, 0, numSamples)
    }

    private fun writeSilence(audioTrack: AudioTrack, sampleRate: Int, durationMs: Int) {
        val numSamples = (sampleRate * (durationMs / 1000.0)).toInt()
        // A new ShortArray is all zeros, which is silence in 16-bit PCM.
        val buffer = ShortArray(numSamples)
        audioTrack.write(buffer, 0, numSamples)
    }

    fun stopRingtone() {
        try {
            // The flag is cleared before the interrupt, so the worker sees it false once woken and
            // leaves its loop. The thread is not joined, so it may finish shortly after this
            // returns.
            isPlayingCustomSynth = false
            synthThread?.interrupt()
            synthThread = null

            // Errors from stop or release are swallowed so the rest of the teardown still runs;
            // the worker's finally also releases this same track.
            audioTrack?.apply {
                try {
                    stop()
                    release()
                } catch (e: Exception) {}
            }
            audioTrack = null

            ringtone?.apply {
                if (isPlaying) stop()
            }
            ringtone = null

            mediaPlayer?.apply {
                if (isPlaying) stop()
                release()
            }
            mediaPlayer = null
            // Restore runs only if prepareRingtoneAudio stored a manager: ring volume, then
            // speakerphone, then mode, then focus is given up. The saved values are cleared
            // afterwards, so a later call restores nothing stale.
            audioManager?.apply {
                try {
                    previousRingVolume?.let { setStreamVolume(AudioManager.STREAM_RING, it, 0) }
                    previousSpeakerphoneState?.let { isSpeakerphoneOn = it }
                    previousAudioMode?.let { mode = it }
                    abandonAudioFocus(audioFocusChangeListener)
                } catch (e: Exception) {
                    Log.e("RingtonePlayer", "Error restoring ringtone audio: ${e.message}", e)
                }
            }
            audioManager = null
            previousAudioMode = null
            previousSpeakerphoneState = null
            previousRingVolume = null
        } catch (e: Exception) {
            Log.e("RingtonePlayer", "Error stopping ringtone: ${e.message}", e)
        }
    }
}
