/*
 * Holds one row of the services list and fills it from a ServiceEntity: name, tariff, archive
 * depth, monthly price, channel thumbnail and a green or red health dot. Views are bound in the
 * constructor. fillWithEntity must run before a click, because the click handler reads the channel
 * back from the thumbnail.
 */
package dssl.client.myservices.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import dssl.client.R;
import dssl.client.myservices.MyServicesContracts;
import dssl.client.myservices.entity.ServiceEntity;
import dssl.client.restful.ChannelId;
import dssl.client.widgets.ThumbnailView;

import java.text.DecimalFormat;

public class MyServicesItemViewHolder extends RecyclerView.ViewHolder {

    @BindView(R.id.health_indicator)
    View healthIndicatorView;

    @BindView(com.trassir.android.client.cn.R.id.channel_thumbnail)
    ThumbnailView thumbnailView;

    @BindView(R.id.name)
    TextView nameView;

    @BindView(R.id.tariff)
    TextView tariffView;

    @BindView(R.id.archive_depth)
    TextView archiveDepthView;

    @BindView(R.id.price)
    TextView priceView;

    private Context localContext;

    public MyServicesItemViewHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);

        localContext = itemView.getContext();
    }

    public void fillWithEntity(ServiceEntity service) {
        ChannelId channelId = service.getChannelId();
        nameView.setText(service.getName());
        tariffView.setText(service.getTariff());
        archiveDepthView.setText(constructArchiveDepthCaption(service));
        priceView.setText(constructPriceCaption(service.getTotalPrice(), service.getCurrencySymbol()));
        thumbnailView.setChannel(channelId);

        // The alive flag picks the green drawable, otherwise red. It is set again on every fill,
        // so a reused row never keeps the previous service's colour.
        Drawable healthIndicatorIcon = localContext
                .getResources()
                .getDrawable(service.isAlive() ?
                        R.drawable.health_green_circle :
                        R.drawable.health_red_circle);
        healthIndicatorView.setBackground(healthIndicatorIcon);
    }

    public void bindClickListener(MyServicesContracts.ServiceItemClickListener clickHandler) {
        // The channel is read when the click happens, not captured here, so the listener stays
        // right after the holder is filled for another service.
        itemView.setOnClickListener(view -> {
            ChannelId channelId = thumbnailView.getChannelId();
            clickHandler.onChannelServiceSelected(channelId);
        });
    }

    /**
     * The depth narrowed to int chooses the plural form, while the unconverted value is passed as
     * the format argument.
     */
    private String constructArchiveDepthCaption(ServiceEntity service) {
        return localContext
                .getResources()
                .getQuantityString(R.plurals.archive_days_plurals,
                (int)service.getArchiveDepth(),
                service.getArchiveDepth());
    }

    private String constructPriceCaption(double totalPrice, String currencySymbol) {
        // Always two decimals: 7.5 becomes 7.50 and 0 becomes 0.00. The result then goes with the
        // currency symbol into the price_per_month string.
        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        return localContext.getString(R.string.price_per_month, decimalFormat.format(totalPrice), currencySymbol);
    }

}
