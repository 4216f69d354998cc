/*
 * Shows an edit-text preference dialog that checks the entered text before saving it and closing.
 * Each dialog opening gets a fresh supervisor job, and closing cancels it. The positive button and
 * the keyboard's Next and Done actions each launch a coroutine on the main thread. It awaits the
 * validator off the main thread, shows any error message on the field, and otherwise saves and
 * dismisses. Next then opens the dialog of the preference whose key is in the field's private IME
 * options.
 */
package dssl.client.widgets

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.preference.EditTextPreference
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView

import io.reactivex.Completable

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.rx2.await

import timber.log.Timber

class ConsecutiveEditTextPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null)
	: EditTextPreference(context, attrs), CoroutineScope
{
	// Assigned in onCreateDialogView, so reading coroutineContext before any dialog view exists
	// throws.
	private lateinit var job: Job

	interface Validator {
		/**
		 * Completion accepts the text; an error puts its message on the field and keeps the dialog
		 * open.
		 */
		fun validate(text: String): Completable
	}

	// When null, no check runs and every confirm saves at once.
	var validator: Validator? = null

	// The edit text's private IME options hold the key of the preference to open next.
	fun getPrivateImePreference(): ConsecutiveEditTextPreference? {
		return editText.privateImeOptions
			?.let {
				preferenceManager.findPreference(it)
			}
			?.let {
				// Yields null if no key is set, no preference has that key, or that preference is
				// another type.
				it as? ConsecutiveEditTextPreference
			}
	}

	override val coroutineContext
		get() = Dispatchers.Main + job

	override fun onCreateDialogView(): View {
		// A new job is needed each time, because launches in the job cancelled at the last close
		// would be cancelled at once.
		job = SupervisorJob()
		return super.onCreateDialogView()
	}

	override fun onDialogClosed(positiveResult: Boolean) {
		job.cancel()
		super.onDialogClosed(positiveResult)
	}

	override fun showDialog(state: Bundle?) {
		super.showDialog(state)

		editText.error = null

		(dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
			launch {
				validator?.let { validator ->
					try {
						withContext(Dispatchers.IO) {
							validator.validate(editText.text.toString()).await()
						}
					}
					catch (e: CancellationException) {
						throw e
					}
					catch (e: Exception) {
						editText.error = e.message
						return@launch
					}

					editText.error = null
				}

				// Marks the positive button as chosen, so the base preference saves the text when
				// the dismiss reaches onDialogClosed.
				onClick(dialog, DialogInterface.BUTTON_POSITIVE)
				dialog.dismiss()
			}
		}
	}

	override fun onAddEditTextToDialogView(dialogView: View, editText: EditText) {
		super.onAddEditTextToDialogView(dialogView, editText)

		// Puts the cursor after the existing text.
		editText.setSelection(editText.length())

		editText.setOnEditorActionListener(object: TextView.OnEditorActionListener {
			override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
				// Masking drops flag bits, so an action carrying extra flags still matches Next or
				// Done.
				val func = actionId and EditorInfo.IME_MASK_ACTION
				when (func) {
					EditorInfo.IME_ACTION_NEXT -> {
						Timber.d("onEditorActionNext $key")
						launch {
							validator?.let { validator ->
								try {
									withContext(Dispatchers.IO) {
										validator.validate(this@ConsecutiveEditTextPreference.editText.text.toString()).await()
									}
								}
								catch (e: CancellationException) {
									throw e
								}
								catch (e: Exception) {
									this@ConsecutiveEditTextPreference.editText.error = e.message
									return@launch
								}

								this@ConsecutiveEditTextPreference.editText.error = null
							}

							onClick(dialog, DialogInterface.BUTTON_POSITIVE)
							dialog.dismiss()

							// Runs only after a successful save and dismiss, chaining to the next
							// preference; a null lookup ends the chain.
							getPrivateImePreference()?.showDialog(null)
						}
					}
					EditorInfo.IME_ACTION_DONE -> {
						Timber.d("onEditorActionDone $key")
						launch {
							validator?.let { validator ->
								try {
									withContext(Dispatchers.IO) {
										validator.validate(this@ConsecutiveEditTextPreference.editText.text.toString()).await()
									}
								}
								catch (e: CancellationException) {
									throw e
								}
								catch (e: Exception) {
									this@ConsecutiveEditTextPreference.editText.error = e.message
									return@launch
								}

								this@ConsecutiveEditTextPreference.editText.error = null
							}

							onClick(dialog, DialogInterface.BUTTON_POSITIVE)
							dialog.dismiss()
						}
					}
					else ->
						true
				}

				// Every action, handled or not, is reported as consumed.
				return true
			}
		})
	}

	// Same check-save-dismiss flow, then afterDismissBlock, which runs only on success; the
	// returned Job lets a caller cancel or join it.
	private fun onPositiveButtonClicked(afterDismissBlock: () -> Unit = { }): Job = launch {
		validator?.let { validator ->
			try {
				withContext(Dispatchers.IO) {
					validator.validate(editText.text.toString()).await()
				}
			}
			catch (e: CancellationException) {
				throw e
			}
			catch (e: Exception) {
				editText.error = e.message
				return@launch
			}

			editText.error = null
		}

		onClick(dialog, DialogInterface.BUTTON_POSITIVE)
		dialog.dismiss()

		afterDismissBlock()
	}
}
