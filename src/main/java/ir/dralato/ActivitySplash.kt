/*
 * Shows a splash screen with the app's version and an animated GIF logo, then after
 * App.SPLASH_TIME opens MainActivity and closes itself. A main-thread handler schedules that
 * hand-off in onCreate, and onDestroy clears the same handler so the hand-off cannot fire once the
 * activity is gone.
 */
package ir.dralato

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.target.ImageViewTarget

class ActivitySplash : AppCompatActivity() {
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        try {
            // If this package's own info cannot be found, only the stack trace is logged and the
            // version text stays as the layout set it.
            val versionName = packageManager.getPackageInfo(packageName, 0).versionName
            findViewById<TextView>(R.id.appVersion).text = " Version: $versionName"
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        val imgLogo = findViewById<ImageView>(R.id.imgLogo)
        Glide.with(this).asGif().load(R.drawable.loader_white).into(object : ImageViewTarget<GifDrawable>(imgLogo) {
            override fun setResource(resource: GifDrawable?) {
                imgLogo.setImageDrawable(resource)
            }
        })

        handler.postDelayed({
            // Finishing here keeps the splash out of the back stack, so Back from MainActivity
            // does not return to it.
            startActivity(Intent(this@ActivitySplash, MainActivity::class.java))
            finish()
        }, App.SPLASH_TIME)
    }

    // A splash left before SPLASH_TIME opens nothing afterwards.
    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacksAndMessages(null)
    }
}
