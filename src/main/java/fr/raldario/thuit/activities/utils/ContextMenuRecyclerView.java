package fr.raldario.thuit.activities.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView whose context menu tells the adapter position of its row, through a
 * RecyclerContextMenuInfo.
 */
public class ContextMenuRecyclerView extends RecyclerView {

    private RecyclerContextMenuInfo mContextMenuInfo;

    /**
     * The row of a context menu.
     */
    public static class RecyclerContextMenuInfo implements ContextMenu.ContextMenuInfo {

        private final int mPosition;

        public RecyclerContextMenuInfo(int pPosition) {
            mPosition = pPosition;
        }

        /**
         * @return the adapter position of the row
         */
        public int getPosition() {
            return mPosition;
        }
    }

    public ContextMenuRecyclerView(Context pContext) {
        super(pContext);
    }

    public ContextMenuRecyclerView(Context pContext, @Nullable AttributeSet pAttrs) {
        super(pContext, pAttrs);
    }

    public ContextMenuRecyclerView(Context pContext, @Nullable AttributeSet pAttrs, int pDefStyle) {
        super(pContext, pAttrs, pDefStyle);
    }

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        return mContextMenuInfo;
    }

    @Override
    public boolean showContextMenuForChild(View pOriginalView) {
        int position = getChildAdapterPosition(pOriginalView);
        if (position == NO_POSITION) {
            return false;
        }
        mContextMenuInfo = new RecyclerContextMenuInfo(position);
        return super.showContextMenuForChild(pOriginalView);
    }

    /**
     * Opens the context menu of the row at this adapter position.
     */
    public void openContextMenu(int pPosition) {
        if (pPosition == NO_POSITION) {
            return;
        }
        mContextMenuInfo = new RecyclerContextMenuInfo(pPosition);
        showContextMenu();
    }
}
