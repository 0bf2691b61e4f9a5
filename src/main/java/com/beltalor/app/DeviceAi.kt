/*
 * Chooses which on-device vision model this phone can run, and keeps that model's install and run
 * state in the "beltalor" shared preferences. A fixed catalogue is built through model(), which
 * derives each model's memory threshold; each entry holds a main file and a helper file with
 * pinned sizes and hashes. check() reads total memory, free storage and the 64-bit processor
 * types, filters the catalogue with fitting() and picks a suggestion. The keys ai_trying and
 * ai_working are stamped with a per-process id, so that installedModel() and closedWhileWorking()
 * can tell marks left by an earlier process from marks set by this one.
 */
package com.beltalor.app

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.StatFs
import java.io.File
import java.util.UUID

/** Works out which on-phone model fits this device, and keeps track of its download. */
object DeviceAi {
    /** Whether setup has been asked about during this process. */
    var setupAsked = false

    // ---- Model catalogue ----------------------------------------------------
    // Each model is one GGUF file plus a small helper it loads with (mmproj),
    // both fetched from the model maker's Hugging Face repository.
    //
    // Each model is pinned to a repository revision.

    data class Model(
        val id: String,
        val label: String,
        val maker: String,
        val about: String,
        /** Built and sold with at least this much memory. */
        val soldGb: Int,
        /** Below this it does not fit. */
        val minGb: Double,
        val repo: String,
        val version: String,
        val modelUrl: String,
        val modelFile: String,
        val modelSize: Long,
        val modelSha: String,
        val mmprojUrl: String,
        val mmprojFile: String,
        val mmprojSize: Long,
        val mmprojSha: String,
    ) {
        /**
         * Size of both files together. For BEST, 2,497,281,664 + 453,974,304 = 2,951,255,968
         * bytes.
         */
        val totalBytes get() = modelSize + mmprojSize
        /**
         * The main file always comes first and the helper second; isDownloaded and remove go
         * through this list.
         */
        val files get() = listOf(
            Part(modelUrl, modelFile, modelSize, modelSha),
            Part(mmprojUrl, mmprojFile, mmprojSize, mmprojSha),
        )
        /** Getting the file from its maker, at the pinned revision. */
        fun url(p: Part) = "https://huggingface.co/$repo/resolve/$version/${p.remote}"
    }

    /**
     * remote is the name in the repository and file is the name in the models folder. They differ
     * only where model() is given its own mmprojFile, as for QWEN35.
     */
    data class Part(val remote: String, val file: String, val size: Long, val sha: String)

    /**
     * Sold size 12 means this model needs 11.0 GB of reported memory.
     */
    val BEST = model("best", "Qwen3-VL 4B", "Alibaba", "Our pick for phones with 12 GB of memory or more.", 12,
        "Qwen/Qwen3-VL-4B-Instruct-GGUF", "1cd86afb9a95c410a6038ab3b40d8b578c892266",
        "Qwen3VL-4B-Instruct-Q4_K_M.gguf", 2_497_281_664L,
        "66358cb18bb6b3b1b6675aa412c7a88ef01d228f481184d13668e5201c730a0a",
        "mmproj-Qwen3VL-4B-Instruct-Q8_0.gguf", 453_974_304L,
        "30ba2c7dd3127a4561b6cba9d13d0f711c91bdb38742e2f56d73c8cb596bd06d")

    /**
     * Sold size 8 means this model needs 7.0 GB of reported memory.
     */
    val FAST = model("fast", "Qwen3-VL 2B", "Alibaba", "Our pick for phones with 8 GB of memory.", 8,
        "Qwen/Qwen3-VL-2B-Instruct-GGUF", "52d6c8ffea26cc873ac5ad116f8631268d7eb503",
        "Qwen3VL-2B-Instruct-Q4_K_M.gguf", 1_107_409_952L,
        "089d75c52f4b7ffc56ba998ffc50aae89fcafc755f9e7208aacca281dca6c2ae",
        "mmproj-Qwen3VL-2B-Instruct-Q8_0.gguf", 445_053_216L,
        "f9a68fabba69c3b81e153367b2c7521030b0fa8bb0de400c9599c8e6725f9c82")

