package app.widget;

import android.util.SparseArray;
import android.view.View;

/**
 * Finds the child views of an adapter row once and keeps them in the row's tag, so a recycled row
 * is not searched again.
 */
public class ViewHolder {

    /**
     * Returns null when the row has no view with this id; the miss is kept too.
     */
    @SuppressWarnings("unchecked")
    public static View get(View convertView, int id) {
        SparseArray<View> views = (SparseArray<View>) convertView.getTag();
        if (views == null) {
            views = new SparseArray<>();
            convertView.setTag(views);
        }
        if (views.indexOfKey(id) < 0) {
            views.put(id, convertView.findViewById(id));
        }
        return views.get(id);
    }
}
