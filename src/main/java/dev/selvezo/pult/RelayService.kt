/*
 * Runs a foreground service that keeps one silent, ongoing notification showing the room link
 * state and agent counts. Callers only use `update`, which saves the state in `last` and then
 * either redraws the notification directly while `running` is set or starts the service.
 * `onStartCommand` promotes the service to the foreground using whatever `last` holds at that
 * moment. `running` and `last` are volatile statics shared by callers and the service instance.
 * `stop` ends the service, and `onDestroy` clears the flag so the next `update` starts it again.
 */
package dev.selvezo.pult

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

/// Сервис переднего плана с постоянным уведомлением о связи с комнатой.
class RelayService : Service() {

    /**
     * `link` is a state string matched in `title`, and `air` adds a marker to the second line.
     */
    data class Ongoing(val link: String, val working: Int, val waiting: Int, val names: List<String>, val air: Boolean = false)

    companion object {
        private const val CHANNEL = "relay"
        /**
         * The same id is used by `startForeground` and the direct `notify`, so a redraw replaces
         * the foreground notification instead of adding a second one.
         */
        const val ONGOING_ID = 7001

        /// Запущен ли сервис: тогда уведомление перерисовывается напрямую.
        @Volatile
        private var running = false

        // Последнее состояние; с ним сервис показывает уведомление при старте.
        @Volatile
        private var last = Ongoing("connecting", 0, 0, emptyList())

        /// Запомнить состояние и завести сервис или перерисовать его уведомление.
        fun update(context: Context, ongoing: Ongoing) {
            // `last` is saved before the service starts, so `onStartCommand` shows the newest
            // state.
            last = ongoing
            if (running) {
                context.getSystemService(NotificationManager::class.java)
                    .notify(ONGOING_ID, notification(context, ongoing))
            } else {
                // After `startForegroundService`, Android requires the service to call
                // `startForeground` shortly, and `onStartCommand` does so.
                context.startForegroundService(Intent(context, RelayService::class.java))
            }
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, RelayService::class.java))
        }

        private fun notification(context: Context, ongoing: Ongoing): Notification {
            val manager = context.getSystemService(NotificationManager::class.java)
            // The channel is created lazily the first time a notification is built.
            if (manager.getNotificationChannel(CHANNEL) == null) {
                // IMPORTANCE_LOW — молча и без звука: постоянная лента в шторке не должна
                // пищать на каждое обновление счётчиков.
                manager.createNotificationChannel(
                    NotificationChannel(CHANNEL, "Связь с комнатой", NotificationManager.IMPORTANCE_LOW)
                        .apply {
                            description = "Постоянное тихое уведомление: агенты отвечают и в фоне"
                            setShowBadge(false)
                        }
                )
            }
            return NotificationCompat.Builder(context, CHANNEL)
                .apply {
                    setSmallIcon(R.mipmap.ic_launcher)
                    setContentTitle(title(ongoing))
                    // When `text` returns null the notification has no second line.
                    text(ongoing)?.let { setContentText(it) }
                    setOngoing(true)
                    setSilent(true)
                    setOnlyAlertOnce(true)
                    setShowWhen(false)
                    setCategory(NotificationCompat.CATEGORY_SERVICE)
                    // FOREGROUND_SERVICE_IMMEDIATE shows the notification at once instead of
                    // letting the system delay it.
                    setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                    // Нажатие открывает MainActivity.
                    setContentIntent(PendingIntent.getActivity(
                        context, 0,
                        Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                    ))
                }
                .build()
        }

        /**
         * Any other link value shows the counts, so working 2 and waiting 1 give "Работают 2 ·
         * ждут 1".
         */
        fun title(ongoing: Ongoing): String = when (ongoing.link) {
            "offline" -> "Нет связи с реле, повтор…"
            "noDaemon" -> "Реле на связи, Mac не отвечает"
            "connecting" -> "Подключение к комнате…"
            else -> "Работают ${ongoing.working} · ждут ${ongoing.waiting}"
        }

        /// `null` — второй строки нет, её не рисуем.
        fun text(ongoing: Ongoing): String? {
            val air = if (ongoing.air) "Эфир · только аварии" else null
            val names = ongoing.names.takeIf { it.isNotEmpty() }?.joinToString(" · ")
            // With air on and names [a, b] the result is "Эфир · только аварии · a · b". With air
            // off and no names it returns null.
            return listOfNotNull(air, names).joinToString(" · ").takeIf { it.isNotEmpty() }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // From API 34 a foreground service type must be passed. Older versions pass 0.
        val type = if (Build.VERSION.SDK_INT >= 34) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING
        } else {
            0
        }
        ServiceCompat.startForeground(this, ONGOING_ID, notification(this, last), type)
        // Set only after the service is in the foreground, so earlier `update` calls start the
        // service instead of notifying directly.
        running = true
        // With START_STICKY the system restarts the service after it is killed. If the process
        // died, `last` is back to the default connecting state.
        return START_STICKY
    }

    override fun onDestroy() {
        // Clearing the flag makes the next `update` start the service again instead of notifying a
        // service that is gone.
        running = false
        super.onDestroy()
    }
}
