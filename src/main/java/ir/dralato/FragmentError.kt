package ir.dralato

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.fragment.app.Fragment

class FragmentError : Fragment() {
    private lateinit var delegate: Interaction

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.fragment_error, container, false)
        val btnTry = v.findViewById<Button>(R.id.btnTry)
        // Relies on delegate from newInstance; an instance created any other way throws on click
        // because the lateinit field is unset.
        btnTry.setOnClickListener { delegate.onTry() }
        return v
    }

    companion object {
        fun newInstance(delegate: Interaction) : FragmentError{
            val loading = FragmentError()
            val args = Bundle()
            loading.arguments = args
            loading.delegate = delegate
            return loading
        }
    }

    interface Interaction {
        fun onTry()
    }
}
