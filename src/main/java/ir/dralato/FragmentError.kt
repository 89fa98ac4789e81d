package ir.dralato

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.fragment.app.Fragment

class FragmentError : Fragment() {
    private lateinit var delegate: Interaction

    // A copy that the system re-creates (rotation, process restore) has no delegate: it leaves, and
    // the host puts its own instance in when it shows this overlay.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!this::delegate.isInitialized) parentFragmentManager.beginTransaction().remove(this).commit()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.fragment_error, container, false)
        val btnTry = v.findViewById<Button>(R.id.btnTry)
        // Relies on delegate from newInstance; onCreate removes an instance created any other way.
        btnTry.setOnClickListener { delegate.onTry() }
        return v
    }

    companion object {
        fun newInstance(delegate: Interaction) : FragmentError{
            val fragment = FragmentError()
            val args = Bundle()
            fragment.arguments = args
            fragment.delegate = delegate
            return fragment
        }
    }

    interface Interaction {
        fun onTry()
    }
}
