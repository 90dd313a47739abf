package fr.raldario.thuit.activities.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import fr.raldario.core.beans.CatalogBeans;
import fr.raldario.core.dao.sql.CatalogDaoImpl;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.utils.SelectedListener;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit_core.beans.OrderHeaderBeans;

import java.text.DateFormat;
import java.util.List;

/**
 * Adapter pour l'utilisation du RecyclerView de commandes
 * @see androidx.recyclerview.widget.RecyclerView
 */
public class OrdersAdapter extends
        RecyclerView.Adapter<OrdersAdapter.OrdersViewHolder> {

    /** TAG pour les log */
    private static final String TAG = "fr.raldario";
    /** Champ contenant l'environnement, le context general */
    private final Context mContext;
    private final Environment mEnvironment;
    /** Liste contenant toutes les commandes précédentes */
    private List<OrderHeaderBeans> mOrders;
    /** Listener pour le onSelectedItem */
    private SelectedListener mSelectedListener;

    /**
     * Constructeur pour l'adapter
     *
     * @param pContext      context general
     * @param pEnvironment  environnement de l'application
     */
    public OrdersAdapter(final Context pContext,
                         final Environment pEnvironment) {
        mContext = pContext;
        mEnvironment = pEnvironment;
    }

    /**
     * Null until setOrders is called.
     */
    public List<OrderHeaderBeans> getOrders() {
        return mOrders;
    }

    /**
     * Does not notify; the caller must refresh the RecyclerView.
     */
    public void setOrders(final List<OrderHeaderBeans> pOrders) {
        mOrders = pOrders;
    }

    @Override
    public OrdersViewHolder onCreateViewHolder(final ViewGroup parent,
                                               final int viewType) {
        final View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.row_orders, parent, false);
        return new OrdersViewHolder(view);
    }

    /**
     * On bind les données de l'objet et on créé un listener onClick sur chaque card view
     * et on détecte la position de la vue dans l'adapter
     * @see fr.raldario.thuit_core.beans.OrderHeaderBeans
     * @param holder    un objet commande
     * @param position  la position de l'objet commande dans l'adapter
     */
    @Override
    public void onBindViewHolder(final OrdersViewHolder holder, final int position) {
        final OrderHeaderBeans order = mOrders.get(position);
        // Short date and time in the device locale.
        final DateFormat dateFormation = DateFormat.getDateTimeInstance(
                DateFormat.SHORT,
                DateFormat.SHORT);
        // The order date must not be null, or formatting fails.
        holder.date.setText(dateFormation.format(order.getOrderDate()));
        holder.status.setText("");
        try {
            // Resolves the status label from the catalog. When it is not found or the DAO fails,
            // the status text stays empty, and a failure is only logged.
            final CatalogBeans catalog = new CatalogDaoImpl(mContext).findByServerPK(mEnvironment, order.getStatusPK());
            if (catalog != null) {
                holder.status.setText(catalog.getLabel());
            }
        } catch (DaoException e) {
            Log.e(TAG, "Erreur select catalog", e);
        }
        // Both colors are set in each branch, so a recycled row never keeps the synced green.
        if (order.isSync()) {
            holder.date.setTextColor(mContext.getResources().getColor(R.color.holo_green_light));
            holder.status.setTextColor(mContext.getResources().getColor(R.color.holo_green_light));
        } else {
            holder.date.setTextColor(mContext.getResources().getColor(android.R.color.black));
            holder.status.setTextColor(mContext.getResources().getColor(android.R.color.black));
        }
        // A new listener is made on each bind. It reads getAdapterPosition at click time, so it
        // gets the current position, which can be RecyclerView.NO_POSITION.
        final View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(final View pView) {
                if (mSelectedListener != null) {
                    mSelectedListener.onSelectedItem(mContext, mEnvironment, holder.itemView,
                            holder.getAdapterPosition());
                }
            }
        };
        holder.itemView.setOnClickListener(listener);
    }

    @Override
    public int getItemCount() {
        // No orders set yet means an empty list.
        if (mOrders == null) {
            return 0;
        } else {
            return mOrders.size();
        }
    }

    public void setSelectedListener(final SelectedListener pSelectedListener) {
        mSelectedListener = pSelectedListener;
    }

    /**
     * Permet d'afficher dans les cardView les informations de la commande
     */
    class OrdersViewHolder extends RecyclerView.ViewHolder {
        TextView date;
        TextView status;

        public OrdersViewHolder(final View itemView) {
            super(itemView);
            date = (TextView) itemView.findViewById(R.id.row_orders_date);
            status = (TextView) itemView.findViewById(R.id.row_orders_status);
        }
    }
}
