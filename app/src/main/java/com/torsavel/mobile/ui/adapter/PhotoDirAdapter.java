/*
 * Fills a ListView inside the given content view with one row per MediaCatalog, labelled as
 * name(count), and shows the marker image only on the row at selectedIndex. initListeners needs
 * initViews to have run first, because it uses the listView that initViews finds. A row tap
 * records its position and passes that catalog to the PhotoDirSelectListener.
 */
package com.torsavel.mobile.ui.adapter;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torsavel.mobile.R;
import com.torsavel.mobile.bean.MediaCatalog;
import com.torsavel.mobile.ui.adapter.utils.BaseViewAdapter;
import com.torsavel.mobile.ui.adapter.utils.CommonAdapter;
import com.torsavel.mobile.ui.adapter.utils.ViewHolder;

import java.util.List;

public final class PhotoDirAdapter extends BaseViewAdapter<MediaCatalog> {

    private ListView listView;
    /**
     * Starts at 0, so the first directory is shown as selected before any tap.
     */
    private int selectedIndex;

    public PhotoDirAdapter(List<MediaCatalog> list, View contentView) {

        super(contentView, list);
    }

    @Override
    public void initViews() {
        listView = (ListView) findView(R.id.list_photo_dir);
        CommonAdapter adapter = new CommonAdapter(context, datas, R.layout.item_photo_popup) {

            @Override
            public void convert(ViewHolder holder, Object object) {
                MediaCatalog item = (MediaCatalog) object;
                // For example, a catalog named Camera with 12 items shows as Camera(12).
                String display = item.name + "(" + item.count + ")";
                holder.setText(R.id.item_popup_textView, display);

                if (selectedIndex == holder.getPosition()) {
                    holder.findView(R.id.item_popup_imageView).setVisibility(View.VISIBLE);
                } else {
                    holder.findView(R.id.item_popup_imageView).setVisibility(View.GONE);
                }
            }
        };
        listView.setAdapter(adapter);
    }

    private PhotoDirSelectListener selectionListener;

    public interface PhotoDirSelectListener {
        void onDirSelected(MediaCatalog item);
    }

    public void setSelectionListener(PhotoDirSelectListener listener) {
        this.selectionListener = listener;
    }

    @Override
    public void initListeners() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (selectionListener != null) {
                    // The index is stored only when a listener is set, so without one a tap
                    // changes nothing.
                    selectedIndex = position;
                    selectionListener.onDirSelected(datas.get(position));
                }
            }
        });
    }
}
