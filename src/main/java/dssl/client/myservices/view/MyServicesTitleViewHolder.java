/*
 * A list separator row showing one title. The view is bound in the constructor, and setTitle
 * writes the given non-null text into it.
 */
package dssl.client.myservices.view;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import dssl.client.R;

public class MyServicesTitleViewHolder extends RecyclerView.ViewHolder {

    @BindView(R.id.separator_title)
    TextView summaryItemTitle;

    public MyServicesTitleViewHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
    }

    public void setTitle(@NonNull String newTitle) {
        summaryItemTitle.setText(newTitle);
    }

}
