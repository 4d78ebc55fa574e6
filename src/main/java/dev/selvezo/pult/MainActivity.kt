/*
 * Boots a Flutter engine by hand inside a plain Activity and wires Dart's platform channels to
 * native helpers: key storage, biometric-gated keys, device keys, telemetry, APK updates, a relay
 * service, file picking and voice. Channel handlers answer on the main thread, and slow work goes
 * through offMain to one background executor, whose outcome is posted back through the main
 * Handler. Notification taps reach Dart through opened, both at creation and from onNewIntent.
 * Foreground state is pushed to PushHub and Updater on resume and pause, and onDestroy drops
 * listeners before destroying the engine and shutting the executor down.
 */
package dev.selvezo.pult

import android.app.Activity
import android.content.Intent
import android.hardware.biometrics.BiometricManager.Authenticators
import android.hardware.biometrics.BiometricPrompt
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import dev.selvezo.pult.voice.Speaker
import dev.selvezo.pult.voice.VoiceHub
import dev.selvezo.pult.voice.VoiceService
import io.flutter.FlutterInjector
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterJNI
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformViewsController
import java.io.File
import java.util.concurrent.Executors

/// Старт: движок Flutter, каналы к Dart и переходы из уведомлений.
class MainActivity : Activity() {

    /**
     * Built in onCreate before any channel is registered; being lateinit, touching it before
     * onCreate throws.
     */
    private lateinit var engine: FlutterEngine
    /**
     * Channel returned by PushHub.attach; null before onCreate and after onDestroy, and then
     * opened sends nothing.
     */
    private var push: MethodChannel? = null
    private var update: MethodChannel? = null
    /**
     * Result of the pending pick call, answered later from onActivityResult.
     */
    private var picked: MethodChannel.Result? = null
    /**
     * offMain and the Updater listener post through this Handler, so channel results and
     * invokeMethod calls are made on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    /// Установка и чтение файлов идут не на главном потоке.
    private val background = Executors.newSingleThreadExecutor()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val loader = FlutterInjector.instance().flutterLoader()
        loader.startInitialization(this)
        // Initialization must be complete before the engine is built and before findAppBundlePath
        // is read for the entrypoint.
        loader.ensureInitializationComplete(this, null)
        engine = FlutterEngine(this, null, FlutterJNI(), PlatformViewsController(), null, true, false)
        val messenger = engine.dartExecutor

        // The lambda given to PushHub answers false for every call.
        push = PushHub.INSTANCE.attach(this, messenger) { _, _ -> false }
        val vault = KeyVault(this)
        // VaultChannels.vaultCall gets each call first; when it returns false, the call falls
        // through to keyCall, and answer turns a thrown exception into a failed error.
        MethodChannel(messenger, VaultChannels.KEYVAULT).setMethodCallHandler { call, result ->
            if (!VaultChannels.INSTANCE.vaultCall(vault, call, result)) answer(result) { keyCall(vault, call, result) }
        }
        MethodChannel(messenger, VaultChannels.DEVICE_KEYS).setMethodCallHandler(VaultChannels.INSTANCE::deviceKeysCall)
        MethodChannel(messenger, Telemetry.CHANNEL).setMethodCallHandler { call, result ->
            Telemetry.INSTANCE.handle(this, call, result)
        }
        update = MethodChannel(messenger, "dev.selvezo.pult/update").apply {
            setMethodCallHandler { call, result -> answer(result) { updateCall(call, result) } }
        }
        // Updater may report from another thread, so each state change is posted to main before
        // "state" is sent with its state and message.
        Updater.INSTANCE.setListener { state, message ->
            main.post { update?.invokeMethod("state", mapOf("state" to state, "message" to message), null) }
        }
        MethodChannel(messenger, "dev.selvezo.pult/relay").setMethodCallHandler { call, result ->
            answer(result) { relayCall(call, result) }
        }
        MethodChannel(messenger, "dev.selvezo.pult/files").setMethodCallHandler { call, result ->
            if (call.method == "pick") pick(result) else result.notImplemented()
        }
        MethodChannel(messenger, "dev.selvezo.pult/voice").setMethodCallHandler { call, result ->
            answer(result) { voiceCall(call, result) }
        }
        // One sink at a time: onListen hands it to VoiceHub and onCancel clears it.
        EventChannel(messenger, "dev.selvezo.pult/voice/events").setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink) = VoiceHub.attach(events)
            override fun onCancel(arguments: Any?) = VoiceHub.attach(null)
        })

        // Dart's main starts only after every handler above is set, so its first calls find one.
        engine.dartExecutor.executeDartEntrypoint(DartExecutor.DartEntrypoint(loader.findAppBundlePath(), "main"), null)
        opened(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent in step with the newest intent before it is handled.
        setIntent(intent)
        opened(intent)
    }

    /// Путь из нажатого уведомления уходит в Dart; нажатие на уведомление рации — событие `open`.
    private fun opened(intent: Intent) {
        // Nothing is sent when the extra is absent or push is null.
        intent.getStringExtra(PushHub.EXTRA_OPEN)?.let { push?.invokeMethod("open", mapOf("path" to it), null) }
        if (intent.getBooleanExtra("dev.selvezo.pult.radio", false)) VoiceHub.emit(mapOf("type" to "open"))
    }

    override fun onResume() {
        super.onResume()
        PushHub.INSTANCE.setInForeground(true)
        Updater.INSTANCE.setInForeground(true)
    }

    override fun onPause() {
        PushHub.INSTANCE.setInForeground(false)
        Updater.INSTANCE.setInForeground(false)
        super.onPause()
    }

    override fun onDestroy() {
        // Listeners held by PushHub, Updater and VoiceHub are dropped before the engine is
        // destroyed.
        push?.let(PushHub.INSTANCE::detach)
        push = null
        Updater.INSTANCE.setListener(null)
        VoiceHub.attach(null)
        engine.destroy()
        // shutdown still runs tasks that are already queued, and their answers are still posted to
        // main.
        background.shutdown()
        super.onDestroy()
    }

    /// Любой сбой — ошибка `failed` с текстом исключения.
    private fun answer(result: MethodChannel.Result, body: () -> Unit) {
        // Catches only what body throws before it returns; work it hands elsewhere must report its
        // own errors, as offMain and prompt do.
        try {
            body()
        } catch (e: Exception) {
            result.error("failed", e.message ?: e.javaClass.simpleName, null)
        }
    }

    private fun offMain(result: MethodChannel.Result, body: () -> Any?) {
        // One background thread, so offMain jobs run one at a time in the order they were
        // submitted; an install that is still running delays the read for a later pick.
        background.execute {
            try {
                val value = body()
                main.post { result.success(value) }
            } catch (e: Exception) {
                main.post { result.error("failed", e.message ?: e.javaClass.simpleName, null) }
            }
        }
    }

    /**
     * A missing or null argument throws IllegalArgumentException, which answer turns into failed
     * with this message; the cast to T is unchecked, so a wrong type fails only where the value is
     * used.
     */
    private fun <T> need(call: MethodCall, name: String): T =
        call.argument<T>(name) ?: throw IllegalArgumentException("Нет аргумента «$name»")

