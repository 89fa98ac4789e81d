/*
 * Checks the app's start-up under Robolectric: the App's set-up of font, push client and crash
 * screen, the splash activity's version label, animated logo and hand-off to MainActivity, and the
 * crash handler's path to the error screen. Each test reads results from the App that Robolectric
 * builds from the manifest, and from shadow logs, the main looper and the queue of started
 * activities. The crash test must set up the crash library's init provider before the splash runs,
 * and afterwards restore the security manager and default handler, because both belong to the
 * whole JVM.
 */
package ir.dralato

import android.content.ContentProvider
import android.graphics.Typeface
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import cat.ereza.customactivityoncrash.CustomActivityOnCrash
import cat.ereza.customactivityoncrash.R as CaocR
import cat.ereza.customactivityoncrash.activity.DefaultErrorActivity
import com.bumptech.glide.load.resource.gif.GifDrawable
import java.security.Permission
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * The cast holds only while the manifest names App as the application class, which Robolectric
     * builds before each test.
     */
    private val app = RuntimeEnvironment.getApplication() as App

    @Test
    fun startUpSetsFontPushClientAndCrashScreen() {
        // assertSame checks identity, so typeFaceRegular must be the very MONOSPACE object and not
        // merely an equal font.
        assertSame(App.typeFaceRegular, Typeface.MONOSPACE)
        Robolectric.buildActivity(ActivitySplash::class.java).setup()
        // The push client logs each lifecycle event as the event word plus the activity's simple
        // name, so this entry shows the App registered it as lifecycle callbacks before the splash
        // was resumed.
        assertTrue(ShadowLog.getLogsForTag("Najva").any { it.msg == "resumed ActivitySplash" })
        app.onTerminate()
        // last() needs the termination message to be the newest entry under this tag; any later
        // lifecycle log would fail the check.
        assertEquals("app terminated", ShadowLog.getLogsForTag("Najva").last().msg)
        val config = CustomActivityOnCrash.getConfig()
        assertTrue(config.isShowErrorDetails && config.isShowRestartButton && config.isTrackActivities)
        assertEquals(2000, config.minTimeBetweenCrashesMs)
    }

    @Test
    fun splashShowsVersionPlaysLoaderThenOpensMain() {
        // The launcher intent comes from the manifest, so the !! fails here if no activity
        // declares the launcher filter.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(ActivitySplash::class.java.name, launch.component!!.className)
        val splash = Robolectric.buildActivity(ActivitySplash::class.java, launch).setup().get()
        assertEquals(" Version: 1.0", splash.findViewById<TextView>(R.id.appVersion).text)
        val logo = splash.findViewById<ImageView>(R.id.imgLogo)
        // Glide decodes the GIF off the main thread, so this polls up to 100 times, sleeping 20 ms
        // and draining the main looper each round (about two seconds at most), and stops as soon
        // as the drawable is a GifDrawable.
        for (i in 1..100) if (logo.drawable !is GifDrawable) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
        assertTrue(logo.drawable is GifDrawable)
        // Advancing the looper's clock by SPLASH_TIME runs the splash's delayed hand-off without
        // waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(App.SPLASH_TIME))
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun uncaughtCrashShowsTheErrorScreenWithDetailsAndRestart() {
        // Android starts the manifest's providers before the app; Robolectric leaves that to the test.
        val provider = app.packageManager.resolveContentProvider("ir.dralato.customactivityoncrashinitprovider", 0)!!
        // Building the provider runs its onCreate, which has to install the crash library's
        // default handler for the !! below to find one.
        Robolectric.setupContentProvider(Class.forName(provider.name) as Class<ContentProvider>, provider.authority)
        val splash = Robolectric.buildActivity(ActivitySplash::class.java).setup().get()
        // The crash handler ends the process with System.exit, which must not end the test's JVM.
        System.setSecurityManager(object : SecurityManager() {
            // checkExit turns System.exit into a SecurityException that the catch below swallows;
            // the empty checkPermission lets every other check pass.
            override fun checkExit(status: Int) = throw SecurityException()
            override fun checkPermission(perm: Permission) {}
        })
        try {
            // The handler is called directly on this thread, so the whole crash path has run
            // before the next line.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), RuntimeException("boom"))
        } catch (exit: SecurityException) {
        } finally {
            System.setSecurityManager(null)
            // Clearing the default handler keeps the crash library's handler from reaching later
            // tests in the same JVM.
            Thread.setDefaultUncaughtExceptionHandler(null)
        }
        assertTrue(splash.isFinishing)
        // The error screen is started from the application context, so its intent is taken from
        // the app's shadow, not the splash's, and used to build a new DefaultErrorActivity.
        val error = Robolectric.buildActivity(DefaultErrorActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        assertEquals(View.VISIBLE, error.findViewById<View>(CaocR.id.customactivityoncrash_error_activity_more_info_button).visibility)
        assertEquals(error.getString(CaocR.string.customactivityoncrash_error_activity_restart_app),
            error.findViewById<Button>(CaocR.id.customactivityoncrash_error_activity_restart_button).text)
    }
}
