package nownext

import expo.modules.daglynownextwidget.R

/** String ids of the spoken reminder's playback channel and notification. */
object SpokenReminderStrings {
    val channelName = R.string.spoken_reminder_channel_name
    val channelDescription = R.string.spoken_reminder_channel_description
    val notificationTitle = R.string.spoken_reminder_notification_title
    val notificationText = R.string.spoken_reminder_notification_text
    val stopAction = R.string.spoken_reminder_stop_action
}
