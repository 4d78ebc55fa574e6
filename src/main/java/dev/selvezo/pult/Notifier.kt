/*
 * Posts local notifications built from a loosely typed payload map, keying each one by its tag
 * with id 0 and routing it to one of a fixed set of channels. `show` checks the permission and the
 * system toggle, then picks a channel, falling back to agent-turn for unknown ids. It then sets
 * the title, text, badge number and lock-screen version, and adds up to three buttons. Buttons
 * with `run` become broadcasts to NotificationActions, while `tap` paths go through `open`, which
 * either views a URL or hands the path to MainActivity. The badge count is kept in
 * SharedPreferences, so a `number` sent in one payload is still shown by later payloads that carry
 * none.
 */
package dev.selvezo.pult

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput
import androidx.core.content.ContextCompat
import org.json.JSONObject

/// Локальные уведомления. Канал задаёт важность, действия из `run` идут в
/// [NotificationActions], из `tap` — на экран.
object Notifier {

    /// Число для бейджа хранится в SharedPreferences.
    private const val PREFS = "pult_notes"
    /**
     * Preferences key that holds the stored badge count.
     */
    private const val BADGE = "badge"

    /**
     * Every channel id that `show` accepts. `badge = false` turns off the launcher badge for the
     * two low-importance channels.
     */
    private val channels = listOf(
        Channel("agent-request", "Агенты: нужен ответ", NotificationManager.IMPORTANCE_HIGH),
        Channel("agent-turn", "Агенты: ход и проверка", NotificationManager.IMPORTANCE_DEFAULT),
        Channel("agent-finished", "Агенты: закончили ход", NotificationManager.IMPORTANCE_LOW, badge = false),
        Channel("agent-alert", "Агенты: авария, бюджет, тесты", NotificationManager.IMPORTANCE_HIGH),
        Channel("agent-info", "Агенты: сводки и файлы", NotificationManager.IMPORTANCE_LOW, badge = false),
        Channel("forge-review", "Форж: PR ждут вас", NotificationManager.IMPORTANCE_DEFAULT),
        Channel("forge-ci", "Форж: CI и конвейер", NotificationManager.IMPORTANCE_DEFAULT),
        Channel("forge-stage", "Форж: стадия ждёт подтверждения", NotificationManager.IMPORTANCE_HIGH),
        Channel("forge-incident", "Форж: инциденты", NotificationManager.IMPORTANCE_HIGH),
    )

    /**
     * `badge` defaults to true, so only channels that pass false hide the launcher badge.
     */
    data class Channel(val id: String, val name: String, val importance: Int, val badge: Boolean = true)

    /// Завести каналы (idempotent).
    fun createChannels(context: Context) {
        // Android lets the app change a channel's importance only when it first creates it, so
        // later edits to `importance` in the list do not reach channels that already exist.
        context.getSystemService(NotificationManager::class.java).createNotificationChannels(
            channels.map { spec ->
                NotificationChannel(spec.id, spec.name, spec.importance)
                    .apply { setShowBadge(spec.badge) }
            }
        )
    }

    /// Включены ли уведомления в целом: разрешение Android 13+ и тумблер в настройках.
    fun enabled(context: Context): Boolean {
        // On API 33 and above the runtime permission is checked first. Older versions only have
        // the app-level toggle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
            if (!granted) return false
        }
        return NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    /// Снять уведомление по тегу.
    fun cancel(context: Context, tag: String) {
        // Id 0 matches the `notify(tag, 0, …)` call in `show`, so the tag alone identifies the
        // notification.
        NotificationManagerCompat.from(context).cancel(tag, 0)
    }

    /**
     * Goes through the application context, so every caller reads and writes the same preferences
     * file.
     */
    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun setBadge(context: Context, count: Int) {
        // Negative counts are stored as 0, so -3 becomes 0. `apply` writes in the background.
        prefs(context).edit().putInt(BADGE, if (count < 0) 0 else count).apply()
    }

    /**
     * Returns 0 until `setBadge` has run at least once.
     */
    private fun badge(context: Context) = prefs(context).getInt(BADGE, 0)