    /** The smallest one. For older phones, with a warning that it misses more. */
    val SMALL = model("minicpm-v-4.6", "MiniCPM-V 4.6", "OpenBMB",
        "The smallest one, for phones with less memory. It misses more details than the others, so check everything.", 6,
        "ggml-org/MiniCPM-V-4.6-GGUF", "1d73353fab60fe6040ab73eb1e457e2aab210100",
        "MiniCPM-V-4.6-Q4_K_M.gguf", 529_101_536L,
        "b1a5aa76b5ef039c2e579272ea33d4bbed7e79b49bb3ff1efdb23316d6af5199",
        "mmproj-MiniCPM-V-4.6-Q8_0.gguf", 727_954_528L,
        "3d8249cdd0e1cb699644eb021fbcc04320aad89fa5dc9234ef94db0846556581")

    /**
     * Its helper file has a generic name in the repository, so it is stored
     * locally under a name of its own.
     */
    private val QWEN35 = model("qwen3.5-2b", "Qwen3.5-2B", "Alibaba",
        "A newer small model. Check the size it fills in.", 8,
        "unsloth/Qwen3.5-2B-GGUF", "f6d5376be1edb4d416d56da11e5397a961aca8ae",
        "Qwen3.5-2B-Q4_K_M.gguf", 1_280_835_840L,
        "aaf42c8b7c3cab2bf3d69c355048d4a0ee9973d48f16c731c0520ee914699223",
        "mmproj-F16.gguf", 668_227_264L,
        "7035e9cb8d7c6a9681d07eef9a364783e86ea4cd73faab2eabb4f43a101830c7",
        mmprojFile = "mmproj-Qwen3.5-2B-F16.gguf")

    /**
     * Same memory step as BEST, 11.0 GB, but suggested() never picks it.
     */
    private val E2B = model("gemma-4-e2b", "Gemma 4 E2B", "Google", "Google's smaller Gemma 4 model.", 12,
        "ggml-org/gemma-4-E2B-it-GGUF", "2a8538c2e2d4687953a86c422c7c623cfd022880",
        "gemma-4-E2B-it-Q4_0.gguf", 2_841_481_184L,
        "8e30dff3ac4c8434c49a7036fa15564bdbb6044e42bf04550bf1a096ad7e6a52",
        "mmproj-gemma-4-E2B-it-Q8_0.gguf", 557_368_096L,
        "042cc2561806cd3b5cb5efb25cab76911e3100c43cc09d854904f921924b1429")

    /**
     * The only model at the 16 GB step, so it needs 14.5 GB.
     */
    private val E4B = model("gemma-4-e4b", "Gemma 4 E4B", "Google", "Google's larger Gemma 4 model, and the biggest download.", 16,
        "ggml-org/gemma-4-E4B-it-GGUF", "8903cb408c7df39cde2ed15fac397e6d7be92951",
        "gemma-4-E4B-it-Q4_0.gguf", 4_590_807_392L,
        "a555b900214b477d8880e7832e0b8925e139b0159640036b09fe472b6f2097f2",
        "mmproj-gemma-4-E4B-it-Q8_0.gguf", 559_874_848L,
        "9257f21a0f5358204b4a612cff83fad2e56412f4f607f0049331ce60c0cf9d34")

    /** Every offered model, those needing the most memory first. */
    val ALL = listOf(E4B, BEST, E2B, FAST, QWEN35, SMALL)

