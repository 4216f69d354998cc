/*
 * Lists messengers in an AlertDialog and reports which one the user taps. onCreateDialog builds a
 * MessengerAdapter from parallel name and icon resource arrays and makes this fragment the click
 * listener. onClick maps the tapped item's name back to a Chat and passes it to
 * onChatSelectedListener, doing nothing when that listener is null.
 */
package dssl.client.dialogs

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.annotation.ArrayRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import dssl.client.R
import dssl.client.common.ListAdapter

class SupportDialog : DialogFragment(),
	DialogInterface.OnClickListener {

	/**
	 * Set in onCreateDialog; onClick reads it, and clicks can only arrive once the dialog has been
	 * built.
	 */
	private lateinit var adapter: ListAdapter<MessengerAdapter.MessengerInfo>

	var onChatSelectedListener: OnChatSelectedListener? = null

	enum class Chat {
		TELEGRAM,
		VIBER
	}

	interface OnChatSelectedListener {
		fun onChatSelected(chat: Chat)
	}

	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		val context = requireContext()
		adapter = MessengerAdapter(context, R.array.chat_names, R.array.chat_icons)
		return AlertDialog.Builder(context, R.style.ThemeOverlay_Trassir_Dialog_Alert_FixedSize)
			.setTitle(R.string.title_section_chat)
			.setAdapter(adapter, this)
			.create()
	}

	override fun onClick(dialog: DialogInterface?, which: Int) {
		onChatSelectedListener?.let {
			// The chat is chosen by the name resource, so any chat_names entry other than telegram
			// or viber throws on tap.
			val chat = when (adapter.getItem(which).stringRes) {
				R.string.telegram -> Chat.TELEGRAM
				R.string.viber -> Chat.VIBER
				else -> throw IllegalStateException("Unknown chat type")
			}
			it.onChatSelected(chat)
		}
	}

	private class MessengerAdapter(
		context: Context,
		@ArrayRes nameRes: Int,
		@ArrayRes imageRes: Int
	) : ListAdapter<MessengerAdapter.MessengerInfo>(
		context,
		createMessengerInfo(context, nameRes, imageRes),
		R.layout.layout_messenger_item
	) {
		data class MessengerInfo(
			@StringRes val stringRes: Int,
			@DrawableRes val drawableRes: Int
		)

		companion object {
			private fun createMessengerInfo(
				context: Context,
				@ArrayRes nameRes: Int,
				@ArrayRes imageRes: Int
			): List<MessengerInfo> {
				val nameResources = context.resources.obtainTypedArray(nameRes)
				val imageResources = context.resources.obtainTypedArray(imageRes)
				val result = mutableListOf<MessengerInfo>()
				// Name and icon are paired by index; the name array sets the count, and a missing
				// id becomes 0.
				for (i in 0 until nameResources.length()) {
					result.add(
						MessengerInfo(
							nameResources.getResourceId(i, 0),
							imageResources.getResourceId(i, 0)
						)
					)
				}
				nameResources.recycle()
				imageResources.recycle()
				return result.toList()
			}
		}

		override fun bindView(view: View, position: Int) {
			val info = getItem(position)
			with(view as TextView) {
				setText(info.stringRes)
				// Only the left drawable is set, so the icon sits before the label.
				setCompoundDrawablesWithIntrinsicBounds(info.drawableRes, 0, 0, 0)
			}
		}

	}
}
