/*
 * Runs a locally installed vision model through native calls, keeping every native call on one
 * background thread and handing progress and results back to the main thread. generate and
 * selfTest both mark the model as working, load weights through loadIfNeeded only when the
 * installed model differs from loadedTier, then post their result and schedule unloadLater. The
 * initialised and loadedTier flags are read and written inside worker tasks. ensureInit must run
 * before nativeLoad, and weights must load before nativeGenerate.
 */
package com.beltalor.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File
import java.util.concurrent.Executors

/**
 * The bundled on-device AI engine. Runs the installed model locally through the native
 * `beltalor_vision` library.
 *
 * Photos are read in the same model call as the structured draft. While the model works
 * on the photos, native calls [NativeProgress] back and we surface that as progress, so
 * a long wait never looks frozen.
 */
object VisionEngine {

    /**
     * When ok is false, error carries the message and content stays empty; seconds is set only on
     * success.
     */
    data class Answer(val ok: Boolean, val content: String = "", val error: String = "",
                      val seconds: Double = 0.0)

    /**
     * Becomes true once the library is loaded and nativeInit has run, and is never reset, so an
     * unload leaves it true.
     */
    private var initialised = false
    /**
     * Id of the model whose weights are currently loaded, or null when none are loaded or the last
     * load failed.
     */
    private var loadedTier: String? = null

    /**
     * One worker thread owns the native context, so concurrent calls queue instead of
     * colliding. Thread priority is slightly lowered so a run never starves the UI thread.
     */
    private val worker = Executors.newSingleThreadExecutor { r ->
        Thread(r, "beltalor-ai").apply { priority = Thread.NORM_PRIORITY - 1 }
    }
    /**
     * Posts every callback and the delayed unload; removeCallbacks only cancels it because
     * unloadLater is one shared Runnable instance.
     */
    private val main = Handler(Looper.getMainLooper())

    // Frees the loaded weights shortly after the last use so the model doesn't sit in
    // memory for the rest of the session.
    private val unloadLater = Runnable { worker.execute { if (initialised) nativeUnload(); loadedTier = null } }

    /**
     * The implementations in generate turn each call into a post to the main thread.
     */
    interface NativeProgress {
        fun photos(done: Int, of: Int)
        fun text(soFar: String)
    }

    private external fun nativeInit(nativeLibDir: String)
    private external fun nativeLoad(model: String, mmproj: String, threads: Int, nCtx: Int): String
    private external fun nativeGenerate(prompt: String, schema: String,
                                        maxTokens: Int, images: Array<ByteArray>,
                                        progress: NativeProgress): String
    private external fun nativeUnload()

    private fun ensureInit(ctx: Context) {
        if (initialised) return
        System.loadLibrary("beltalor_vision")
        // The native side is told the directory the app's .so files are extracted to.
        nativeInit(ctx.applicationInfo.nativeLibraryDir)
        initialised = true
    }

    /**
     * With 8 cores this gives 6 threads, with 4 cores it is raised to 2, and with 12 cores it is
     * capped at 6.
     */
    private fun threads(): Int =
        // Leave two cores free, using between 2 and 6 threads.
        (Runtime.getRuntime().availableProcessors() - 2).coerceIn(2, 6)

    /** Loads the selected model's weights. Returns a user-facing error, or "". */
    private fun loadIfNeeded(ctx: Context, onProgress: (String) -> Unit): String {
        val model = DeviceAi.installedModel(ctx)
            ?: return "The AI isn't set up on this phone yet."
        // A matching id means the weights are already resident, so native code is skipped.
        if (loadedTier == model.id) return ""
        // Cleared before loading so that a failed load leaves no stale id behind.
        loadedTier = null
        onProgress("Starting the AI on this phone…")
        ensureInit(ctx)
        val modelPath = File(DeviceAi.modelDir(ctx), model.modelFile).path
        val mmprojPath = File(DeviceAi.modelDir(ctx), model.mmprojFile).path
        // Uses a context size of 4096; an empty return means success, anything else is the error
        // text.
        val err = nativeLoad(modelPath, mmprojPath, threads(), 4096)
        if (err.isEmpty()) loadedTier = model.id
        return err
    }

