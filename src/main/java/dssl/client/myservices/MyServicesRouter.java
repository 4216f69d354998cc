package dssl.client.myservices;

import androidx.annotation.NonNull;

import dssl.client.screens.cloudchannel.ScreenChannelTariffChange;
import dssl.client.restful.ChannelId;

/**
 * Opens the tariff change of a channel over the services list.
 */
public class MyServicesRouter implements MyServicesContracts.IRouter {

    @Override
    public void openTariffControlForChannel(@NonNull ChannelId channelId) {
        ScreenChannelTariffChange.newInstance(channelId).placeInclusive();
    }
}
