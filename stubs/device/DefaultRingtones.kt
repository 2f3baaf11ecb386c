// Stands in for the device's RingtoneManager.setActualDefaultRingtoneUri under Robolectric: Robolectric's own
// shadow writes a setting even for a type that has none (such as 0, "music"), which throws, where a device
// keeps only the ringtone, notification and alarm defaults and does nothing for other types.
package device

import android.content.Context
import android.media.RingtoneManager
import android.net.Uri
import android.provider.Settings
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(RingtoneManager::class)
class DefaultRingtones {
    companion object {
        @JvmStatic
        @Implementation
        fun setActualDefaultRingtoneUri(context: Context, type: Int, ringtoneUri: Uri?) {
            val setting = when {
                type and RingtoneManager.TYPE_RINGTONE != 0 -> Settings.System.RINGTONE
                type and RingtoneManager.TYPE_NOTIFICATION != 0 -> Settings.System.NOTIFICATION_SOUND
                type and RingtoneManager.TYPE_ALARM != 0 -> Settings.System.ALARM_ALERT
                else -> return
            }
            Settings.System.putString(context.contentResolver, setting, ringtoneUri?.toString())
        }
    }
}
