/*
 * Inflates the fragment_puzzle layout and wires its two buttons to AppUtils: Rate opens the store
 * page for this app's own package name, and More Games opens the developer page. newInstance
 * passes no arguments, so the fragment keeps no state in a bundle.
 */
package core

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.puzzle.AppUtils
import com.rallabex.fineartpuzzlegamesfree.R

/** The info panel of the puzzle list: how to play, and links to the store. */
class PuzzleFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.fragment_puzzle, container, false)
        rootView.findViewById<View>(R.id.btnRate).setOnClickListener {
            AppUtils.openStorePage(requireContext(), requireContext().packageName)
        }
        rootView.findViewById<View>(R.id.btnMoreGames).setOnClickListener {
            AppUtils.openDeveloperPage(requireContext())
        }
        return rootView
    }

    companion object {
        fun newInstance() = PuzzleFragment()
    }
}