    /**
     * Drafts a structured answer for [prompt] following [schema], reading [photos] in the
     * same call.
     *
     * [onProgress] tells the UI which phase we are in; [onStep] carries the per-photo
     * counters and the text so far. Both are delivered on the main thread. The result
     * comes back via [onDone], also on the main thread. The weights are kept loaded for
     * five minutes afterwards, so back-to-back calls don't pay the load again.
     */
    fun generate(
        ctx: Context,
        prompt: String,
        schema: String,
        maxTokens: Int,
        photos: List<ByteArray>,
        onProgress: (String) -> Unit,
        onStep: (phase: String, done: Int, of: Int, detail: String) -> Unit,
        onDone: (Answer) -> Unit,
    ) {
        // Cancels a pending unload so weights from an earlier call stay loaded while this call
        // waits in the queue.
        main.removeCallbacks(unloadLater)
        worker.execute {
            val started = System.nanoTime()
            // Marks the installed model as busy; it is cleared further down even on failure,
            // because every exception is caught.
            DeviceAi.working(ctx, DeviceAi.installedModel(ctx))
            val answer = try {
                val loadError = loadIfNeeded(ctx) { msg -> main.post { onProgress(msg) } }
                if (loadError.isNotEmpty()) Answer(false, error = loadError)
                else {
                    main.post { onProgress("Looking at ${photos.size} photo(s) on this phone. " +
                        "This takes a minute or two…") }
                    val result = nativeGenerate(
                        prompt, schema, maxTokens, photos.toTypedArray(),
                        object : NativeProgress {
                            override fun photos(done: Int, of: Int) {
                                main.post { onStep("photos", done, of, "") }
                            }
                            override fun text(soFar: String) {
                                main.post { onStep("text", 0, 0, soFar) }
                            }
                        })
                    // Native code reports failure inline with this prefix, which is stripped to
                    // leave only the message.
                    if (result.startsWith("!error: ")) {
                        Answer(false, error = result.removePrefix("!error: "))
                    } else {
                        // The time is measured from when the worker task began, so it includes any
                        // model load.
                        Answer(true, content = result,
                               seconds = (System.nanoTime() - started) / 1e9)
                    }
                }
            } catch (t: Throwable) {
                // Catching Throwable also covers a failed library load, using the class name when
                // there is no message.
                Answer(false, error = "The AI couldn't run on this phone (${t.message ?: t.javaClass.simpleName}).")
            }
            DeviceAi.working(ctx, null)
            main.post { onDone(answer) }
            // Free the weights five minutes after the last use.
            main.postDelayed(unloadLater, 5 * 60_000L)
        }
    }

    /** Loads the model afresh and reports the load error, or "" if it came up. */
    fun selfTest(ctx: Context, onDone: (String) -> Unit) {
        worker.execute {
            DeviceAi.working(ctx, DeviceAi.installedModel(ctx))
            val status = try {
                // Clearing the id forces nativeLoad to run even when the same model is already
                // loaded.
                loadedTier = null
                loadIfNeeded(ctx) { }
            } catch (t: Throwable) {
                t.message ?: "error"
            }
            DeviceAi.working(ctx, null)
            main.post { onDone(status) }
            // Unloads after one minute rather than the five minutes used after generate.
            main.postDelayed(unloadLater, 60_000L)
        }
    }

    /** Frees the weights now. */
    fun release() {
        main.removeCallbacks(unloadLater)
        // Runs on the worker, so the unload waits behind any run in progress instead of freeing
        // weights mid-run.
        worker.execute { if (initialised) nativeUnload(); loadedTier = null }
    }
}
