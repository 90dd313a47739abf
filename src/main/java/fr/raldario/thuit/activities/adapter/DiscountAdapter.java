/*
 * Shows discount offers in a RecyclerView. Each row has a title, a percentage, an info line built
 * from a type label and an end date, and a description. Tapping a row that has a URL opens it with
 * an ACTION_VIEW intent, or shows a short toast when no app can handle it. setmDiscounts replaces
 * the list without notifying the view, so callers refresh it themselves.
 */
package fr.raldario.thuit.activities.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import fr.raldario.thuit.R;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit_core.beans.DiscountBeans;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

public class DiscountAdapter extends RecyclerView.Adapter<DiscountAdapter.DiscountViewHolder> {

    protected Context mContext;
    protected Environment mEnvironment;
    private List<DiscountBeans> mDiscounts = new ArrayList<>();

    public DiscountAdapter(Context pContext, Environment pEnvironment) {
        this.mContext = pContext;
        this.mEnvironment = pEnvironment;
    }

    public List<DiscountBeans> getmDiscounts() {
        return mDiscounts;
    }

    public void setmDiscounts(List<DiscountBeans> pDiscounts) {
        this.mDiscounts = pDiscounts;
    }

    @Override
    public DiscountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_discount, parent, false);
        return new DiscountViewHolder(v);
    }

    @Override
    public void onBindViewHolder(DiscountViewHolder holder, int position) {
        final DiscountBeans discount = mDiscounts.get(position);

        holder.title.setText(discount.getTitle());

        // Only the two known type codes get a label. Any other code leaves the type part empty.
        String type = "";

        if(discount.getType().equals("RDCTN")) {
            type = mContext.getString(R.string.account_private_sales_discount_rdctn);
        } else if(discount.getType().equals("DSCNT")) {
            type = mContext.getString(R.string.account_private_sales_success_dscnt);
        }

        String until = "";

        // Without an end date, the info line holds only the type label followed by a space.
        if(discount.getEndDate() != null) {
            DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(mContext.getApplicationContext());
            // The "until" text is joined directly to the date in the device's medium date format,
            // so any spacing must come from the string resource.
            until = mContext.getString(R.string.account_private_sales_until) + dateFormat.format(discount.getEndDate());
        }

        // The percent arrives as text and is parsed, so it must be a valid number. Whole values
        // drop the decimal part: "15" or "15.0" gives "15%", while "12.5" gives "12.5%".
        Double percent = Double.parseDouble(discount.getPercent());
        String percentStr = percent.longValue() == percent ? (percent.longValue()) + "%" : percent + "%";

        holder.percent.setText(percentStr);
        holder.info.setText(type + " " + until);
        holder.description.setText(discount.getDescription());

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View pView) {
                if(discount.getUrl() != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(discount.getUrl()));
                    // resolveActivity checks that an app can open the link before starting it,
                    // since startActivity throws when none can.
                    if(intent.resolveActivity(mContext.getPackageManager()) != null) {
                        mContext.startActivity(intent);
                    } else {
                        Toast.makeText(mContext,"Impossible d'ouvrir l'url",Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDiscounts.size();
    }

    /**
     * Holds the four text views of a row, looked up once when the holder is created.
     */
    class DiscountViewHolder extends RecyclerView.ViewHolder {

        TextView title;
        TextView percent;
        TextView info;
        TextView description;

        DiscountViewHolder(View itemView) {
            super(itemView);
            this.title = itemView.findViewById(R.id.row_discount_title);
            this.percent = itemView.findViewById(R.id.row_discount_percent);
            this.info = itemView.findViewById(R.id.row_discount_info);
            this.description = itemView.findViewById(R.id.row_discount_description);
        }
    }
}