    /// Ключ биометрии и seed: то, что требует окна подтверждения.
    private fun keyCall(vault: KeyVault, call: MethodCall, result: MethodChannel.Result) {
        // Calls that need no prompt answer at once; signing and seed encryption or decryption
        // answer only from the prompt callback.
        when (call.method) {
            "bioPublicKey" -> result.success(vault.bioPublicHex())
            "bioSign" -> {
                val message = need<ByteArray>(call, "message")
                // The signature is bound into the CryptoObject and is only updated and signed
                // after authentication succeeds, inside the lambda; derToRaw turns its DER output
                // into the 64-byte raw form.
                val signature = vault.bioSignature()
                prompt(Authenticators.BIOMETRIC_STRONG, BiometricPrompt.CryptoObject(signature), result) {
                    signature.update(message)
                    DeviceSig.INSTANCE.derToRaw(signature.sign())
                }
            }
            "seedCreate" -> { vault.createSeedKey(); result.success(null) }
            "seedEncrypt" -> {
                val plain = need<ByteArray>(call, "plain")
                val cipher = vault.seedEncryptCipher()
                prompt(SEED_AUTH, BiometricPrompt.CryptoObject(cipher), result) {
                    // iv is returned beside ct because seedDecryptCipher needs it back to decrypt.
                    mapOf("ct" to cipher.doFinal(plain), "iv" to cipher.iv)
                }
            }
            "seedDecrypt" -> {
                val ct = need<ByteArray>(call, "ct")
                val cipher = vault.seedDecryptCipher(need(call, "iv"))
                prompt(SEED_AUTH, BiometricPrompt.CryptoObject(cipher), result) { cipher.doFinal(ct) }
            }
            "bioDelete" -> { vault.deleteBioKey(); result.success(null) }
            "seedDelete" -> { vault.deleteSeedKey(); result.success(null) }
            else -> result.notImplemented()
        }
    }

