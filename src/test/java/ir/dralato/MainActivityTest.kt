/*
 * Drives MainActivity under Robolectric by calling its WebView's client, chrome client and
 * download listener directly, then reading shadows: the last loaded URL and headers, reload and
 * goBack counts, started intents and whether the loading, error and no-internet overlays are
 * visible. start grants the runtime permissions, builds the activity and drains the main looper,
 * so each test begins with the first page queued and the permission reload done. Losing the
 * network means clearing the shadow ConnectivityManager's active network; going back online sets
 * the info saved at construction. App.MAIN_ADDRESS and App.isShowAdmin are static and changed by
 * some tests, so restore resets them after each test.
 */
package ir.dralato

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val home = App.MAIN_ADDRESS
    private val network = shadowOf(app.getSystemService(ConnectivityManager::class.java))
    /**
     * Captured before any test clears it, so a test can go back online by setting this same object
     * again.
     */
    private val online = app.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
    private lateinit var main: MainActivity
    private lateinit var web: WebView
    /**
     * Getters rather than stored values, so each use reads the WebView that start last assigned.
     */
    private val client get() = shadowOf(web).webViewClient
    private val chrome get() = shadowOf(web).webChromeClient
    private val url get() = shadowOf(web).lastLoadedUrl

    @After
    fun restore() {
        App.MAIN_ADDRESS = home
        // Deep-link and menu tests switch admin mode on and change the address; being static, both
        // would otherwise carry into the next test.
        App.isShowAdmin = false
    }

    private fun start(intent: Intent = Intent(app, MainActivity::class.java)): ActivityController<MainActivity> {
        // Permissions are granted before setup so the activity's check passes while it is created.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA)
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        main = controller.get()
        web = main.findViewById(R.id.webview)
        idle()
        return controller
    }

    /**
     * With ms at 0 this runs only tasks already due; a positive ms advances the looper's clock and
     * runs delayed tasks up to that point.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun shown(id: Int) = main.findViewById<View>(id).visibility == View.VISIBLE
    /**
     * Each overlay has its own btnTry, so the search starts from the overlay's view to press the
     * right one.
     */
    private fun retry(overlay: Int) = main.findViewById<View>(overlay).findViewById<View>(R.id.btnTry).performClick()
    /**
     * Takes the next started intent; the !!-free call fails with a null error if nothing was
     * started.
     */
    private fun opened() = shadowOf(main).nextStartedActivity.data.toString()
    private fun link(authority: String) = Intent(Intent.ACTION_VIEW, Uri.parse("dralato://$authority"))

    @Test
    fun mainPageLoadsWithHeadersCookieAndLoading() {
        start()
        assertEquals(home, url)
        // The headers travel with the load call, and the shadow keeps the map from the latest
        // loadUrl.
        assertEquals(mapOf("HTTP_USER_AGENT" to "androidx", "HTTP_APP_AGENT" to "SHOP"), shadowOf(web).lastAdditionalHttpHeaders)
        // The cookie is set for the shop's domain, so pages loaded there see onapp=true.
        assertTrue(CookieManager.getInstance().getCookie("shop.example").contains("onapp=true"))
        assertTrue(shown(R.id.frmContainerLoading))
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.settings.mixedContentMode)
    }

    @Test
    fun deepLinksOpenCheckoutPagesOutsideAdmin() {
        // The link intent names no component, so resolving it checks that the manifest's filter
        // sends the dralato scheme to MainActivity.
        assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(link("cart"), 0)!!.activityInfo.name)
        start(link("cart"))
        // Authority cart maps to the checkout/cart route and success to checkout/success.
        assertEquals("https://shop.example/index.php?route=checkout/cart", url)
        start(link("success"))
        assertEquals("https://shop.example/index.php?route=checkout/success", url)
        App.MAIN_ADDRESS = home
        App.isShowAdmin = true
        start(link("cart"))
        assertEquals(App.MAIN_ADDRESS_admin, url)
        // With admin on, the deep link opens the admin address and must leave the shared main
        // address unchanged.
        assertEquals(home, App.MAIN_ADDRESS)
    }

    @Test
    fun linksRouteToOtherAppsErrorPageOrInAppLoad() {
        start()
        // true means the WebView loads nothing itself; a tel URL is handed to another app as the
        // data of the next started intent.
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:02100"))
        assertEquals("tel:02100", opened())
        // A last-modified time of 0 makes the file as old as possible, so any age check on the
        // cache will remove it.
        val stale = File(main.cacheDir, "stale").apply { writeText("x"); setLastModified(0) }
        assertTrue(client.shouldOverrideUrlLoading(web, "https://shop.example/defaultwebpage.cgi"))
        // The defaultwebpage.cgi URL counts as a site crash: files in the cache directory are
        // deleted and the error overlay appears instead of a load.
        assertFalse(stale.exists())
        assertTrue(shown(R.id.frmContainerError))
        assertTrue(client.shouldOverrideUrlLoading(web, "https://shop.example/p/1"))
        assertEquals("https://shop.example/p/1", url)
        // An ordinary link loads in-app with the same app header as the first page, and the load
        // hides the error overlay again.
        assertEquals("SHOP", shadowOf(web).lastAdditionalHttpHeaders["HTTP_APP_AGENT"])
        assertFalse(shown(R.id.frmContainerError))
        // checkActivities(true) makes startActivity throw when nothing can handle the intent, so a
        // scheme with no app behind it ends on the error overlay.
        shadowOf(app).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(web, "whatsapp://send?text=hi"))
        assertTrue(shown(R.id.frmContainerError))
        network.setActiveNetworkInfo(null)
        assertTrue(client.shouldOverrideUrlLoading(web, "https://shop.example/p/2"))
        // Offline, the link is still consumed but never loaded: the last URL stays p/1 and the
        // no-internet overlay appears.
        assertEquals("https://shop.example/p/1", url)
        assertTrue(shown(R.id.frmContainerNoNet))
    }

    @Test
    fun pageEventsDriveTheOverlays() {
        val controller = start()
        // Callbacks are called directly in any order; finishing a page hides the loading overlay,
        // starting one shows it again.
        client.onPageFinished(web, home)
        assertFalse(shown(R.id.frmContainerLoading))
        client.onPageStarted(web, home, null)
        assertTrue(shown(R.id.frmContainerLoading))
        shadowOf(web).setCanGoBack(true)
        client.onReceivedError(web, -2, "failed", "intent://pay")
        // With back history, a failed intent URL is handed to another app and the WebView steps
        // back once.
        assertEquals("intent://pay", opened())
        assertEquals(1, shadowOf(web).goBackInvocations)
        shadowOf(app).checkActivities(true)
        client.onReceivedError(web, -10, "unsupported scheme", "tg://resolve?domain=shop")
        assertTrue(shown(R.id.frmContainerError))
        network.setActiveNetworkInfo(null)
        client.onReceivedError(web, -2, "failed", "https://shop.example/p/1")
        assertTrue(shown(R.id.frmContainerNoNet))
        // An offline failure shows the no-internet overlay and does not go back, so the count
        // stays at 1.
        assertEquals(1, shadowOf(web).goBackInvocations)
        // After pause and stop the same callbacks must still run without throwing; there is
        // nothing else to assert.
        controller.pause().stop()
        client.onReceivedError(web, -2, "failed", "https://shop.example/p/2")
        client.shouldOverrideUrlLoading(web, "https://shop.example/defaultwebpage.cgi")
        idle()
    }

    @Test
    fun errorRetryLoadsMainAddressAfterSiteCrashElseReloads() {
        start()
        client.shouldOverrideUrlLoading(web, "https://shop.example/p/1")
        client.shouldOverrideUrlLoading(web, "https://shop.example/defaultwebpage.cgi")
        idle()
        retry(R.id.frmContainerError)
        // After a site crash, retry loads the main address fresh rather than reloading the crash
        // page.
        assertEquals(home, url)
        assertFalse(shown(R.id.frmContainerError))
        assertTrue(shown(R.id.frmContainerLoading))
        // The first retry uses up the site-crash case, so a second press only reloads, one more
        // than the count before it.
        val reloads = shadowOf(web).reloadInvocations
        retry(R.id.frmContainerError)
        assertEquals(reloads + 1, shadowOf(web).reloadInvocations)
    }

    @Test
    fun noInternetRetryReloadsOnlyWhenOnline() {
        start()
        network.setActiveNetworkInfo(null)
        client.shouldOverrideUrlLoading(web, "https://shop.example/p/1")
        idle()
        val reloads = shadowOf(web).reloadInvocations
        retry(R.id.frmContainerNoNet)
        assertTrue(shown(R.id.frmContainerNoNet))
        // Offline, retry keeps the overlay and reloads nothing; once online, one press hides it
        // and reloads exactly once.
        assertEquals(reloads, shadowOf(web).reloadInvocations)
        network.setActiveNetworkInfo(online)
        retry(R.id.frmContainerNoNet)
        assertFalse(shown(R.id.frmContainerNoNet))
        assertEquals(reloads + 1, shadowOf(web).reloadInvocations)
    }

    @Test
    fun loadingHidesItselfOnlyAfterTheLatestWait() {
        start()
        idle(DialogLoading.AUTO_HIDE_TIME / 2)
        client.onPageStarted(web, home, null)
        // A page start restarts the auto-hide wait. With AUTO_HIDE_TIME 1000: shown at 0,
        // restarted at 500, still shown at 1001 because the new wait ends at 1500, hidden by 1501.
        idle(DialogLoading.AUTO_HIDE_TIME / 2 + 1)
        assertTrue(shown(R.id.frmContainerLoading))
        idle(DialogLoading.AUTO_HIDE_TIME / 2)
        assertFalse(shown(R.id.frmContainerLoading))
    }

    @Test
    fun recreatedActivitySurvivesItsOverlays() {
        val controller = start()
        client.shouldOverrideUrlLoading(web, "https://shop.example/defaultwebpage.cgi")
        network.setActiveNetworkInfo(null)
        client.shouldOverrideUrlLoading(web, "https://shop.example/p/1")
        idle()
        // Recreates the activity with both overlays shown and lets any pending auto-hide run; the
        // test passes as long as pressing each retry does not throw, and ?. skips a button that
        // isn't found.
        main = controller.recreate().get()
        idle(DialogLoading.AUTO_HIDE_TIME)
        for (overlay in listOf(R.id.frmContainerError, R.id.frmContainerNoNet))
            main.findViewById<View>(overlay).findViewById<View>(R.id.btnTry)?.performClick()
    }

    @Test
    fun menuOpensShopAdminAndExits() {
        start()
        // Opens the menu from imgMenu, then clicks in the newest popup window so a reopened menu
        // is the one used.
        fun pick(id: Int) {
            main.findViewById<View>(R.id.imgMenu).performClick()
            shadowOf(app).latestPopupWindow.contentView.findViewById<View>(id).performClick()
        }
        pick(R.id.menuShare)
        // The menuShare item loads the admin address; menuHome returns to the main address and
        // turns admin mode off.
        assertEquals(App.MAIN_ADDRESS_admin, url)
        pick(R.id.menuHome)
        assertEquals(home, url)
        assertFalse(App.isShowAdmin)
        pick(R.id.menuExit)
        assertTrue(main.isFinishing)
    }

    @Test
    fun backGoesBackElseExitsOnASecondPressInTime() {
        start()
        client.shouldOverrideUrlLoading(web, "https://shop.example/p/1")
        shadowOf(web).setCanGoBack(true)
        main.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        client.shouldOverrideUrlLoading(web, "https://shop.example/")
        main.onBackPressed()
        idle()
        // On the shop's root URL, back does not go back even though canGoBack is still true; it
        // shows the exit snackbar instead.
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertEquals(main.getString(R.string.exit_title), main.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString())
        idle(App.EXIT_INTERVAL)
        // A press after EXIT_INTERVAL counts as a new first press and does not finish; a press
        // right after it finishes with the fadein enter transition.
        main.onBackPressed()
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
        assertEquals(R.anim.fadein, shadowOf(main).pendingTransitionEnterAnimationResourceId)
    }

    @Test
    fun exitSnackbarActionExits() {
        start()
        main.onBackPressed()
        idle()
        // The snackbar's action exits at once, without a second back press.
        main.findViewById<TextView>(com.google.android.material.R.id.snackbar_action).performClick()
        assertTrue(main.isFinishing)
    }

    @Test
    fun downloadsOpenInAnotherApp() {
        start()
        // A download request is handed to another app with the file URL as the intent's data; the
        // content disposition here is empty.
        shadowOf(web).downloadListener.onDownloadStart("https://shop.example/f.pdf", "agent", "", "application/pdf", 1)
        assertEquals("https://shop.example/f.pdf", opened())
    }

    @Test
    fun videoGoesFullScreenAndBack() {
        start()
        assertNull(chrome.defaultVideoPoster)
        main.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        val video = View(main)
        var hidden = false
        // The lambda records that the WebView's hide callback ran when full screen ends.
        chrome.onShowCustomView(video) { hidden = true }
        assertSame(main.window.decorView, video.parent)
        assertEquals(3846, main.window.decorView.systemUiVisibility)
        assertEquals(64, chrome.defaultVideoPoster!!.width)
        main.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        // Hiding removes the video from the decor view, runs the callback, brings back the
        // orientation held when full screen began (portrait, although landscape was set in
        // between) and clears the system UI flags to 0.
        chrome.onHideCustomView()
        assertNull(video.parent)
        assertTrue(hidden)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.requestedOrientation)
        assertEquals(0, main.window.decorView.systemUiVisibility)
    }

    @Test
    fun geolocationIsGrantedOnlyToAppOrigins() {
        start()
        val answers = mutableListOf<Boolean>()
        val callback = GeolocationPermissions.Callback { _, allow, _ -> answers += allow }
        chrome.onGeolocationPermissionsShowPrompt("https://app.example", callback)
        chrome.onGeolocationPermissionsShowPrompt("https://other.example", callback)
        // Only the app's own origin is allowed; any other origin is answered with false.
        assertEquals(listOf(true, false), answers)
    }

    @Test
    fun consoleLogsOnlyWhetherATokenExists() {
        start()
        chrome.onConsoleMessage(ConsoleMessage("hi", "page.js", 1, ConsoleMessage.MessageLevel.LOG))
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("localStorage.getItem('token')"))
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("\"secret\"")
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("null")
        // A console message runs a script that reads the stored token; the callback logs only
        // present or absent under TOKEN, never the value, for a JSON string and for null.
        assertEquals(listOf("present", "absent"), ShadowLog.getLogsForTag("TOKEN").map { it.msg })
    }

    @Test
    fun grantedPermissionsReloadThePage() {
        start()
        // The permissions granted in start are expected to cause exactly one reload during
        // start-up.
        assertEquals(1, shadowOf(web).reloadInvocations)
    }
}