    /**
     * The main file's local name is always its repository name; only the helper's local name can
     * be overridden.
     */
    private fun model(
        id: String, label: String, maker: String, about: String, soldGb: Int,
        repo: String, version: String,
        modelUrl: String, modelSize: Long, modelSha: String,
        mmprojUrl: String, mmprojSize: Long, mmprojSha: String,
        mmprojFile: String = mmprojUrl,
    ) = Model(
        id, label, maker, about, soldGb,
        // Memory needed, stepped by the memory the phone was sold with.
        minGb = when {
            // Each step lies below its sold size, so a phone sold with 12 GB that reports 11.4 GB
            // still passes the 11.0 check.
            soldGb >= 16 -> 14.5
            soldGb >= 12 -> 11.0
            // A sold size of 6, as for SMALL, falls through to 5.2.
            soldGb >= 8 -> 7.0
            else -> 5.2
        },
        repo = repo, version = version,
        modelUrl = modelUrl, modelFile = modelUrl, modelSize = modelSize, modelSha = modelSha,
        mmprojUrl = mmprojUrl, mmprojFile = mmprojFile, mmprojSize = mmprojSize, mmprojSha = mmprojSha,
    )

    /**
     * A null or unknown id matches no model and returns null, so a cleared or stale preference
     * reads as no model.
     */
    fun byId(id: String?): Model? = ALL.firstOrNull { it.id == id }

    /** Where downloaded models live: the app's external storage if there is
     *  one, otherwise its internal storage. */
    fun modelDir(ctx: Context): File =
        File(ctx.getExternalFilesDir(null) ?: ctx.filesDir, "models").apply { mkdirs() }

    // ---- Check ----------------------------------------------------------------

    data class Check(
        val model: Model?,
        val models: List<Model>,
        val ramGb: Double,
        val freeGb: Double,
        val cores: Int,
        val reason: String,
    )

