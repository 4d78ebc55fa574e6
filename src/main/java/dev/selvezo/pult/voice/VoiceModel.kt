package dev.selvezo.pult.voice

import android.content.Context
import java.io.File

// Where the Vosk model lives under the app's files.
object VoiceModel {

    fun dir(context: Context): File = File(context.filesDir, "vosk-model-small-ru")

    // The model is there when the folder holds the Vosk layout markers.
    fun ready(context: Context): Boolean {
        val d = dir(context)
        return d.isDirectory && File(d, "am/final.mdl").isFile && File(d, "conf/model.conf").isFile
    }
}