    /// Показать. Уведомления выключены или нет тега — false.
    ///
    /// `locked` — отдельный текст для экрана блокировки, `tap` — что открыть по нажатию.
    fun show(context: Context, payload: Map<*, *>): Boolean {
        if (!enabled(context)) return false

        // A missing or non-string tag returns false and posts nothing.
        val tag = payload["tag"] as? String ?: return false
        val text = payload["text"] as? String ?: ""
        // An unknown channel id, for example "forge-x", falls back to agent-turn.
        val channel = (payload["channel"] as? String)
            ?.takeIf { id -> channels.any { it.id == id } } ?: "agent-turn"

        val notification = NotificationCompat.Builder(context, channel).apply {
            setSmallIcon(R.drawable.ic_notification)
            setContentTitle(payload["title"] as? String ?: "Пульт")
            setContentText(text)
            setStyle(NotificationCompat.BigTextStyle().bigText(text))
            setAutoCancel(true)
            // Only a Boolean true turns this on. The string "true" does not.
            setOnlyAlertOnce(payload["alertOnce"] == true)
            setSilent(payload["silent"] == true)
            // Запрос ответа помечается как сообщение, остальное — статус.
            val request = channel == "agent-request"
            setCategory(if (request) NotificationCompat.CATEGORY_MESSAGE else NotificationCompat.CATEGORY_STATUS)

            // Число из `number` запоминается и ставится на бейдж, если `badge` не false.
            val count = payload["number"] as? Number
            // `Number` accepts Int, Long or Double from JSON, and 4.7 is truncated to 4.
            if (count != null) setBadge(context, count.toInt())
            // `badge: false` shows 0 here but keeps the stored value. Otherwise the stored value
            // is shown, including one saved by an earlier payload.
            setNumber(if (payload["badge"] == false) 0 else badge(context))

            if (payload["tap"] is String) {
                // Index -1 gives the body intent a request code that differs from the buttons,
                // which use 0 to 2.
                setContentIntent(open(context, payload["tap"] as String, requestCode(tag, -1)))
            }
            // На экране блокировки — только текст `locked`.
            (payload["locked"] as? String)?.let { locked ->
                setVisibility(Notification.VISIBILITY_PRIVATE)
                // The public version carries only the `locked` line as its title, with no body
                // text.
                setPublicVersion(NotificationCompat.Builder(context, channel).apply {
                    setSmallIcon(R.drawable.ic_notification)
                    setContentTitle(locked)
                    setCategory(if (request) NotificationCompat.CATEGORY_MESSAGE else NotificationCompat.CATEGORY_STATUS)
                }.build())
            }
        }

        // Entries that are not maps are dropped before the first three are taken, so `index`
        // counts only maps.
        val actions = (payload["actions"] as? List<*> ?: emptyList<Any>())
            .filterIsInstance<Map<*, *>>()
        actions.take(3).forEachIndexed { index, spec ->
            action(context, tag, index, spec, payload["tap"] as? String)
                ?.let(notification::addAction)
        }

        // Posting with an existing tag replaces the notification shown under that tag.
        NotificationManagerCompat.from(context).notify(tag, 0, notification.build())
        return true
    }

    /// `{label}` + `run`/`tap` в действие. Без `run` и `tap` — не наша кнопка, пропуск.
    private fun action(
        context: Context,
        tag: String,
        index: Int,
        action: Map<*, *>,
        contentTap: String?,
    ): NotificationCompat.Action? {
        // A button with no label returns null and is skipped, but it still uses up its index.
        val label = action["label"] as? String ?: return null

        (action["tap"] as? String)?.let { path ->
            // Кнопке своя цель, а не путь самого пуша.
            return NotificationCompat.Action.Builder(0, label, open(context, path, requestCode(tag, index))).build()
        }

        val run = action["run"] as? String ?: return null
        // `lockScreen` — кнопка срабатывает прямо с экрана блокировки.
        val unlock = action["lockScreen"] != true
        // `reply` — кнопка с полем ответа; для него PendingIntent должен быть изменяемым.
        val reply = action["reply"] as? String
        val intent = Intent(context, NotificationActions::class.java)
            .setAction("dev.selvezo.pult.NOTIFICATION_ACTION")
            .putExtra("run", run)
            .putExtra("tag", tag)
            .putExtra("reply", reply != null)
        // FLAG_UPDATE_CURRENT together with the tag-and-index request code means a repost with the
        // same tag overwrites the extras of that button's existing PendingIntent.
        val pending = PendingIntent.getBroadcast(
            context, requestCode(tag, index), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or
                if (reply != null) PendingIntent.FLAG_MUTABLE else PendingIntent.FLAG_IMMUTABLE,
        )
        val builder = NotificationCompat.Action.Builder(0, label, pending)
        builder.setAuthenticationRequired(unlock)
        if (reply != null) {
            // NotificationActions reads the typed text from the result under KEY_TEXT.
            builder.addRemoteInput(RemoteInput.Builder(NotificationActions.KEY_TEXT).setLabel(reply).build())
            builder.setAllowGeneratedReplies(false)
        }
        return builder.build()
    }

    /// `{"open":"url","url":…}` открывает ссылку, иначе путь уходит в MainActivity.
    private fun open(context: Context, path: String, request: Int): PendingIntent {
        // The path is treated as a URL request only if it parses as a JSON object whose `open` is
        // "url". A plain path fails to parse and falls through to MainActivity.
        val files = runCatching { JSONObject(path) }.getOrNull()?.takeIf { it.optString("open") == "url" }?.optString("url")
        if (!files.isNullOrEmpty()) {
            // FLAG_ACTIVITY_NEW_TASK lets the viewer start from the notification outside any
            // existing task.
            return PendingIntent.getActivity(context, request, Intent(Intent.ACTION_VIEW, Uri.parse(files)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }
        // CLEAR_TOP with SINGLE_TOP hands the intent to an existing MainActivity through
        // onNewIntent instead of stacking a new instance. The path travels in the "pult.open"
        // extra.
        return PendingIntent.getActivity(
            context, request,
            Intent(context, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("pult.open", path),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * For a tag hash h, index -1 gives 31h−1 and index 0 gives 31h. Int overflow wraps, so
     * different tags can collide.
     */
    private fun requestCode(tag: String, index: Int) = tag.hashCode() * 31 + index
}
