/*
 * Builds the about screen as an AlertDialog with a title, the about layout and an OK button with
 * no listener, then attaches a ShowListener wrapping that same dialog before returning it.
 */
package dssl.client.dialogs

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import dssl.client.R

@SuppressLint("InflateParams")
class AboutDialog : DialogFragment() {
	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		val context = requireContext()
		val build = AlertDialog.Builder(context)
			.setTitle(R.string.title_section_about)
			.setView(R.layout.about_dialog)
			.setPositiveButton(R.string.ok, null)
			.create()
		build.setOnShowListener(ShowListener(build))
		return build
	}
}
