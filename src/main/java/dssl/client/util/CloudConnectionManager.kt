/*
 * Keeps a bounded set of cloud servers active: a map of active servers capped at maxSize, plus a
 * map of candidates built from the repository's not-added cloud servers. The cloud's enableUpdates
 * stream either loads candidates or clears everything. Session completion events then reconcile
 * the active set against the cloud's current models, and per-server Finish events promote online
 * candidates. Forced guids are pinned: trimToSize never evicts them, and forcePutByGuids pulls
 * them in from candidates or cloud models. Map changes run under the instance monitor, and start
 * must run before finish and before any event arrives.
 */
package dssl.client.util

import dssl.client.MainActivity
import dssl.client.data.ServerRepository
import dssl.client.db.data.ServerStatistics
import dssl.client.eventbus.Subscribe
import dssl.client.eventbus.Subscribe.Tags
import dssl.client.eventbus.WorkerThread
import dssl.client.events.SessionAvailableEvent
import dssl.client.events.SubscriptionWindow
import dssl.client.restful.ChannelId
import dssl.client.restful.Cloud
import dssl.client.restful.CloudTrassir
import dssl.client.restful.CloudTrassirModel
import dssl.client.restful.DeviceHealth
import dssl.client.restful.Registrator

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import java.util.TreeSet
import java.util.concurrent.atomic.AtomicBoolean

/**
 * size caps both the active servers and the candidates taken from one repository load, so it must
 * be positive.
 */
class CloudConnectionManager(size: Int, private val serverRepository: ServerRepository, private val cloud: Cloud) {

    init {
        require(size > 0) { "Requested size $size is less than or equal to zero." }
    }

    /**
     * Created on each successful start, so any use before the first start throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var subscriptions: CompositeDisposable
    private val isSubscribed = AtomicBoolean(false)
    /**
     * Active servers keyed by id; insertion order is kept, but eviction order comes from the
     * servers comparator.
     */
    private val servers = linkedMapOf<String, CloudTrassir>()
    /**
     * Candidates are enabled but not yet active; they are promoted by put, and a server never
     * stays in both maps after put.
     */
    private val candidates = linkedMapOf<String, CloudTrassir>()
    /**
     * Guids pinned by forcePutByGuids, which trimToSize skips when choosing what to evict.
     */
    private val forcedGuids = linkedSetOf<String>()
    /**
     * While non-null, loadCandidates does nothing, so one load serves until clear resets it.
     */
    private var candidatesDisposable: Disposable? = null

    private val maxSize = size

    @Synchronized
    override fun toString(): String {
        return "CloudConnectionManager(servers=${servers.keys}, candidates=${candidates.keys}, forcedGuids=$forcedGuids, maxSize=$maxSize)"
    }

    fun start() {
        subscribeToCloudEvents()
    }

    fun finish() {
        unsubscribeFromCloudEvents()
    }

    /**
     * Statistics are recorded only for channels of registered servers, not cloud cameras.
     */
    fun updateServerStatistics(channelId: ChannelId) {
        if (channelId.fromCloudCamera) {
            return
        }

        val cloudTrassir = channelId.server
        serverRepository.updateServerStatistics(cloudTrassir)
    }

    fun forcePutByGuid(serverGuid: String) {
        forcePutByGuids(setOf(serverGuid))
    }

    @Synchronized
    fun forcePutByGuids(serverGuids: Set<String>) {
        // An oversized request throws before the existing pins are touched; an empty set just
        // removes all pins.
        require(serverGuids.size <= maxSize) {
            "Forced guids size ${serverGuids.size} exceeds maxSize $maxSize."
        }
        forcedGuids.clear()
        if (serverGuids.isEmpty()) return

        forcedGuids += serverGuids
        // Candidates are tried first; any guid they make active is no longer pending, so the model
        // pass skips it.
        putForcedFromCandidates()
        putForcedFromModels(cloud.trassirModels.distinctBy { it.guid })
    }

    @Synchronized
    fun getServerById(serverGuid: String): CloudTrassir? {
        return servers[serverGuid] ?: candidates[serverGuid]
    }

    private fun subscribeToCloudEvents() {
        // compareAndSet makes a repeated start a no-op and keeps the subscriptions from being
        // doubled.
        if (isSubscribed.compareAndSet(/*expectedValue*/ false, /*newValue*/ true)) {
            subscriptions = CompositeDisposable()

            // distinctUntilChanged stops a repeated true from reloading and a repeated false from
            // clearing twice.
            cloud.enableUpdates
                    .distinctUntilChanged()
                    .subscribeBy(
                            onNext = {
                                if (it) {
                                    loadCandidates()
                                } else {
                                    clear()
                                }
                            }
                    )
                    .addTo(subscriptions)

            SubscriptionWindow.getCloudSubscription().subscribe(this)
            SubscriptionWindow.getRegistratorSubscription().subscribe(this)
        }
    }

