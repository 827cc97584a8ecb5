/*
 * Feeds a sticky, sectioned audio list in which each TimeLabel row is either a section header
 * (slot 1) or an audio item (slot 0). setData numbers the rows and sections and collects the
 * headers that getSections and getPositionForSection read, so it must run before the list queries
 * sections. Header rows show a title. Item rows show name and duration, and a tap on the
 * projection view is passed to the AudioClickListener.
 */
package com.torsavel.mobile.ui.adapter;

import android.content.Context;
import android.view.View;
import android.widget.SectionIndexer;

import com.torsavel.mobile.R;
import com.torsavel.mobile.bean.MediaCatalog;
import com.torsavel.mobile.bean.TimeLabel;
import com.torsavel.mobile.component.view.sticky.StickyListView;
import com.torsavel.mobile.ui.adapter.utils.CommonAdapter;
import com.torsavel.mobile.ui.adapter.utils.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public final class AudioListAdapter extends CommonAdapter implements SectionIndexer, StickyListView.StickyAdapter {

    private List<TimeLabel> sectionItems;
    private TimeLabel[] sections;
    AudioClickListener clickListener;

    public interface AudioClickListener {
        void onAudioClick(MediaCatalog.ItemInfo info);
    }

    public AudioListAdapter(Context context, List<?> items, int layoutId) {
        super(context.getApplicationContext(), items, layoutId);
        sectionItems = new ArrayList<>();
    }

    @Override
    public int getItemViewType(int position) {
        // The slot is returned directly, so it must be 0 or 1 to stay within the two view types.
        TimeLabel time = (TimeLabel) this.getItem(position);
        return time.slot;
    }

    @Override
    public int getPositionForSection(int section) {
        // A section past the end is clamped to the last header; with 5 headers, section 7 becomes
        // 4. This needs at least one header, or the index becomes -1.
        if (section >= sectionItems.size()) section = sectionItems.size() - 1;
        TimeLabel item = sectionItems.get(section);
        return item.position;
    }

    @Override
    public int getSectionForPosition(int position) {
        // A position past the end is clamped to the last row, so an empty list gives -1 here as
        // well.
        if (position >= getCount()) position = getCount() - 1;
        TimeLabel item = (TimeLabel) this.getItem(position);
        return item.section;
    }

    @Override
    public Object[] getSections() {
        // Stays null until setData first runs.
        return sections;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean isHeaderViewType(int viewType) {
        return viewType == 1;
    }

    public void setClickListener(AudioClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public void convert(ViewHolder holder, Object object) {
        final TimeLabel label = (TimeLabel) object;
        // Both the title and the item block are in every row's layout; toggling their visibility
        // lets one layout serve both kinds of row.
        if (label.slot == 1) {
            holder.setText(R.id.item_audio_title_textView, label.display);
            holder.findView(R.id.item_audio_title_textView).setVisibility(View.VISIBLE);
            holder.findView(R.id.rl_audio_item).setVisibility(View.GONE);
        } else if (label.slot == 0) {
            holder.findView(R.id.item_audio_title_textView).setVisibility(View.GONE);
            holder.findView(R.id.rl_audio_item).setVisibility(View.VISIBLE);

            // The listener is rebuilt on each bind, so a recycled row reports the label it
            // currently shows.
            holder.findView(R.id.item_audio_screen_projection_textView).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onAudioClick(label.item);
                    }
                }
            });

            // With no item, the name and duration are not set.
            if (label.item != null) {
                holder.setText(R.id.item_audio_name_textView, label.item.displayName);
                holder.setText(R.id.item_audio_duration_textView, label.durationText);
            }
        }
    }


    // assigns section and row indexes to each label and collects the section headers
    public void setData(List<TimeLabel> labels) {
        int rows = 0;
        int section = 0;
        int currentSection = 0;
        this.sectionItems.clear();
        // Trace for labels [H, A, A, H, A]: sections 0, 0, 0, 1, 1; positions 0 to 4; sectionItems
        // [first H, second H]. A label with any other slot gets neither index and takes no row
        // number.
        for (int i = 0; i < labels.size(); i++) {
            TimeLabel label = labels.get(i);
            if (label.slot == 1) {
                label.section = section++;
                currentSection = label.section;
                label.position = rows++;
                this.sectionItems.add(label);
            } else if (label.slot == 0) {
                label.section = currentSection;
                label.position = rows++;
            }
        }

        // Array copy of the headers, returned as is by getSections.
        this.sections = new TimeLabel[sectionItems.size()];
        for (int j = 0; j < sectionItems.size(); j++) {
            sections[j] = sectionItems.get(j);
        }
    }

}
