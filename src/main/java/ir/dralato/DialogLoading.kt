package ir.dralato

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

class DialogLoading : Fragment() {
    /**
     * Stored as a plain field, not in the arguments Bundle, so only instances built by newInstance
     * have it set.
     */
    private lateinit var delegate: Interaction
    private val autoHide = Handler(Looper.getMainLooper())

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_loading, container, false)
        setAutoHide()
        return view
    }

    // Each call starts the wait afresh, so an earlier loading's wait never hides a later one.
    fun setAutoHide() {
        autoHide.removeCallbacksAndMessages(null)
        autoHide.postDelayed({ delegate.onCancel() }, AUTO_HIDE_TIME)
    }

    // A removed or restored instance has no delegate: its wait must not outlive its view.
    override fun onDestroyView() {
        super.onDestroyView()
        autoHide.removeCallbacksAndMessages(null)
    }

    companion object {
        const val AUTO_HIDE_TIME: Long = 10000

        fun newInstance(delegate : Interaction) : DialogLoading {
            val loading = DialogLoading()
            val args = Bundle()
            loading.delegate = delegate
            loading.arguments = args
            return loading
        }
    }

    interface Interaction {
        fun onCancel()
    }
}