    private fun unsubscribeFromCloudEvents() {
        if (isSubscribed.compareAndSet(/*expectedValue*/ true, /*newValue*/ false)) {
            SubscriptionWindow.getCloudSubscription().unsubscribe(this)
            SubscriptionWindow.getRegistratorSubscription().unsubscribe(this)

            subscriptions.dispose()
            // When candidates are still held, the disposable stays set, so a later start keeps
            // them instead of reloading.
            synchronized(this) { if (candidates.isEmpty()) candidatesDisposable = null }
        }
    }

    @Synchronized
    private fun trimToSize(size: Int) {
        require(size >= 0) { "Requested trim size $size is less than zero." }
        if (servers.size <= size) return

        val removableServers = servers.filterKeys { !forcedGuids.contains(it) }.values
        // Throws IllegalStateException when pinned servers alone exceed the target size.
        check(removableServers.size >= servers.size - size) {
            "Not enough removable servers to trim servers to requested trim size $size."
        }

        // The servers ordered last are the first to be dropped
        val sortedServers = TreeSet(createServersComparator()).apply { addAll(removableServers) }
        // For example, with maxSize 3 and four unpinned servers, one is dropped: an offline one
        // before any online one, then the lowest view frequency, then the oldest view, then the
        // largest id.
        while (servers.size > size) {
            remove(sortedServers.pollLast().id)
        }
    }

    @Synchronized
    private fun put(server: CloudTrassir) {
        val trassirId = server.id

        if (servers.containsKey(trassirId)) {
            // Same id already active: the existing instance wins, and a different incoming
            // instance is disabled.
            if (server !== servers[trassirId]) {
                disableServer(server)
            }
            return
        }

        // A candidate with the same id but a different instance is disabled; the same instance
        // simply moves over.
        candidates.remove(trassirId)?.takeIf { it !== server }?.let {
            disableServer(it)
        }

        servers[trassirId] = server

        // Trimming may evict the server just added, so it is looked up again before being enabled.
        trimToSize(maxSize)

        servers[trassirId]?.let {
            enableServer(it)
        }
    }

    @Synchronized
    private fun remove(serverGuid: String) {
        servers.remove(serverGuid)?.let { disableServer(it) }
    }

    @Synchronized
    private fun removeCandidate(serverGuid: String) {
        candidates.remove(serverGuid)?.let { disableServer(it) }
    }

    @Synchronized
    private fun clear() {
        candidatesDisposable?.dispose()
        candidatesDisposable = null

        forcedGuids.clear()

        // Collected first so every server is disabled only after both maps are empty.
        val prevServers = servers.values + candidates.values
        servers.clear()
        candidates.clear()

        prevServers.forEach { disableServer(it) }
    }

    @Synchronized
    private fun loadCandidates() {
        if (candidatesDisposable != null) return

        val user = cloud.user
        // On the io scheduler, models are sorted best-first and cut to maxSize before being handed
        // to setCandidates.
        candidatesDisposable = serverRepository.getNotAddedCloudServersForUser(user)
                .subscribeOn(Schedulers.io())
                .map { it.asSequence().map(::CloudTrassirModel).sortedWith(createModelsComparator()).take(maxSize).toList() }
                .onTerminateDetach()
                .subscribeBy(
                        onError = { it.printStackTrace() },
                        onSuccess = { newCandidatesModels -> setCandidates(newCandidatesModels) }
                )
                .addTo(subscriptions)
    }

    @Synchronized
    private fun setCandidates(newCandidatesModels: List<CloudTrassirModel>) {
        // Candidates are only applied while nothing is active yet.
        if (servers.isNotEmpty()) return

        val newCandidates = newCandidatesModels.map(::CloudTrassir)
        candidates.putAll(newCandidates.map { it.id to it })
        putForcedFromCandidates()

        // Every new candidate is enabled, including any just promoted; enableServer skips servers
        // that are already enabled.
        newCandidates.forEach { enableServer(it) }
    }

    @Synchronized
    private fun isCandidate(server: CloudTrassir): Boolean {
        // Identity, not id equality, so a stale instance with the same id does not count.
        return server === candidates[server.id]
    }

    private fun enableServer(server: CloudTrassir) {
        if (!server.enable) {
            server.enable()
        }
    }

    private fun disableServer(server: CloudTrassir) {
        if (server.enable) {
            server.disable()
        }
        // The server is unsubscribed even when it was already disabled.
        server.unsubscribe()
    }

    private val pendingForcedGuids: List<String>
        /**
         * A forced guid is pending only if settings do not list it as added and it is not already
         * active.
         */
        @Synchronized get() = forcedGuids.filter {
            !MainActivity.settings.isCloudTrassirAdded(it) && !servers.containsKey(it)
        }

