/*
 * Sets up process-wide state before any activity runs: MultiDex is installed in attachBaseContext,
 * then onCreate stores the application context and loads the vazir.ttf typeface into companion
 * fields, puts that typeface in place of the system MONOSPACE one, registers the Najva client for
 * activity lifecycle callbacks and configures the crash screen. The companion also holds shared
 * values such as the splash delay that ActivitySplash reads.
 */
package ir.dralato

import android.app.Application
import android.content.Context
import android.graphics.Typeface

import androidx.multidex.MultiDex

import cat.ereza.customactivityoncrash.config.CaocConfig

import com.najva.sdk.NajvaClient
import com.najva.sdk.NajvaConfiguration

import java.lang.reflect.Field

class App : Application() {
    companion object {
        var MAIN_ADDRESS : String = "https://app.example/"
        var MAIN_ADDRESS_admin : String = "https://app.example/admin"
        var isShowAdmin = false

        const val SPLASH_TIME: Long = 3000
        const val EXIT_INTERVAL: Long = 1500
        /**
         * Both lateinit fields are set only in onCreate, so reading them before it runs throws
         * UninitializedPropertyAccessException.
         */
        lateinit var context: Context
        lateinit var typeFaceRegular: Typeface
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)

    }

    override fun onTerminate() {
        super.onTerminate()
        NajvaClient.getInstance().onAppTerminated();
    }

    override fun onCreate() {
        super.onCreate()

        context = applicationContext
        typeFaceRegular = Typeface.createFromAsset(assets,"vazir.ttf")
        // replaceFont reads typeFaceRegular, so it must run after the line above assigns it.
        replaceFont()
        val config = NajvaConfiguration()
        registerActivityLifecycleCallbacks(NajvaClient.getInstance(this,config))

        // With silent background mode, a crash while the app is in the background closes it
        // without showing the error screen.
        CaocConfig.Builder.create()
                .backgroundMode(CaocConfig.BACKGROUND_MODE_SILENT)
                .showErrorDetails(true)
                .showRestartButton(true)
                .logErrorOnRestart(true)
                .trackActivities(true)
                .minTimeBetweenCrashesMs(2000)
                .apply()
    }

    // Swaps the app font in as the system MONOSPACE typeface
    private fun replaceFont() {
        // Reflection errors are not caught: they propagate out of onCreate.
        val staticField: Field = Typeface::class.java.getDeclaredField("MONOSPACE")
        staticField.isAccessible = true
        staticField.set(
            null,
            typeFaceRegular
        )
    }
}