    fun check(ctx: Context): Check {
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val mem = ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }
        /**
         * Memory is counted in decimal GB: a totalMem of 7,600,000,000 bytes gives 7.6.
         */
        val ramGb = mem.totalMem / 1e9
        /**
         * Free space is measured on the volume of the models folder, which modelDir() creates if
         * it is missing.
         */
        val freeGb = StatFs(modelDir(ctx).path).availableBytes / 1e9
        /**
         * Only these two 64-bit processor types count. A phone listing neither gets an empty model
         * list.
         */
        val abiOk = Build.SUPPORTED_64_BIT_ABIS.any { it == "arm64-v8a" || it == "x86_64" }
        /**
         * Example: with ramGb 7.6 and a supported processor, the list is FAST, QWEN35 and SMALL,
         * kept in ALL's order.
         */
        val models = fitting(ramGb, abiOk)
        /**
         * An unsupported processor is reported ahead of low memory, and reason stays empty
         * whenever any model fits.
         */
        val reason = when {
            !abiOk -> "This phone's processor isn't supported by the on-phone AI."
            // The message quotes SMALL's sold size of 6 GB, while fitting() tests against its 5.2
            // GB threshold.
            models.isEmpty() -> "The on-phone AI needs at least ${SMALL.soldGb} GB of memory; this phone has %.1f GB.".format(ramGb)
            else -> ""
        }
        /**
         * For the 7.6 GB list above, suggested() returns FAST; for an empty list it returns null.
         */
        return Check(suggested(models), models, ramGb, freeGb,
            Runtime.getRuntime().availableProcessors(), reason)
    }

    /** The models whose memory need this phone meets; none if its processor
     *  isn't supported. */
    fun fitting(ramGb: Double, abiOk: Boolean): List<Model> =
        if (abiOk) ALL.filter { ramGb >= it.minGb } else emptyList()

    /** The first of BEST, FAST and SMALL that is among the given models. */
    fun suggested(models: List<Model>): Model? =
        listOf(BEST, FAST, SMALL).firstOrNull { it in models }

    /** Free storage short of what installing this model needs, with 1 GB to
     *  spare, in GB. */
    fun storageShort(m: Model, freeGb: Double): Double =
        (m.totalBytes / 1e9 + 1.0 - freeGb).coerceAtLeast(0.0)

    // ---- Download state -------------------------------------------------------

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences("beltalor", Context.MODE_PRIVATE)

    /** Every file of the model is there at its expected size. */
    fun isDownloaded(ctx: Context, m: Model): Boolean =
        m.files.all { File(modelDir(ctx), it.file).length() == it.size }

    /** The installed model, if all its files are there. A try-out left behind
     *  by an earlier run is first rolled back to the model it replaced. */
    fun installedModel(ctx: Context): Model? {
        // Stored as "<run> <id of the model before>".
        val trying = prefs(ctx).getString("ai_trying", null)
        // A try-out begun by this process is left alone; only a mark stamped with another run's id
        // is undone. With a stored "<old run> fast", ai_tier goes back to fast. With "<old run> "
        // the empty remainder becomes null, and putting a null string removes ai_tier.
        if (trying != null && trying.substringBefore(' ') != thisRun) {
            // Left by an earlier run that never finished the try-out.
            prefs(ctx).edit()
                .putString("ai_tier", trying.substringAfter(' ').ifEmpty { null })
                .remove("ai_trying").commit()
        }
        // Even with a tier recorded, a model whose files are missing or of another length reads as
        // not installed.
        val m = byId(prefs(ctx).getString("ai_tier", null))
        // File.length() returns 0 for a missing file, and every pinned size is larger, so a
        // missing file fails the check.
        return m?.takeIf { isDownloaded(ctx, it) }
    }

    /** Identifies this run of the process, to tell its state from that of
     *  earlier runs. */
    private val thisRun = UUID.randomUUID().toString()

    /** Makes [m] the active model while remembering the one it replaces, so an
     *  unfinished try-out can be undone. */
    fun tryOut(ctx: Context, m: Model, before: Model?) {
        // commit() writes synchronously, so both keys are stored before the call returns. If the
        // process ends before tried() is called, installedModel() in the next run restores the
        // earlier model.
        prefs(ctx).edit()
            .putString("ai_tier", m.id)
            .putString("ai_trying", "$thisRun ${before?.id.orEmpty()}")
            .commit()
    }

    /** Ends a try-out, keeping the given model, or none. */
    fun tried(ctx: Context, keep: Model?) {
        // A null keep removes ai_tier, so no model stays active after the try-out ends.
        prefs(ctx).edit().putString("ai_tier", keep?.id).remove("ai_trying").commit()
    }

    /** Records [m] as the installed model, or none. */
    fun markInstalled(ctx: Context, m: Model?) =
        prefs(ctx).edit().putString("ai_tier", m?.id).apply()

    /** Deletes the model's files, partial downloads included. If it is the
     *  active model, the engine is released and no model stays active. */
    fun remove(ctx: Context, m: Model) {
        // Only the active model triggers the release and the clearing of ai_tier; removing any
        // other model just deletes its files.
        if (prefs(ctx).getString("ai_tier", null) == m.id) {
            VisionEngine.release()
            // ai_tier is cleared before the files are deleted, so the preference never names a
            // model whose files are being removed.
            markInstalled(ctx, null)
        }
        // Runs whether or not the model was active, and deletes both the main file and the helper.
        m.files.forEach { f ->
            File(modelDir(ctx), f.file).delete()
            // The ".part" file is removed too. Deleting a file that does not exist only returns
            // false, so it is harmless.
            File(modelDir(ctx), f.file + ".part").delete()
        }
    }

    /** Whether the download has been offered before. */
    fun wasOffered(ctx: Context): Boolean =
        prefs(ctx).getBoolean("ai_offered", false)

    /** Remembers that the download has been offered. */
    fun setOffered(ctx: Context) =
        prefs(ctx).edit().putBoolean("ai_offered", true).apply()

    /** The model that was working when an earlier run ended, if any. */
    fun closedWhileWorking(ctx: Context): Model? =
        prefs(ctx).getString("ai_working", null)
            ?.split(" ")?.takeIf { it.size == 2 && it[0] != thisRun }
            ?.let { byId(it[1]) }

    /** Marks [m] as working in this run; null clears the mark. */
    fun working(ctx: Context, m: Model?) {
        // Stored as "<run id> <model id>", which closedWhileWorking() splits on the single space;
        // it ignores marks from this same run. A null model removes the key.
        prefs(ctx).edit()
            .putString("ai_working", m?.let { "$thisRun ${it.id}" })
            .commit()
    }
}