    @Synchronized
    private fun putForcedFromCandidates() {
        // Lazy, so the filter runs only when there are candidates to check.
        val pendingForcedGuids by lazy { this.pendingForcedGuids }
        if (candidates.isEmpty() || pendingForcedGuids.isEmpty()) return

        val candidatesToAdd = candidates.filterKeys { pendingForcedGuids.contains(it) }
        // Room is made first; for example, maxSize 5 with 5 active servers and 2 forced candidates
        // trims to 3.
        trimToSize(maxSize - candidatesToAdd.size)
        candidatesToAdd.values.forEach { put(it) }
    }

    @Synchronized
    private fun putForcedFromModels(models: List<CloudTrassirModel>) {
        val pendingForcedGuids by lazy { this.pendingForcedGuids }
        if (models.isEmpty() || pendingForcedGuids.isEmpty()) return

        val servers = models.filter { pendingForcedGuids.contains(it.guid) }
        trimToSize(maxSize - servers.size)
        servers.map(::CloudTrassir).forEach { put(it) }
    }

    @Subscribe(tagged = [Tags.Complete])
    fun cloudSessionAvailableComplete(event: SessionAvailableEvent) {
        // Reacts only to this cloud's session, and only once its device list is updated.
        if (event.server !== cloud || !cloud.areUpdatedDevices) return

        val servers = cloud.trassirModels.distinctBy { it.guid }
        synchronized(this@CloudConnectionManager) {
            candidatesDisposable?.dispose()

            (this@CloudConnectionManager.servers.keys - servers.map { it.guid }).forEach {
                remove(it)
            }

            putForcedFromModels(servers)

            // Picks connected models that are neither added in settings nor active, best-first,
            // limited to the free slots.
            val newServers = servers.asSequence().filter {
                !MainActivity.settings.isCloudTrassirAdded(it.guid)
                        && !this@CloudConnectionManager.servers.contains(it.guid)
                        && it.health?.health_connection_state == DeviceHealth.HealthConnectionState.CONNECTED
            }.sortedWith(createModelsComparator()).take(maxSize - this@CloudConnectionManager.servers.size).let {
                if (candidates.isEmpty()) {
                    it.map(::CloudTrassir)
                } else {
                    // Candidates outside the selection are removed eagerly; selected models that
                    // are already candidates reuse the candidate instance, which is appended from
                    // the remaining candidates.
                    it.toList().apply {
                        (candidates.keys - map { server -> server.guid }).forEach { guid ->
                            removeCandidate(guid)
                        }
                    }.asSequence()
                            .filterNot { server -> candidates.contains(server.guid) }
                            .map(::CloudTrassir) + candidates.values.toList()
                }
            }

            // put trims to maxSize after each insert, so pinned servers survive even if the
            // selection overfills.
            newServers.forEach(::put)
        }
    }

    @Subscribe(tagged = [Tags.Finish])
    @WorkerThread
    fun onComplete(event: SessionAvailableEvent) {
        val server = event.server as? CloudTrassir ?: return

        synchronized(this@CloudConnectionManager) {
            // Only the exact candidate instance is promoted, and only once it reports online.
            if (!isCandidate(server)) return

            if (server.isOnline()) {
                put(server)
            }
        }
    }

    @Subscribe(tagged = [Tags.Produced, Tags.Create])
    @WorkerThread
    fun onServerCreated(registrator: Registrator) {
        if (registrator !is CloudTrassir) return
        // A registrator was created for this server, so it leaves both the candidates and the
        // active set.
        removeCandidate(registrator.id)
        remove(registrator.id)
    }

    companion object {
        /**
         * The default timestamp is in seconds.
         */
        private fun createServerStatisticsComparator(timeStamp: Long = System.currentTimeMillis() / 1000): Comparator<ServerStatistics> {
            return compareByDescending<ServerStatistics> { it.frequencyFor(timeStamp) }
                    .thenByDescending { it.lastViewTimeStamp }
        }

        private fun createServersComparator(): Comparator<CloudTrassir> {
            // Online first, then higher frequency and later last view, then ascending id; pollLast
            // takes the opposite end.
            return compareByDescending<CloudTrassir> { it.isOnline() }
                    .thenBy(createServerStatisticsComparator()) { it.serverStatistics }
                    .thenBy { it.id }
        }

        private fun createModelsComparator(): Comparator<CloudTrassirModel> {
            // Statistics first, then name with numbers compared by value, then guid, so the order
            // is total.
            return compareBy<CloudTrassirModel, ServerStatistics>(createServerStatisticsComparator()) { it.serverStatistics }
                    .thenBy(StringUtils.NumberAwareComparator()) { it.name }
                    .thenBy { it.guid }
        }
    }
}
