/*
 * Shows a list of videos with a toggle between all videos and only unseen ones, and records a
 * video as seen when it is selected. onCreate fills the adapter from the local video and
 * seen-video tables, then starts VideosTask, which queries the server and rereads both tables;
 * pull-to-refresh starts the same task. Both task classes write into the activity's mVideos and
 * mVideosSeen fields through their context, then call filter. filter rebuilds the adapter's list
 * from those fields according to the view flag. Selecting an unseen video runs VideosSeenTask,
 * which posts it and reloads the seen list.
 */
package fr.raldario.thuit.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import fr.raldario.core.beans.VideoBeans;
import fr.raldario.core.beans.VideoSeenBeans;
import fr.raldario.core.dao.rest.utils.LoginException;
import fr.raldario.core.dao.rest.utils.ResetException;
import fr.raldario.core.dao.rest.utils.UpdateException;
import fr.raldario.core.dao.sql.VideoDaoImpl;
import fr.raldario.core.dao.sql.VideoSeenDaoImpl;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.adapter.VideoAdapter;
import fr.raldario.thuit.activities.utils.SelectedListener;
import fr.raldario.thuit.activities.utils.ThuitActivity;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.utils.PadAsyncTask;

import java.util.ArrayList;
import java.util.List;

public class VideoActivity extends ThuitActivity implements SwipeRefreshLayout.OnRefreshListener {

    private VideoAdapter mAdapter;

    /**
     * Raw lists from the local DAOs; filter derives the displayed list from them, so they must be
     * reassigned before filter is called for new data to show.
     */
    private List<VideoBeans> mVideos;
    private List<VideoSeenBeans> mVideosSeen;

    private SwipeRefreshLayout mSwipeLayout;

    private Button mUnread;

    private Button mAll;