    /// Подпись или шифр, открытые пользователем; отмена — ошибка `cancelled`.
    private fun prompt(authenticators: Int, crypto: BiometricPrompt.CryptoObject, result: MethodChannel.Result, use: () -> Any?) {
        val builder = BiometricPrompt.Builder(this).setTitle("Пульт").setAllowedAuthenticators(authenticators)
        // BiometricPrompt does not accept a negative button when device credential is allowed, so
        // the button is added only for biometric-only prompts such as bioSign; with SEED_AUTH the
        // system offers the credential fallback.
        if (authenticators and Authenticators.DEVICE_CREDENTIAL == 0) {
            builder.setNegativeButton("Отмена", mainExecutor) { _, _ -> result.error("cancelled", "Отменено", null) }
        }
        // Callbacks run on mainExecutor; any authentication error, including user cancel, answers
        // cancelled with the system message, and an exception thrown by use becomes failed.
        builder.build().authenticate(crypto, CancellationSignal(), mainExecutor, object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(outcome: BiometricPrompt.AuthenticationResult) =
                answer(result) { result.success(use()) }

            override fun onAuthenticationError(code: Int, message: CharSequence) =
                result.error("cancelled", message.toString(), null)
        })
    }

    private fun updateCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "install" -> {
                // The path is read before going off main, so a missing argument fails at once
                // through answer.
                val apk = File(need<String>(call, "path"))
                offMain(result) { Updater.INSTANCE.install(this, apk); null }
            }
            "confirm" -> result.success(Updater.INSTANCE.confirm(this))
            "state" -> result.success(Updater.INSTANCE.installState)
            else -> result.notImplemented()
        }
    }

    private fun relayCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "update" -> {
                // Only link is required; working and waiting default to 0, names to an empty list,
                // and air is true only when Dart passes true.
                RelayService.update(
                    this,
                    RelayService.Ongoing(
                        need(call, "link"),
                        call.argument<Int>("working") ?: 0,
                        call.argument<Int>("waiting") ?: 0,
                        call.argument<List<String>>("names") ?: emptyList(),
                        call.argument<Boolean>("air") == true,
                    ),
                )
                result.success(null)
            }
            "stop" -> { RelayService.stop(this); result.success(null) }
            else -> result.notImplemented()
        }
    }

    private fun voiceCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "radioOn" -> result.success(VoiceService.start(this, call.argument<Boolean>("wake") == true) != null)
            "radioOff" -> result.success(VoiceService.stop(this))
            "listen" -> { VoiceHub.ear(this).listen(); result.success(null) }
            "say" -> { Speaker.say(this, need(call, "text")); result.success(null) }
            else -> result.notImplemented()
        }
    }

    /// Системный выбор файлов; отмена — пустой список.
    private fun pick(result: MethodChannel.Result) {
        // A second pick before the first returns replaces the stored result.
        picked = result
        startActivityForResult(
            Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*")
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true),
            PICK,
        )
    }

    @Deprecated("Activity result callback")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results for another request, or with no pending call, are ignored; picked is cleared
        // before the read so the call is answered at most once.
        if (requestCode != PICK) return
        val result = picked ?: return
        picked = null
        val clip = data?.clipData
        // Cancel or missing data gives an empty list; several chosen files arrive in clipData
        // (three files give itemCount 3 and three URIs), and a single one may arrive only in
        // data.data.
        val uris: List<Uri> = when {
            resultCode != RESULT_OK || data == null -> emptyList()
            clip != null -> (0 until clip.itemCount).map { clip.getItemAt(it).uri }
            else -> listOfNotNull(data.data)
        }
        offMain(result) { FilePick.INSTANCE.read(this, uris) }
    }

    companion object {
        /**
         * Request code that marks the file picker's result in onActivityResult.
         */
        private const val PICK = 41
        /**
         * Seed operations accept strong biometrics or the device credential, while bioSign accepts
         * strong biometrics only.
         */
        private const val SEED_AUTH = Authenticators.BIOMETRIC_STRONG or Authenticators.DEVICE_CREDENTIAL
    }
}
