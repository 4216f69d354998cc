/*
 * Screen for the user's paid services. It binds its views with ButterKnife, creates the presenter
 * and adapter in onCreateView, starts the presenter in onStart and stops it in onStop. The
 * presenter answers through the IView methods, which move the screen between a loading, a list and
 * an empty state by toggling the visibility of the top bar, progress bar, info layout and list on
 * the UI thread. Tapping a service row reports its channel to the presenter, and tapping the
 * empty-state icon reloads.
 */
package dssl.client.myservices;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.common.AbstractListingItem;
import dssl.client.restful.ChannelId;
import dssl.client.screens.Screen;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.List;

import timber.log.Timber;

public class MyServicesView extends Screen implements MyServicesContracts.IView,
        MyServicesContracts.ServiceItemClickListener {

    private MyServicesContracts.IPresenter presenter;
    private MyServicesAdapter serviceAdapter;

    /* Init views */
    @BindView(R.id.services_content)
    RecyclerView recyclerView;
    @BindView(R.id.progress_indicator)
    ProgressBar progressBar;
    @BindView(R.id.info_layout)
    ConstraintLayout infoLayout;
    @BindView(R.id.myservices_plaque_icon)
    ImageView noServicesImageView;
    @BindView(R.id.top_bar)
    View topBarLayout;
    @BindView(R.id.total_price)
    TextView totalPrice;

    public MyServicesView() {
        this.setSectionId(R.layout.myservices_view);
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Timber.i("MyServices.onCreateView");
        ViewGroup v = (ViewGroup) super.onCreateView (inflater, container, savedInstanceState);
        // Binding has to come first, because initRecyclerManager and the click listener below use
        // the bound fields.
        ButterKnife.bind(this, v);
        // A new presenter is created on every view creation, and it keeps only a weak reference
        // back to this screen.
        presenter = new MyServicesPresenter(this);
        initRecyclerManager();

        noServicesImageView.setOnClickListener(view -> MyServicesView.this.updateServices());

        return v;
    }

    private void initRecyclerManager() {
        serviceAdapter = new MyServicesAdapter(this);
        recyclerView.setAdapter(serviceAdapter);
        // Only tablets get a layout manager set here: a two-column grid in which titles span both
        // columns.
        if (MainActivity.isTablet()) {
            GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 2);
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // section titles (1101) span the full width
                    return serviceAdapter.getItemViewType(position) == 1101 ? 2 : 1;
                }
            });
            recyclerView.setLayoutManager(layoutManager);
        }
    }

    @Override
    public void onStart() {
        Timber.i("MyServices.onStart");
        super.onStart();
        // Shows loading and subscribes to cloud events, whose availability callback starts the
        // first fetch.
        presenter.onViewReady();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    /* Re-attach the adapter to refresh items after a configuration change */
        recyclerView.setAdapter(recyclerView.getAdapter());
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onStop() {
        Timber.i("MyServices.onStop");
        super.onStop();
        // Paired with onStart, so the cloud-event subscription lasts only while the screen is
        // started.
        presenter.onViewDestroy();
    }

    @Override
    public String getScreenTitle() { return MainActivity.context.getString(R.string.my_services); }


    @Override
    public void addServiceItem(AbstractListingItem serviceEntity) {
        // The visibility switch to the list is queued even when the adapter is missing.
        dismissProgress();
        if (serviceAdapter == null) return;
        // Unlike addServiceList, this adds to the adapter on the calling thread.
        serviceAdapter.add(serviceEntity);
    }

    @Override
    public void addServiceList(List<AbstractListingItem> listOfItems) {
        dismissProgress();
        if (serviceAdapter == null) return;
        // Queued after the visibility changes posted by dismissProgress. New items join whatever
        // the adapter already holds.
        runOnUiThreadIfAttached(new Runnable() {
            @Override
            public void run() {
                serviceAdapter.addAll(listOfItems);
            }
        });
    }

    @Override
    public void showNoServicesLayout() {
        runOnUiThreadIfAttached(new Runnable() {
            @Override
            public void run() {
                // Empty state: only the info layout, with its tappable reload icon, stays visible.
                topBarLayout.setVisibility(View.INVISIBLE);
                infoLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                recyclerView.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    public void showLoading() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Loading state: the top bar and progress bar are shown, and the list and info
                // layout are hidden.
                topBarLayout.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                infoLayout.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    public void setTotalPrice(double price, String currencySymbol) {
        runOnUiThreadIfAttached(new Runnable() {
            @Override
            public void run() {
                // Always two decimals with banker's rounding: 10 gives "10.00", 0.125 gives "0.12"
                // and 0.375 gives "0.38".
                DecimalFormat formatter = new DecimalFormat("0.00");
                formatter.setRoundingMode(RoundingMode.HALF_EVEN);
                String priceStr = formatter.format(price);
                // The formatted amount and the currency symbol fill the two arguments of the
                // per-month price string.
                totalPrice.setText(getContext().getString(R.string.price_per_month, priceStr, currencySymbol));
            }
        });
    }

    @Override
    public void onChannelServiceSelected(ChannelId channelId) {
        // The presenter turns this into a router call that opens tariff control for the channel.
        presenter.selectedServiceForChannel(channelId);
    }

    private void dismissProgress() {
        runOnUiThreadIfAttached(new Runnable() {
            @Override
            public void run() {
                // List state: the top bar and list are shown, and the progress bar and info layout
                // are hidden.
                topBarLayout.setVisibility(View.VISIBLE);
                infoLayout.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                recyclerView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void updateServices() {
        presenter.updateServices();
    }

    /** The presenter may answer after the screen has left its activity; then nothing is shown. */
    private void runOnUiThreadIfAttached(Runnable runnable) {
        Activity activity = getActivity();
        if (activity != null) activity.runOnUiThread(runnable);
    }
}
