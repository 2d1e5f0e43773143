/*
 * The two teacher voices and the microphone. LocalTeacherVoice speaks with the device's Turkish
 * TextToSpeech; CloudTeacherVoice plays the voice the server makes for a text (a WAV file of
 * 16-bit mono PCM, sent as base64); FastSpeechInput hears one utterance with SpeechRecognizer.
 */
package com.mimetro.app

import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Base64
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Speaks queued texts with the device engine. onSpeaking follows each utterance, onDone fires
 * after each one, and onUnavailable fires on an engine error.
 */
class LocalTeacherVoice(context: Context, private val onSpeaking: (Boolean) -> Unit, private val onUnavailable: () -> Unit, private val onDone: () -> Unit) {
    /**
     * Stays false until the engine's init callback succeeds. Until then enqueue returns false and
     * stop does nothing.
     */
    private var ready = false
    /**
     * The callback runs after construction finishes, so reading tts inside it is possible.
     * setLanguage results below LANG_AVAILABLE mean missing or unsupported Turkish data.
     */
    private val tts: TextToSpeech = TextToSpeech(context.applicationContext) { status ->
        ready = status == TextToSpeech.SUCCESS && tts.setLanguage(Locale("tr", "TR")) >= TextToSpeech.LANG_AVAILABLE
    }

    /**
     * With QUEUE_ADD several texts can be queued, and each finished utterance calls onDone on its
     * own.
     */
    init {
        tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) = onSpeaking(true)
            override fun onDone(utteranceId: String?) { onSpeaking(false); onDone() }
            @Deprecated("Deprecated in Java") override fun onError(utteranceId: String?) { onSpeaking(false); onUnavailable() }
        })
    }

    /**
     * Returns false when the Turkish voice is not ready or refuses the text.
     */
    fun enqueue(text: String): Boolean = ready && tts.speak(text, TextToSpeech.QUEUE_ADD, null, "merakli-${text.hashCode()}") == TextToSpeech.SUCCESS

    fun stop() { if (ready) tts.stop() }
    fun close() = tts.shutdown()
}

/**
 * Plays one server-made clip at a time. speak stops any earlier job and track first, and the job,
 * the track and the speed are shared between speak, stop and release.
 */
class CloudTeacherVoice(private val context: Context, private val scope: CoroutineScope, private val onSpeaking: (Boolean) -> Unit, private val onError: (String) -> Unit) {
    private var job: Job? = null
    private var track: AudioTrack? = null
    /**
     * Sent with the next request only; changing it does not alter a clip already playing.
     */
    private var speed = 1f

    fun setSpeed(value: Float) { speed = value }

    /**
     * Stops what plays, then plays the text; onDone runs when it ends, also after a failure, so a
     * lesson that waits for the voice goes on.
     */
    fun speak(text: String, onDone: (() -> Unit)? = null) {
        stop()
        job = scope.launch {
            try {
                // The network request and the base64 decoding run on the IO dispatcher; the
                // reply's "audio" field holds the whole WAV file.
                val wav = withContext(Dispatchers.IO) { Base64.decode(NativeApi(SessionStore(context)).request("/mobile/merakli/voice", JSONObject().put("text", text).put("speed", speed.toDouble())).text("audio"), Base64.DEFAULT) }
                // The first 44 bytes are the WAV header, and the sample rate is the little-endian
                // int at byte 24. A reply shorter than 44 bytes throws here and goes to the catch
                // branch.
                val header = ByteBuffer.wrap(wav, 0, 44).order(ByteOrder.LITTLE_ENDIAN)
                val rate = header.getInt(24)
                val pcm = wav.copyOfRange(44, wav.size)
                val player = AudioTrack.Builder().setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                    .setAudioFormat(AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(rate).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                    .setBufferSizeInBytes(pcm.size.coerceAtLeast(2)).setTransferMode(AudioTrack.MODE_STATIC).build()
                track = player
                player.write(pcm, 0, pcm.size)
                onSpeaking(true)
                player.play()
                // 16-bit mono means 2 bytes per sample, so the wait is bytes / (rate × 2) seconds.
                // For example, 48,000 bytes at 24,000 Hz gives 1000 ms. The delay is cancellable,
                // so stop cuts it short.
                delay(pcm.size * 1000L / (rate * 2))
                release()
            } catch (error: Exception) {
                // Cancellation is rethrown, so after stop neither onError nor onDone runs; stop
                // releases the track itself.
                if (error is CancellationException) throw error
                release()
                onError(error.message ?: "Öğretmen sesi çalınamadı.")
            }
            // Reached after both success and failure, so a waiting lesson continues.
            onDone?.invoke()
        }
    }

    /**
     * stop is wrapped because it can throw on a track that never started. The track is always
     * released and cleared, and "not speaking" is reported.
     */
    private fun release() { track?.let { runCatching { it.stop() }; it.release() }; track = null; onSpeaking(false) }

    /**
     * When stopped during the download no track exists yet, so onSpeaking(false) is not sent.
     */
    fun stop() { job?.cancel(); job = null; if (track != null) release() }
}

/**
 * Listens for one Turkish free-form utterance and then tears the recognizer down. Heard text goes
 * to onResult, while silence or any error goes to onIdle.
 */
class FastSpeechInput(private val context: Context, private val onResult: (String) -> Unit, private val onIdle: () -> Unit) {
    private var recognizer: SpeechRecognizer? = null

    /**
     * Returns false when the device has no speech recognition.
     */
    fun start(): Boolean {
        // An earlier recognizer is cancelled first, so only one listens at a time.
        cancel()
        if (!SpeechRecognizer.isRecognitionAvailable(context)) return false
        val listener = object : RecognitionListener {
            // Only the first candidate is used. The recognizer is destroyed before the callback,
            // so the callback may call start again. A blank result counts as idle.
            override fun onResults(results: Bundle?) { val heard = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty(); cancel(); if (heard.isBlank()) onIdle() else onResult(heard) }
            // Every error code is treated the same: no text, back to idle.
            override fun onError(error: Int) { cancel(); onIdle() }
            override fun onReadyForSpeech(params: Bundle?) {}
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(rmsdB: Float) {}
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onEndOfSpeech() {}
            override fun onPartialResults(partialResults: Bundle?) {}
            override fun onEvent(eventType: Int, params: Bundle?) {}
        }
        recognizer = SpeechRecognizer.createSpeechRecognizer(context).apply {
            setRecognitionListener(listener)
            startListening(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).putExtra(RecognizerIntent.EXTRA_LANGUAGE, "tr-TR").putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM))
        }
        return true
    }

    /**
     * Does nothing when no recognizer exists.
     */
    fun cancel() { recognizer?.let { it.cancel(); it.destroy() }; recognizer = null }
}
