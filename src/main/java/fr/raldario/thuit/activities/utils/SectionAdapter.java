/*
 * Flattens a structure of sections and rows, supplied by a subclass through the abstract methods,
 * into the single position list that BaseAdapter works with. getCount rebuilds indexPaths with one
 * section entry per section, each followed by one entry per row. getView, getItemViewType, getItem
 * and getItemId all read that list, so they only match the data as of the last getCount call. A
 * section with no rows gets a blank View and a type of its own in place of a header.
 */
package fr.raldario.thuit.activities.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class SectionAdapter extends BaseAdapter {

    public enum Type {
        SECTION, ROW
    }

    protected Context mContext;
    /**
     * Position-to-entry map, cleared and rebuilt by every getCount call.
     */
    private final List<IndexPath> indexPaths;
    /**
     * These ids must stay within 0 to getViewTypeCount() - 1, which is why that method returns 3.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_CELL = 1;
    private static final int TYPE_EMPTY = 2;

    public final class IndexPath {
        private int section;
        private int row;
        private Type type;

        public IndexPath(int section) {
            this.section = section;
            // MIN_VALUE marks an entry that has no row.
            this.row = Integer.MIN_VALUE;
            this.type = Type.SECTION;
        }

        public IndexPath(int section, int row) {
            this.section = section;
            this.row = row;
            this.type = Type.ROW;
        }

        public int getSection() {
            return section;
        }

        public int getRow() {
            return row;
        }

        public Type getType() {
            return type;
        }
    }

    public abstract int getNumberOfSection();
    public abstract int getNumberOfRow(int section);
    public abstract View getHeaderCell(final ViewGroup parent, View convertView, final int section);
    public abstract View getCell(final ViewGroup parent, View convertView, final int section, final int row);

    public abstract Object getItem(int section, int row);
    public abstract long getItemId(int section, int row);

    public SectionAdapter(Context context) {
        this.mContext = context;
        this.indexPaths = new ArrayList<>();
    }

    @Override
    public final int getCount() {
        // Example: sections holding 2 rows and 0 rows give [S0, R0/0, R0/1, S1], so the count is
        // 4.
        indexPaths.clear();
        int countSection = getNumberOfSection();
        for (int i = 0; i < countSection; i++) {
            indexPaths.add(new IndexPath(i));
            int countRow = getNumberOfRow(i);
            for (int j = 0; j < countRow; j++) {
                indexPaths.add(new IndexPath(i, j));
            }
        }
        return indexPaths.size();
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        IndexPath indexPath = indexPaths.get(position);
        View view = null;
        if (indexPath.getType() == Type.SECTION) {
            // A header is built only when the next entry is a row; in the example above, S1 is
            // last, so it gets a blank View.
            boolean createCell = (indexPaths.size() != (position + 1)) &&
                    (indexPaths.get(position + 1).getType() != Type.SECTION);
            view = createCell ?
                    getHeaderCell(parent, convertView, indexPath.getSection()) :
                    new View(mContext);
        } else if (indexPath.getType() == Type.ROW) {
            view = getCell(parent, convertView, indexPath.getSection(), indexPath.getRow());
        }
        return view;
    }

    @Override
    public final int getItemViewType(int position) {
        IndexPath indexPath = indexPaths.get(position);
        // Same test as in getView, so a recycled view passed as convertView always comes from a
        // position of the same kind.
        if (indexPath.getType() == Type.SECTION && (indexPaths.size() == (position + 1) ||
                indexPaths.get(position + 1).getType() == Type.SECTION)) {
            return TYPE_EMPTY;
        }
        return indexPath.getType() == Type.SECTION ? TYPE_HEADER : TYPE_CELL;
    }

    @Override
    public final int getViewTypeCount() {
        return 3;
    }

    @Override
    public final long getItemId(int position) {
        IndexPath indexPath = getIndexPath(position);
        if (indexPath.type == Type.SECTION) {
            // Section entries report id 0 and, in getItem, a null item, so the subclass is asked
            // only about real rows.
            return 0;
        } else {
            return getItemId(indexPath.section, indexPath.row);
        }
    }

    @Override
    public final Object getItem(int position) {
        IndexPath indexPath = getIndexPath(position);
        if (indexPath.type == Type.SECTION) {
            return null;
        } else {
            return getItem(indexPath.section, indexPath.row);
        }
    }

    public final IndexPath getIndexPath(int position) {
        // ArrayList.get throws for a position outside the list built by the last getCount.
        return indexPaths.get(position);
    }
}
