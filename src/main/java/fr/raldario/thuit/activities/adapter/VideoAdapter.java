/*
 * Lists videos with their title, a channel label, a relative time and a read or unread background.
 * The channel label comes from the local catalog, looked up by the video's type id, and the
 * background depends on whether the video appears in the seen list. setVideos and setVideosSeen
 * must be called before binding, since getItemCount reads mVideos and isRead loops over
 * mVideosSeen. Tapping a row opens the video URL in another app and, only when that launch
 * succeeds, reports the tap to the optional listener.
 */
package fr.raldario.thuit.activities.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import fr.raldario.core.beans.CatalogBeans;
import fr.raldario.core.beans.VideoBeans;
import fr.raldario.core.beans.VideoSeenBeans;
import fr.raldario.core.dao.sql.CatalogDaoImpl;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.core.utils.DateUtils;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.utils.SelectedListener;
import fr.raldario.thuit.environment.Environment;

import java.util.List;

public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.VideoViewHolder> {

    protected Context mContext;
    protected Environment mEnvironment;
    private SelectedListener mSelectedListener;

    /**
     * Neither this list nor the seen list triggers a refresh when set, so callers notify the
     * adapter themselves after changing them.
     */
    private List<VideoBeans> mVideos;
    private List<VideoSeenBeans> mVideosSeen;



    class VideoViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView chanel;
        TextView time;

        VideoViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_video_title);
            chanel = (TextView) itemView.findViewById(R.id.row_video_chanel);
            time = (TextView) itemView.findViewById(R.id.row_video_time);

        }

    }

    public VideoAdapter(Context pContext, Environment pEnvironment) {
        mContext = pContext;
        mEnvironment = pEnvironment;
    }

    public void setSelectedListener(SelectedListener pSelectedListener) {
        mSelectedListener = pSelectedListener;
    }

    public SelectedListener getSelectedListener() {
        return mSelectedListener;
    }

    public void setVideos(List<VideoBeans> pVideos) {
        this.mVideos = pVideos;
    }

    public List<VideoBeans> getVideos() {
        return mVideos;
    }

    public void setVideosSeen(List<VideoSeenBeans> pVideosSeen) {
        mVideosSeen = pVideosSeen;
    }

    @Override
    public int getItemCount() {
        return mVideos.size();
    }

    @Override
    public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_video, parent, false);

        VideoViewHolder vh = new VideoViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(final VideoViewHolder holder, int position) {
        VideoBeans video = mVideos.get(position);

        holder.title.setText(video.getLabel());
        try {
            // The numeric type id is turned into a string because the catalog is searched by
            // server key. The lookup runs on every bind, and a DaoException leaves the channel
            // text empty instead of failing the row.
            String chanelCode = Long.toString(video.getTypeId());
            CatalogBeans chanel = new CatalogDaoImpl(mContext).findByServerPK(mEnvironment, chanelCode, CatalogBeans.class);
            holder.chanel.setText(chanel.getLabel());
        } catch (DaoException e) {
            holder.chanel.setText("");
        }
        // Both branches set a colour, so a recycled row never keeps the previous video's
        // background.
        if (isRead(video)) {
            holder.itemView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.read));
        } else {
            holder.itemView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.unread));
        }
        holder.time.setText(DateUtils.getInOrAgoString(mContext, video.getDateC()));


        // The position is read with getAdapterPosition at click time, not captured at bind time,
        // so the listener gets the row's current place even after the list has shifted.
        holder.itemView.setOnClickListener((view) -> {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(video.getUrl()));
            // If no installed app can handle the URL, ActivityNotFoundException is caught and a
            // toast is shown. The listener is skipped in that case, so only videos that were
            // actually opened get reported.
            try {
                mContext.startActivity(i);
                if (mSelectedListener != null) {
                    mSelectedListener.onSelectedItem(mContext, mEnvironment, holder.itemView, holder.getAdapterPosition());
                }
            } catch (ActivityNotFoundException e) {
                Toast.makeText(mContext, "Impossible d'ouvrir l'url", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Scans the seen list linearly, matching the video's server id against each seen entry's video
     * id with equals. Each bind therefore costs one pass over the seen list, and a video counts as
     * read on the first match.
     */
    private Boolean isRead(VideoBeans pVideo) {
        for (VideoSeenBeans videoSeen : mVideosSeen) {
            if (pVideo.getServerId().equals(videoSeen.getVideoId())) {
                return true;
            }
        }
        return false;
    }


}
