/*
 * Reports and tracks network connectivity for the app, in both cases through the static
 * MainActivity context. A one-off check answers whether the active network is connected, while the
 * nested broadcast receiver watches a chosen set of network types and turns changes into
 * connectivity events. On first connecting it publishes Create and renews sessions of servers that
 * are ready for it. On losing every watched network it publishes Finish and shuts servers down,
 * and while connected a switch of network type publishes Update. The resumed state, watched mask
 * and last network type are static, so all receiver instances share them.
 */
package dssl.client.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import dssl.client.MainActivity;
import dssl.client.eventbus.Subscribe;
import dssl.client.events.ConnectivityEvent;
import dssl.client.events.SessionAvailableEvent;
import dssl.client.events.SubscriptionWindow;
import dssl.client.restful.Server;
import dssl.client.restful.Settings;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

@Deprecated
public class NetworkAvailability {

    /**
     * False when there is no context, no ConnectivityManager or no active network; unlike the
     * receiver, a network that is only connecting counts as unavailable here.
     */
    public static boolean isAvailable() {
        if (MainActivity.context == null)
            return false;

        ConnectivityManager cm = (ConnectivityManager) MainActivity.context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null)
            return false;
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null)
            return false;

        if (ni.isConnected())
            return true;
        return false;
    }

    /**
     * Static fields are shared by every instance, but registratorShutdowned belongs to each
     * receiver separately.
     */
    public static class Receiver extends BroadcastReceiver {

        /**
         * True between a published Create and the next Finish; it decides whether a scan is a
         * transition or a steady state.
         */
        private static boolean resumed;
        /**
         * Bit flags meant to be combined into a mask, so ALL is 1 | 2 | 4 = 7.
         */
        public static final int WIFI = 1;
        public static final int MOBILE = 2;
        public static final int ETHERNET = 4;
        public static final int ALL = WIFI | MOBILE | ETHERNET;
        /**
         * -1 means no network type has been recorded since start or since the last disconnect.
         */
        private static int lastAvailableNetworkType = -1;
        private static int networkTypeToListen = ALL;

        private static boolean wiFiConnected = false;

        public static boolean isWiFiConnected() {
            return wiFiConnected;
        }

        /**
         * With MOBILE (2), 2 & 1 = 0, so the Wi-Fi flag is dropped at once. A changed mask resets
         * resumed and rescans immediately, so if a watched network is up a fresh Create is sent
         * and servers are woken; passing the same mask changes nothing else.
         */
        public void setType(int networkType) {
            if ((networkType & WIFI) == 0) {
                wiFiConnected = false;
            }
            if (networkTypeToListen != networkType) {
                networkTypeToListen = networkType;
                resumed = false;

                // реагируем на изменение настроек, чтобы не ждать что что-то
                // случится с сетью
                onReceive(MainActivity.context, null);
            }
        }

        /** Флаг, был ли уже произведен shutdown всех регистраторов **/
        private boolean registratorShutdowned = false;

        /**
         * The intent is never read, which lets setType pass null; state is rebuilt by polling
         * ConnectivityManager each time.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                ConnectivityManager connectivity = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);

                List<NetworkInfo> networkInfoList = new ArrayList<>();
                // Entries go in the order Wi-Fi, mobile, Ethernet and can be null where the device
                // has no such network.
                if ((networkTypeToListen & WIFI) != 0) {
                    networkInfoList.add(connectivity
                            .getNetworkInfo(ConnectivityManager.TYPE_WIFI));
                }
                if ((networkTypeToListen & MOBILE) != 0) {
                    networkInfoList.add(connectivity
                            .getNetworkInfo(ConnectivityManager.TYPE_MOBILE));
                }
                if ((networkTypeToListen & ETHERNET) != 0)
                    networkInfoList.add(connectivity
                            .getNetworkInfo(ConnectivityManager.TYPE_ETHERNET));

                Boolean connected = false;
                // After the loop, index points at the first connected or connecting entry; if none
                // qualifies it ends on the last one, e.g. 2 (Ethernet) with ALL and nothing up.
                // With an empty mask it stays -1, the get below throws, and the catch only prints
                // the trace.
                int index = -1;
                for (NetworkInfo networkInfo : networkInfoList) {
                    index++;
                    if ((networkInfo != null)
                            && (networkInfo.isConnectedOrConnecting())) {
                        connected = true;
                        break;
                    }
                }

                // The active network is only logged; the decision rests on the per-type scan
                // above.
                NetworkInfo activNetworkInfo = connectivity
                        .getActiveNetworkInfo();
                if (activNetworkInfo == null) {
                    Log.i("NETWORK", "All networks disconnected");
                } else {
                    Log.i("NETWORK",
                            "onReceive: " + activNetworkInfo.getTypeName()
                                    + " " + activNetworkInfo.getState());
                }

                resumeOrSuspend(connected, networkInfoList.get(index));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * info is the first live network when connected, otherwise the last watched entry, which
         * can be null.
         */
        private void resumeOrSuspend(Boolean connected, NetworkInfo info) {
            final ConnectivityEvent connectivityEvent = new ConnectivityEvent(info);

            // Already connected, so only an interface change is reported: last type Wi-Fi and now
            // mobile sends Update and records mobile, while the same type again sends nothing.
            if (resumed && connected) {
                if (info.getType() != lastAvailableNetworkType
                        && lastAvailableNetworkType != -1) {
                    // Отправка происходит только
                    // когда произошло изменение интерфейса сети (c Wifi на 4G и
                    // наоборот)
                    SubscriptionWindow.getConnectivitySubscription().send(connectivityEvent, Subscribe.Tags.Update);
                    lastAvailableNetworkType = info.getType();
                }
                return;
            }

            if (connected) {
//              Тут происходит рассылка о появлении
//              интернет соединения
                if (!resumed) {

                    Timber.e("Network connected");

                    // Recorded before sending so the next scan can detect a change of interface.
                    lastAvailableNetworkType = info.getType();
                    SubscriptionWindow.getConnectivitySubscription().send(connectivityEvent, Subscribe.Tags.Create);

                    resumed = true;
                    // The flag follows the mask, not info's type, so with ALL a mobile-only
                    // connection sets it too.
                    if ((networkTypeToListen & WIFI) != 0) {
                        wiFiConnected = true;
                    }
                    makeWakeUp();
                }
            } else {
//              Тут происходит рассылка об
//              отсутствие интернет соединения
                if (resumed) {

                    Timber.e("Network disconnected");

                    resumed = false;
                    if ((networkTypeToListen & WIFI) != 0) {
                        wiFiConnected = false;
                    }
                    SubscriptionWindow.getConnectivitySubscription().send(connectivityEvent, Subscribe.Tags.Finish);
                    makeShutdown();

                    // Cleared so a later connection is treated as new and is not compared with the
                    // lost network.
                    lastAvailableNetworkType = -1;
                }
            }
        }

        private void makeWakeUp() {
            wakeupAllRegistrators();
        }

        private void makeShutdown() {
            // Stops repeated shutdowns; only a wake-up clears the flag again.
            if (!registratorShutdowned)
                shutdownAllRegistrators();
        }

        private void shutdownAllRegistrators() {
            // Set before enumerating, so it is already true if a visitor throws.
            this.registratorShutdowned = true;
            class ServerShutdown extends Settings.Visitor {
                @Override
                public void look(Server server) {
                    // Each server is shut down, then marked not available, then its subscribers
                    // get an Update carrying a SessionAvailableEvent.
                    server.shutdown();
                    server.setAvailabilty(Server.AvailabilityState.NOT_AVAILABLE);
                    server.getEventSubscription().send(new SessionAvailableEvent(server), Subscribe.Tags.Update);
                }
            }
            ServerShutdown detector = new ServerShutdown();
            MainActivity.settings.enumerateServers(detector, true);
        }

        private void wakeupAllRegistrators() {
            // Cleared even when settings is null, so the next disconnect shuts servers down again.
            this.registratorShutdowned = false;
            class ServerWakeUp extends Settings.Visitor {
                @Override
                public void look(Server server) {
                    // Если планировалось
                    // обновление сессии - производим принудительное обновление
                    if (server.isReadyForRenewSession()) {
                        // Only servers reporting a pending renewal are renewed; the rest are left
                        // untouched.
                        server.renewSession(null);
                    }
                }
            }
            ServerWakeUp detector = new ServerWakeUp();
            Settings settings = MainActivity.settings;
            if (settings != null)
                settings.enumerateServers(detector, false);
        }
    }
}
