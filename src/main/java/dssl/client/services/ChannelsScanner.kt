/*
 * Runs a periodic request group that refreshes the channel lists of connected servers and reports
 * progress as ScanningChannelsEvent tags. A server joins the tracked set when its session
 * completes and leaves it when settings show it removed or disabled; each update cancels that
 * server's earlier request and adds a new one. start must run before resume, pause, stop or the
 * session handlers, because they all read the lateinit group. pause cancels the group and drops
 * the event subscriptions; resume rebuilds the group from the tracked servers only if it was
 * cancelled.
 */
package dssl.client.services

import dssl.client.MainActivity
import dssl.client.eventbus.Subscribe
import dssl.client.eventbus.Subscribe.Tags
import dssl.client.eventbus.Subscribe.Tags.*
import dssl.client.events.ScanningChannelsEvent
import dssl.client.events.SessionAvailableEvent
import dssl.client.events.SubscriptionWindow
import dssl.client.network.Response
import dssl.client.network.handlers.BaseResponseHandler
import dssl.client.network.request.Request
import dssl.client.network.request.RequestGroup
import dssl.client.restful.Server
import java.util.concurrent.atomic.AtomicBoolean

class ChannelsScanner(private val timeout: Long){
    private lateinit var channelsRequestGroup: RequestGroup
    /**
     * compareAndSet lets each subscribe or unsubscribe happen once, even when start, resume and
     * pause are called repeatedly.
     */
    private val isSubscribed = AtomicBoolean(false)
    /**
     * Ids of servers whose session completed; resume uses them to rebuild requests.
     */
    private val serverGuids = mutableSetOf<String>()

    fun start() {
        val requestGroup = makeChannelsRequestGroup()
        requestGroup.execute()
        channelsRequestGroup = requestGroup

        subscribeToNotifications()
    }

    fun resume() {
        // The group is rebuilt only after pause cancelled it; a resume with no prior pause keeps
        // the running group.
        if (channelsRequestGroup.isCancelled) {
            val requestGroup = makeChannelsRequestGroup()

            for (ID in serverGuids) {
                val server = MainActivity.settings.getStrongServer(ID)

                // Проверить актуальность ID в настройках.
                if (server != null && server.enable) {
                    updateChannels(requestGroup, server)
                }
            }

            requestGroup.execute()
            channelsRequestGroup = requestGroup
        }

        subscribeToNotifications()
    }

    fun pause() {
        unsubscribeFromNotifications()

        val group = channelsRequestGroup
        group.cancel()
    }

    fun stop() {
        pause()

        // Unlike pause, this forgets the tracked servers, so a later resume builds an empty group.
        serverGuids.clear()
    }

    private fun makeChannelsRequestGroup() =
            MainActivity.connection.makeRequestGroup("ChannelsScanner").apply {
                setPeriodTimeout(timeout)
                addHandler(ScanningChannelsHandler())
            }

    private fun subscribeToNotifications() {
        if (isSubscribed.compareAndSet(false, true)) {
            SubscriptionWindow.getCloudCameraSubscription().subscribe(this)
            SubscriptionWindow.getRegistratorSubscription().subscribe(this)
        }
    }

    private fun unsubscribeFromNotifications() {
        if (isSubscribed.compareAndSet(true, false)) {
            SubscriptionWindow.getCloudCameraSubscription().unsubscribe(this)
            SubscriptionWindow.getRegistratorSubscription().unsubscribe(this)
        }
    }

    /**
     * Maps the group's lifecycle callbacks to Running, Restarting and Finish tags on the scanner
     * subscription.
     */
    private class ScanningChannelsHandler : BaseResponseHandler() {
        override fun running(request: Request) {
            sendEvent(Running)
        }

        override fun restart(response: Response) {
            sendEvent(Restarting)
        }

        override fun reset(response: Response) {
            sendEvent(Finish)
        }

        private fun sendEvent(tag: Tags) {
            SubscriptionWindow.getChannelsScannerSubscription().send(ScanningChannelsEvent(), tag)
        }
    }

    @Subscribe(tagged = [Subscribe.Tags.Complete])
    fun onConnected(event: SessionAvailableEvent) {
        val server = event.server
        serverGuids.add(server.id)

        // Обновить каналы только для подключившегося сервера.
        updateChannels(channelsRequestGroup, server)
    }

    @Subscribe(tagged = [Subscribe.Tags.Disable])
    fun onDisabled(event: SessionAvailableEvent) {
        val ID = event.server.id
        if (!serverGuids.contains(ID)) {
            return
        }

        val server = MainActivity.settings.getStrongServer(ID)
        if (server != null && server.enable) {
            // An enabled server that is offline stays tracked but gets no new request.
            if (server.isOnline) {
                updateChannels(channelsRequestGroup, server)
            }
        } else { //Сервер удалили или отключили
            serverGuids.remove(ID)
            channelsRequestGroup.removeRequest(ID)
        }
    }

    companion object {
        /**
         * Shared by resume, onConnected and onDisabled; requests are keyed by the server id, the
         * same key removeRequest uses.
         */
        private fun updateChannels(group: RequestGroup, server: Server) {
            val ID = server.id

            // Отменить предыдущий, если он еще есть.
            group.cancelRequest(ID)

            // Добавить группе новый.
            val request = server.makeRequest()
            group.addRequest(ID, request)

            server.updateChannels(request)
        }
    }
}
