/*
 * Screen logic for adding a server, run as a coroutine scope tied to the fragment's view. The
 * scope's job is created in onViewCreated and cancelled in onDestroyView, so launches outside that
 * window either throw on the unset job or are cancelled. A local server is first looked up on the
 * IO dispatcher by address and SDK port. A match already added ends with a snackbar, while any
 * other match lends its id, guid and name to the model. Both local and cloud paths then end in
 * createTrassir.
 */
package dssl.client.screens.preference

import android.os.Bundle
import android.view.View
import android.view.ViewGroup

import dssl.client.MainActivity
import dssl.client.R
import dssl.client.db.entity.ServerEntity
import dssl.client.restful.CloudTrassir
import dssl.client.restful.CloudTrassirModel
import dssl.client.restful.LocalTrassir
import dssl.client.restful.LocalTrassirModel
import dssl.client.restful.Registrator
import dssl.client.widgets.CustomSnackbar

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.rx2.await

open class RegistratorCreator : RegistratorManipulator(), CoroutineScope {

    private lateinit var job: Job
    /**
     * The getter is re-evaluated on each access, so coroutines started after the view is recreated
     * use the new job. Failures stay isolated because the job is a SupervisorJob.
     */
    override val coroutineContext get() = Dispatchers.Main + job

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        job = SupervisorJob()
    }

    override fun onDestroyView() {
        job.cancel()
        super.onDestroyView()
    }

    protected fun createLocalTrassir(model: LocalTrassirModel) {
        launch {
            withContext(Dispatchers.IO) { getLocalServer(model) }?.also {
                // The label falls back from connection name to name to address; the snackbar shows
                // for 4000 ms and needs the view's parent to be a ViewGroup.
                if (it.isAdded) {
                    (view?.parent as? ViewGroup)?.also { group ->
                        val displayName = when {
                            it.connectionName.isNotEmpty() -> it.connectionName
                            it.name.isNotEmpty() -> it.name
                            else -> it.address
                        }
                        val text = getString(R.string.hint_server_already_added_as, displayName)
                        CustomSnackbar.make(group, text, 4000).show()
                    }
                    return@launch
                } else {
                    // Reuses the stored server's identity, but keeps a guid the model already has.
                    model.id = it.id
                    if (model.guid.isEmpty()) model.guid = it.serverGuid
                    model.name = it.name
                }
            }

            createTrassir(LocalTrassir(model))
        }
    }

    protected fun createCloudTrassir(model: CloudTrassirModel) {
        createTrassir(CloudTrassir(model))
    }

    /**
     * Registers the server in settings, opens RegistratorDetails for it, and only then enables it.
     */
    internal fun createTrassir(registrator: Registrator) {
        MainActivity.settings.addServer(registrator)
        placeFragmentToContent(with(RegistratorDetails()) { this.registrator = registrator; this })
        registrator.enable()
    }

    /**
     * A null result means no stored server matched, and createLocalTrassir then creates one from
     * the model unchanged.
     */
    internal suspend fun getLocalServer(model: LocalTrassirModel): ServerEntity? =
        serverRepository.getLocalServer(model.address, model.sdkPort).await()
}
