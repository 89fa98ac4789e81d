package ir.dralato

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as Android does, under Robolectric: the App that the manifest names, then its
 * launcher activity; lets the splash run, opens what it starts and prints the screen's state.
 * Not part of the test run: `mvn test -Dtest=Launch` (see the README).
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splash = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<android.app.Activity>, launch).setup().get()
        println("Splash: " + splash.findViewById<TextView>(R.id.appVersion).text)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(App.SPLASH_TIME))
        val next: Intent = shadowOf(app).nextStartedActivity
        val main = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<android.app.Activity>, next).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        println("Main: loaded " + shadowOf(main.findViewById<android.webkit.WebView>(R.id.webview)).lastLoadedUrl)
        for ((name, id) in listOf("loading" to R.id.frmContainerLoading, "error" to R.id.frmContainerError, "no internet" to R.id.frmContainerNoNet))
            println("  $name overlay: " + if (main.findViewById<View>(id).visibility == View.VISIBLE) "shown" else "hidden")
    }
}