    /**
     * false shows only unseen videos and true shows all; it starts false, so onCreate applies the
     * unread filter.
     */
    private Boolean view = Boolean.FALSE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.video_swipe_container);
        mSwipeLayout.setOnRefreshListener(this);
        // The spinner is turned on up front because VideosTask is started at the end of onCreate;
        // each of its completion callbacks turns it off.
        mSwipeLayout.setRefreshing(true);

        RecyclerView recycler = (RecyclerView) findViewById(R.id.video_list);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        mUnread = findViewById(R.id.video_unread);
        mAll = findViewById(R.id.video_all);
        mAdapter = new VideoAdapter(this, mEnvironment);
        mAdapter.setSelectedListener(selectedListener);
        try {
            VideoDaoImpl videoDao = new VideoDaoImpl(this);
            mVideos = videoDao.find(mEnvironment);
            VideoSeenDaoImpl videoSeenDao = new VideoSeenDaoImpl(this);
            mVideosSeen = videoSeenDao.find(mEnvironment);
            recycler.setAdapter(mAdapter);
            // The seen entries reach the adapter before filter, so the list and the seen markers
            // come from the same read.
            mAdapter.setVideosSeen(mVideosSeen);
            filter();
            mAdapter.notifyDataSetChanged();
        } catch (DaoException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        // Started even after a local read failure, so a later successful fetch can still fill
        // mVideos and mVideosSeen.
        new VideosTask(this, mEnvironment).execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefresh() {
        new VideosTask(this, mEnvironment).execute();
    }

    /**
     * Envent lors du clic sur le bouton mUnread
     */
    public void showUnread(View view) {
        // Returns early when the unread view is already active, so repeated clicks neither recolor
        // nor refilter.
        if (!this.view) return;
        toggle(mUnread, mAll);
        this.view = false;
        filter();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Envent lors du clic sur le bouton mAll
     */
    public void showAll(View view) {
        if (this.view) return;
        toggle(mAll, mUnread);
        this.view = true;
        filter();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Filtre les vidéos : toutes, ou seulement celles non vues
     */
    private void filter() {
        // Unread example: videos with server ids 1, 2 and 3 and one seen entry with video id 2
        // give a list holding videos 1 and 3.
        if (view) {
            mAdapter.setVideos(mVideos);
        } else {
            List<VideoBeans> usefulVideos = new ArrayList<>();
            // Each video is compared with every seen entry, so the cost grows with the product of
            // both list sizes; a video is kept only when no entry matches its server id.
            for (VideoBeans video : mVideos) {
                boolean contains = false;
                for (VideoSeenBeans videoSeen : mVideosSeen) {
                    if (video.getServerId().equals(videoSeen.getVideoId())) {
                        contains = true;
                        break;
                    }
                }
                if (!contains) {
                    usefulVideos.add(video);
                }
            }
            mAdapter.setVideos(usefulVideos);
        }
    }

    /**
     * Change les couleurs des boutons
     *
     * @param newly  bouton cliqué
     * @param before bouton précèdement cliqué
     */
    private void toggle(Button newly, Button before) {
        // The clicked button takes the primary background with white text and the other gets the
        // reverse, marking which filter is active.
        newly.setBackgroundColor(ContextCompat.getColor(this, R.color.primary));
        newly.setTextColor(ContextCompat.getColor(this, R.color.white));
        before.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        before.setTextColor(ContextCompat.getColor(this, R.color.primary));
    }

    /**
     * Interface pour suivre les intéractions avec cette activité
     */
    private SelectedListener selectedListener = new SelectedListener() {

        @Override
        public void onSelectedItem(Context pContext, Environment pEnvironment, View pV, int pPosition) {
            // The position indexes the adapter's current list, which may be the filtered one, so
            // the video is read from the adapter rather than from mVideos.
            VideoBeans video = mAdapter.getVideos().get(pPosition);
            boolean seen = false;
            for (VideoSeenBeans videoSeen : mVideosSeen) {
                if (video.getServerId().equals(videoSeen.getVideoId())) {
                    seen = true;
                    break;
                }
            }
            // Only a video with no existing seen entry is posted, so reselecting a seen video
            // sends nothing; the new entry starts with sync set to false.
            if (!seen) {
                VideoSeenBeans videoSeen = new VideoSeenBeans();
                videoSeen.setSync(false);
                videoSeen.setVideoId(video.getServerId());
                new VideosSeenTask(VideoActivity.this, mEnvironment).execute(videoSeen);
            }
        }

        @Override
        public boolean onLongPressItem(Context pContext, Environment pEnvironment, View pV, int pPosition) {
            // Long presses are not consumed.
            return false;
        }
    };

    /**
     * AsyncTask d'envoi au serveur d'une vidéo vue, puis de rechargement des vidéos vues
     */
    private static class VideosSeenTask extends PadAsyncTask<VideoSeenBeans, Void, Void> {

        VideosSeenTask(Context pContext, Environment pEnvironment) {
            super(pContext, pEnvironment);
        }

        @Override
        protected Void doIt(VideoSeenBeans... pObjects) throws DaoException, LoginException, UpdateException, ResetException {
            try {
                // The REST DAO, not the local one, creates the seen entry; the local table is then
                // reread into the activity's field.
                fr.raldario.core.dao.rest.VideoSeenDaoImpl videoSeenDaoApi = new fr.raldario.core.dao.rest.VideoSeenDaoImpl(getContext());
                videoSeenDaoApi.create(getEnvironment(), pObjects[0]);
                ((VideoActivity) getContext()).mVideosSeen = new VideoSeenDaoImpl(getContext()).find(getEnvironment());
            } catch (DaoException de) {
                // A DaoException is only recorded here and doIt still returns normally, so
                // onSuccessExecute runs and refilters with whatever mVideosSeen holds.
                FirebaseCrashlytics.getInstance().recordException(de);
            }
            return null;
        }

        /**
         * Pushes the reloaded seen list to the adapter and refilters, so in the unread view the
         * selected video leaves the list.
         */
        @Override
        protected void onSuccessExecute(Void pObject) {
            ((VideoActivity) getContext()).mAdapter.setVideosSeen(((VideoActivity) getContext()).mVideosSeen);
            ((VideoActivity) getContext()).filter();
            ((VideoActivity) getContext()).mAdapter.notifyDataSetChanged();
        }

        @Override
        protected void onFailExecute(Exception pException) {
            // The null check guards the cast before the refresh spinner is stopped.
            if (getContext() != null) {
                ((VideoActivity) getContext()).mSwipeLayout.setRefreshing(false);
            }
        }

        @Override
        protected void onLoginFailExecute(LoginException pException) {
            if (getContext() != null) {
                ((VideoActivity) getContext()).mSwipeLayout.setRefreshing(false);
            }
            super.onLoginFailExecute(pException);
        }
    }

    /**
     * AsyncTask de récupération des vidéos sur le serveur et le smartphone
     */
    private static class VideosTask extends PadAsyncTask<Void, Void, Void> {

        VideosTask(Context pContext, Environment pEnvironment) {
            super(pContext, pEnvironment);
        }

        @Override
        protected Void doIt(Void... pObjects) throws DaoException, LoginException, UpdateException, ResetException {
            try {
                fr.raldario.core.dao.rest.VideoDaoImpl videoDaoApi = new fr.raldario.core.dao.rest.VideoDaoImpl(getContext());
                // The return values of both REST finds are discarded; the displayed lists come
                // from the local DAOs read just after.
                videoDaoApi.find(getEnvironment());
                fr.raldario.core.dao.rest.VideoSeenDaoImpl videoSeenDaoApi = new fr.raldario.core.dao.rest.VideoSeenDaoImpl(getContext());
                videoSeenDaoApi.find(getEnvironment());
                ((VideoActivity) getContext()).mVideos = new VideoDaoImpl(getContext()).find(getEnvironment());
                ((VideoActivity) getContext()).mVideosSeen = new VideoSeenDaoImpl(getContext()).find(getEnvironment());
            } catch (DaoException de) {
                // The DaoException is recorded and rethrown, so the failure path runs instead of the success path.
                FirebaseCrashlytics.getInstance().recordException(de);
                throw de;
            }
            return null;
        }

        /**
         * The seen entries go to the adapter before filter, and notifyDataSetChanged comes last so
         * the redraw sees both; the spinner is stopped after that.
         */
        @Override
        protected void onSuccessExecute(Void pObject) {
            ((VideoActivity) getContext()).mAdapter.setVideosSeen(((VideoActivity) getContext()).mVideosSeen);
            ((VideoActivity) getContext()).filter();
            ((VideoActivity) getContext()).mAdapter.notifyDataSetChanged();
            if (getContext() != null) {
                ((VideoActivity) getContext()).mSwipeLayout.setRefreshing(false);
            }
        }

        @Override
        protected void onFailExecute(Exception pException) {
            // Any failure, including the rethrown DaoException, only stops the spinner and leaves
            // the previous lists on screen.
            if (getContext() != null) {
                ((VideoActivity) getContext()).mSwipeLayout.setRefreshing(false);
            }
        }

        @Override
        protected void onLoginFailExecute(LoginException pException) {
            if (getContext() != null) {
                ((VideoActivity) getContext()).mSwipeLayout.setRefreshing(false);
            }
            // The spinner is stopped before the superclass login-failure handling runs.
            super.onLoginFailExecute(pException);
        }
    }

    /**
     * Fabrique de l'activité vidéo
     *
     * @param pContext Contexte de l'appli
     * @return L'intent de l'activité vidéo
     */
    public static Intent newInstance(Context pContext) {
        return new Intent(pContext, VideoActivity.class);
    }
}
