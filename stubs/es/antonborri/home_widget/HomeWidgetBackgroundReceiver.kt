// Stand-in for the home_widget Flutter plug-in's background receiver (a Flutter plug-in, not
// served on Maven Central). The real one hands the broadcast's URI to the app's Dart code; there
// is no Dart side here, so this one logs it.
package es.antonborri.home_widget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class HomeWidgetBackgroundReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Log.i("HomeWidget", "background call ${intent.data}")
    }
}
