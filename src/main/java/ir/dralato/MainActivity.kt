/*
 * Hosts the shop website in a WebView and decides how each navigation, error and back press is
 * handled. onCreate picks the start address (shop or admin, chosen by the shared App.isShowAdmin
 * flag, or a checkout page named by a deep link), sets the onapp cookie, builds three overlay
 * fragments, loads the page and then installs the client callbacks. The WebViewClient routes each
 * URL: some go to outside apps, in-site ones are reloaded with custom headers, and failures switch
 * on the error or no-network overlay. The overlays are FrameLayouts switched by the show/hide
 * helpers, and MyChrome handles fullscreen video, geolocation prompts and console messages.
 */
package ir.dralato

import android.Manifest
import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.format.DateUtils
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat
import com.google.android.material.snackbar.Snackbar
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import im.delight.android.webview.AdvancedWebView
import java.io.File
import java.util.Date
import java.util.HashMap

class MainActivity : AppCompatActivity() {

    /**
     * Set by the first back press that would leave the app and cleared again after
     * App.EXIT_INTERVAL, so only a second press inside that window finishes the activity.
     */
    private var doubleBackToExitPressedOnce = false
    private lateinit var snack:Snackbar
    private lateinit var fragmentLoading:DialogLoading
    private lateinit var fragmentError: FragmentError
    private lateinit var fragmentNoNet: FragmentNoInternet
    private lateinit var aWebview: AdvancedWebView
    private lateinit var webView: WebView
    var isOnline:Boolean = true
    /**
     * Set when a navigation hits the site's fallback page, so the error screen's retry loads the
     * start address instead of reloading.
     */
    var isSiteCrash :Boolean= false;
    /**
     * Lowercased copy of the last URL seen by the String overload of shouldOverrideUrlLoading;
     * onBackPressed compares it with the site root.
     */
    var currentURL = ""
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)
        // The deep link is read before the first loadUrl below, so a rewritten App.MAIN_ADDRESS
        // takes effect on this launch.
        var intentAction = getIntent()?.action
        var intentData = getIntent()?.data

        // Only applies in shop mode; an authority of "success" or "cart" swaps the start address
        // for that checkout page, and any other authority keeps it unchanged.
        if (!App.isShowAdmin && intentAction != null && intentData != null){
            if (intentData.authority == "success"){
                App.MAIN_ADDRESS = "https://shop.example/index.php?route=checkout/success"
            }else if (intentData.authority == "cart"){
                App.MAIN_ADDRESS = "https://shop.example/index.php?route=checkout/cart"
            }
        }

        aWebview = findViewById(R.id.webview)
        // Both fields look up the same view id, so aWebview and webView are the same view seen
        // through two types.
        webView = findViewById(R.id.webview)
        aWebview.setMixedContentAllowed(false)
        aWebview.getSettings().setBuiltInZoomControls(true)
        aWebview.getSettings().setDisplayZoomControls(true)
        aWebview.getSettings().setSupportZoom(true)
        aWebview.setListener(this, object : AdvancedWebView.Listener {
            override fun onPageStarted(url: String?, favicon: Bitmap?) {

            }

            override fun onPageFinished(url: String?) {

            }

            override fun onPageError(errorCode: Int, description: String?, failingUrl: String?) {

            }

            override fun onDownloadRequested(
                url: String?,
                suggestedFilename: String?,
                mimeType: String?,
                contentLength: Long,
                contentDisposition: String?,
                userAgent: String?
            ) {

                // Downloads are not saved in-app; the URL is handed to whatever app handles
                // ACTION_VIEW for it.
                val i = Intent(Intent.ACTION_VIEW)
                i.data = Uri.parse(url)
                startActivity(i)
            }

            override fun onExternalPageRequest(url: String?) {
                val i = Intent(Intent.ACTION_VIEW)
                i.data = Uri.parse(url)
                startActivity(i)
            }
        })
        // The cookie is set before the first loadUrl so the first request already carries
        // onapp=true; its scope follows the current mode.
        CookieManager.getInstance().setAcceptCookie(true)

        if(App.isShowAdmin)             CookieManager.getInstance().setCookie("shop.example/admin", "onapp=true; path=/")
        else                            CookieManager.getInstance().setCookie("shop.example", "onapp=true; path=/")


        // Each overlay fragment is created once per activity instance, with a callback that links
        // its buttons back to this activity.
        if(!this::fragmentLoading.isInitialized)  fragmentLoading =  DialogLoading.newInstance(object : DialogLoading.Interaction {
            override fun onCancel() {
                hideFrgLoading()
            }
        })
        if(!this::fragmentError.isInitialized) fragmentError = FragmentError.newInstance(object : FragmentError.Interaction {
            override fun onTry() {
                // After a site failure a plain reload would only repeat the current page, so the
                // start address for the current mode is loaded and the flag is cleared.
                if(isSiteCrash){
                    if (App.isShowAdmin) {
                        webView.loadUrl(App.MAIN_ADDRESS_admin,getCustomHeaders())
                    } else {
                        webView.loadUrl(App.MAIN_ADDRESS,getCustomHeaders())
                    }
                    isSiteCrash = false
                }else webView.reload()

                showFrgLoading()
                hideFrgError()
            }
        })
        if(!this::fragmentNoNet.isInitialized) fragmentNoNet = FragmentNoInternet.newInstance(object : FragmentNoInternet.Interaction {
            override fun onTry() {
                // Retry re-checks connectivity first; while still offline the no-network overlay
                // just stays up.
                if(checkInternet()){
                    webView.reload()
                    showFrgLoading()
                    hideFrgNoNet()
                }else showFrgNoNet()
            }
        })

        // The loading overlay is shown before the first load so the page never appears half-drawn;
        // onPageFinished hides it.
        showFrgLoading()
        if(App.isShowAdmin){
            webView.loadUrl(App.MAIN_ADDRESS_admin,getCustomHeaders())
        }else {
            webView.loadUrl(App.MAIN_ADDRESS,getCustomHeaders())
        }
        webView.setLayerType(View.LAYER_TYPE_HARDWARE,null)
        webView.settings.domStorageEnabled=true
        webView.settings.setSupportZoom(false)
        webView.settings.allowFileAccess=true
        webView.settings.pluginState=WebSettings.PluginState.ON
        webView.settings.loadsImagesAutomatically=true
        webView.settings.allowContentAccess=true
        webView.settings.javaScriptEnabled=true

        webView.settings.allowFileAccess=true
        webView.settings.domStorageEnabled=true
        webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

        // A saved WebView state from a recreated activity replaces the page just requested.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState)
        }

        webView.settings.javaScriptEnabled=true
        webView.settings.loadWithOverviewMode=true
        webView.settings.useWideViewPort=true
        webView.webChromeClient = object : WebChromeClient() {}
        webView.settings.databaseEnabled=true
        webView.settings.domStorageEnabled=true
        aWebview.setDownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
            val i = Intent(Intent.ACTION_VIEW)
            i.data = Uri.parse(url)
            startActivity(i)
        }
        aWebview.setWebChromeClient(MyChrome())


        aWebview.setWebViewClient(object : WebViewClient(){
            // WebViewClient's default implementation forwards to the String overload below, so
            // this one only logs and both paths reach the same routing.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                request?.let {
                    Log.e("Main URL",it.url.toString())
                }
                return super.shouldOverrideUrlLoading(view, request)
            }
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                val externalApps = arrayOf("tel:","bahamta.com","shaparak.ir","maps.google.com","whatsapp","api.shop.example")
                currentURL = url.toLowerCase()
                Log.e("Main",currentURL)
                // A URL containing this page name is treated as the site being down: the cache is
                // emptied, the retry flag is set and the error overlay shown instead of loading
                // it.
                if(url.contains("defaultwebpage.cgi")){
                    // With zero days the cutoff is now, so every cached file older than this
                    // moment is removed.
                    clearCache(this@MainActivity,0)
                    isSiteCrash = true
                    showFrgError()
                    return true
                }else{
                    var isMustSkip = false
                    val target = Uri.parse(currentURL).let { "${it.scheme}:${it.authority}" }
                    // Any single match sends the URL out; the loop does not stop early but the
                    // result is the same.
                    for(item in externalApps) if(target.contains(item,true)) isMustSkip = true;

                    if(isMustSkip){
                        val i = Intent(Intent.ACTION_VIEW)
                        i.data = Uri.parse(url)
                        // If no installed app can open the URL, the error overlay is shown and the
                        // WebView stays where it was.
                        try {
                            startActivity(i)
                        } catch (e: ActivityNotFoundException) {
                            showFrgError()
                        }
                        return true
                    }else{
                        if(checkInternet()){
                            hideFrgError()
                            hideFrgNoNet()
                            showFrgLoading()
                            // Returning true after loading the URL here means the app, not the
                            // WebView, performs every in-site navigation, so each one carries the
                            // custom headers.
                            view.loadUrl(url,getCustomHeaders())
                            return true
                        }else{
                            showFrgNoNet()
                            return true
                        }
                    }

                }
            }
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Pairs with onPageStarted: the loading overlay covers the view from start to
                // finish of every page.
                hideFrgLoading()
            }
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                showFrgLoading()
            }
            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                // When online, the failing URL is offered to an outside app and the WebView steps
                // back one page; when offline the no-network overlay is shown instead.
                if(checkInternet()){
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(failingUrl))

                    try {
                        startActivity(intent)
                        webView.goBack()
                    } catch (e: ActivityNotFoundException) {
                        showFrgError()
                    }
                }else{
                    showFrgNoNet()
                }
            }
        })

        val btnMenu= findViewById<ImageView>(R.id.imgMenu)
        btnMenu.setOnClickListener{
            // Focusable popup anchored under the menu button; each item dismisses it after acting.
            val popupWindow = PopupWindow(it, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
            var popupView = layoutInflater.inflate(R.layout.dialog_menu, null, true)

            val menuHome = popupView.findViewById<TextView>(R.id.menuHome)
            // The view with id menuShare acts as the admin entry.
            val menuAdmin = popupView.findViewById<TextView>(R.id.menuShare)
            val menuExit = popupView.findViewById<TextView>(R.id.menuExit)

            menuHome.setOnClickListener {
                // The shared flag is changed before loading, so this branch always loads
                // App.MAIN_ADDRESS and later retries and back-navigation use shop mode.
                App.isShowAdmin = false
                if(App.isShowAdmin){
                    webView.loadUrl(App.MAIN_ADDRESS_admin,getCustomHeaders())
                }else {
                    webView.loadUrl(App.MAIN_ADDRESS,getCustomHeaders())
                }
                popupWindow.dismiss()
            }

            menuAdmin.setOnClickListener {
                // Switches the shared flag to admin mode, which the retry handlers and a
                // relaunched onCreate also read.
                App.isShowAdmin = true
                if(App.isShowAdmin){
                    webView.loadUrl(App.MAIN_ADDRESS_admin,getCustomHeaders())
                }else {
                    webView.loadUrl(App.MAIN_ADDRESS,getCustomHeaders())
                }
                popupWindow.dismiss()
            }

            menuExit.setOnClickListener {
                // Finishes this activity and every activity below it in the same task.
                finishAffinity()
                popupWindow.dismiss()
            }

            popupWindow.contentView = popupView
            popupWindow.showAsDropDown(it, 0, 0)
        }
        // Once all requested permissions are granted the page is reloaded so it can use them.
        getPermission { webView.reload() }


    }

    /**
     * Requests storage, location and camera together; pass runs only when every one is granted,
     * and a partial grant does nothing.
     */
    private fun getPermission(pass:Runnable){
        Dexter.withActivity(this)
                .withPermissions(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.CAMERA
                ).withListener(object : MultiplePermissionsListener {
                    override fun onPermissionsChecked(report: MultiplePermissionsReport?) {
                        if (report?.areAllPermissionsGranted() == true) pass.run()
                    }

                    override fun onPermissionRationaleShouldBeShown(
                        permissions: MutableList<PermissionRequest>?,
                        token: PermissionToken?
                    ) {
                        // The request goes on at once without showing any explanation to the user.
                        token?.continuePermissionRequest()
                    }
                })
                .check()
    }



    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results go to AdvancedWebView first so it can finish any request it started, then to the
        // default handling.
        aWebview.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * A fresh map is built on each call; the headers travel only with loads the app starts itself
     * through loadUrl.
     */
    private fun getCustomHeaders(): MutableMap<String, String> {
        val customHeaders = HashMap<String, String>()
        customHeaders["HTTP_USER_AGENT"] = "androidx"
        customHeaders["HTTP_APP_AGENT"] = "SHOP"
        return customHeaders
    }


    private fun hideFrgLoading(){
        findViewById<FrameLayout>(R.id.frmContainerLoading).visibility = View.GONE
        // The WebView is made visible again whenever the loading overlay goes away.
        webView.visibility = View.VISIBLE
    }
    private fun hideFrgError(){
        findViewById<FrameLayout>(R.id.frmContainerError).visibility = View.GONE
    }
    private fun hideFrgNoNet(){
        findViewById<FrameLayout>(R.id.frmContainerNoNet).visibility = View.GONE
    }

    private fun showFrgLoading(){
            // commit() throws once the activity state has been saved, so the exception is caught
            // and the overlay is simply not shown.
            try {
                supportFragmentManager.beginTransaction().replace(R.id.frmContainerLoading, fragmentLoading).commit()
                fragmentLoading.setAutoHide()
                findViewById<FrameLayout>(R.id.frmContainerLoading).visibility = View.VISIBLE
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
    }

    private fun showFrgError(){
        // commitAllowingStateLoss lets the error overlay appear even when called after the state
        // was saved, such as from a late WebView callback.
        supportFragmentManager.beginTransaction().replace(R.id.frmContainerError, fragmentError).commitAllowingStateLoss()
        findViewById<FrameLayout>(R.id.frmContainerError).visibility = View.VISIBLE
    }
    private fun showFrgNoNet(){
        supportFragmentManager.beginTransaction().replace(R.id.frmContainerNoNet, fragmentNoNet).commitAllowingStateLoss()
        findViewById<FrameLayout>(R.id.frmContainerNoNet).visibility = View.VISIBLE
    }

    override fun onBackPressed() {
        // At the site root (with or without trailing slash) back does not step through history but
        // starts the double-press exit.
        if(webView.canGoBack() && currentURL != "https://shop.example" && currentURL != "https://shop.example/" ){
            showFrgLoading()
            webView.goBack()
        }else {
            if (doubleBackToExitPressedOnce) {
                overridePendingTransition(R.anim.fadein, R.anim.fadeout)
                finish()
                return
            }
            doubleBackToExitPressedOnce = true
            showSnack(getString(R.string.exit_title))
            // Clears the flag after App.EXIT_INTERVAL so a later single press starts the exit
            // sequence again.
            Handler().postDelayed({
                doubleBackToExitPressedOnce = false
            },App.EXIT_INTERVAL)
        }
    }

    private fun showSnack(str:String){
        // The message is wrapped in HTML so it shows in white; the action button finishes the
        // activity at once without a second back press.
        snack = Snackbar.make(findViewById<RelativeLayout>(R.id.mainLayout),HtmlCompat.fromHtml("<font color=\"#ffffff\">"+str+"</font>",HtmlCompat.FROM_HTML_MODE_LEGACY), Snackbar.LENGTH_SHORT)
                .setAction(getString(R.string.backExit)) {
                    snack.dismiss()
                    overridePendingTransition(R.anim.fadein, R.anim.fadeout)
                    finish()

                }
                .setActionTextColor(Color.YELLOW)

        snack.show()
    }

    private fun checkInternet():Boolean{
        val connectivityManager = this.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork: NetworkInfo? = connectivityManager.activeNetworkInfo
        // Also stores the result in isOnline as a side effect; no active network counts as
        // offline.
        isOnline = (activeNetwork != null && activeNetwork.isConnected)
        return isOnline
    }

    /**
     * Walks the tree depth first and deletes each entry whose last change is older than numDays,
     * returning how many deletions succeeded; for numDays 2 the cutoff is now minus 172,800,000
     * ms, and the Int times Long product is computed as Long.
     */
    private fun clearCacheFolder(dir: File?, numDays: Int): Int {

        var deletedFiles = 0
        // A null or non-directory argument deletes nothing and returns 0.
        if (dir != null && dir.isDirectory) {
            try {
                // Any exception inside the walk ends this level early, keeping the count gathered
                // so far.
                for (child in dir.listFiles()) {

                    //first delete subdirectories recursively
                    if (child.isDirectory) {
                        deletedFiles += clearCacheFolder(child, numDays)
                    }

                    //then delete the files and subdirectories in this dir
                    //only empty directories can be deleted, so subdirs have been done first
                    if (child.lastModified() < Date().time - numDays * DateUtils.DAY_IN_MILLIS) {
                        // A directory is removed only if its own recursion already emptied it;
                        // otherwise delete fails and is not counted.
                        if (child.delete()) {
                            deletedFiles++
                        }
                    }
                }
            }
            catch (e: Exception) {
            }

        }
        return deletedFiles
    }

    /**
     * Clears only the app's cache directory; the returned count is dropped.
     */
    fun clearCache(context: Context, numDays: Int) {
        clearCacheFolder(context.cacheDir, numDays)

    }


    /**
     * Handles fullscreen video by placing the player view over the window's decor view, and limits
     * geolocation to the app's own hosts.
     */
    inner class MyChrome() : WebChromeClient() {
        private var mCustomView: View? = null
        private var mCustomViewCallback: CustomViewCallback? = null
        protected var mFullscreenContainer: FrameLayout? = null
        private var mOriginalOrientation = 0
        private var mOriginalSystemUiVisibility = 0


        override fun getDefaultVideoPoster(): Bitmap? {
            // The poster bitmap is decoded only while a fullscreen view is showing; otherwise the
            // WebView falls back to its default.
            return if (mCustomView == null) {
                null
            } else BitmapFactory.decodeResource(this@MainActivity.applicationContext.resources, R.drawable.video_poster)
        }

        /**
         * Restores the UI flags and orientation saved by onShowCustomView; it expects a callback
         * stored by that method, since the callback is dereferenced with !!.
         */
        override fun onHideCustomView() {
            (window.decorView as FrameLayout).removeView(this.mCustomView)
            this.mCustomView = null
            window.decorView.systemUiVisibility = this.mOriginalSystemUiVisibility
            this@MainActivity.requestedOrientation = this.mOriginalOrientation
            this.mCustomViewCallback!!.onCustomViewHidden()
            this.mCustomViewCallback = null
        }

        override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
            // A second show request while one view is already up hides the current one and does
            // not show the new view.
            if (this.mCustomView != null) {
                onHideCustomView()
                return
            }
            this.mCustomView = view
            // UI flags and orientation are saved before going fullscreen so onHideCustomView can
            // put them back.
            this.mOriginalSystemUiVisibility = window.decorView.systemUiVisibility
            this.mOriginalOrientation = this@MainActivity.requestedOrientation
            this.mCustomViewCallback = callback
            (window.decorView as FrameLayout).addView(this.mCustomView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE
        }

        override fun onGeolocationPermissionsShowPrompt(
            origin: String,
            callback: GeolocationPermissions.Callback
        ) {
            // Permission is granted only to the app's own hosts, and retain is false, so the
            // WebView asks again next time.
            callback.invoke(origin, isAppOrigin(origin), false)

        }

        private fun isAppOrigin(origin: String): Boolean {
            val host = Uri.parse(origin).host ?: return false
            return listOf(App.MAIN_ADDRESS, App.MAIN_ADDRESS_admin).any {
                host.equals(Uri.parse(it).host, true)
            }
        }

        override fun onConsoleMessage(message: String?, lineNumber: Int, sourceID: String?) {
            super.onConsoleMessage(message, lineNumber, sourceID)
        }

        override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
            // Each console message triggers a read of localStorage; the result arrives
            // JSON-encoded, so a missing item comes back as the text null.
            webView.evaluateJavascript("javascript:window.localStorage.getItem('token')", {
                // only report whether a token exists, never its value
                Log.e("TOKEN", if (it.isNullOrEmpty() || it == "null") "absent" else "present")
            })
            return super.onConsoleMessage(consoleMessage)
        }
    }
}
