package ir.dralato

import android.os.Bundle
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
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_loading, container, false)
        setAutoHide()
        return view
    }

    fun setAutoHide() {
    }

    companion object {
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
