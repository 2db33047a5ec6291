/*
 * Feeds a navigation drawer's expandable list from a SparseArray of Group objects read by
 * position, with each group's children shown as string rows. A group's position picks its header
 * icon, its tint from groupHeaderColor, and whether refresh and download buttons appear. For plan
 * ids 8016 and 8002 the groups run Filters, Chambers, Secret types, Requests, Others; for any
 * other plan, Others sits at position 3. Highlighting comes from the fragment's current group,
 * child and clicked-group positions, and child rows query a content provider for their download
 * time. Button clicks are passed to the hosting VaultActivity.
 */
package com.zoho.vault.adapters;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zoho.vault.R;
import com.zoho.vault.activities.VaultActivity;
import com.zoho.vault.data.DBContract;
import com.zoho.vault.fragments.NavigationDrawerFragment;
import com.zoho.vault.model.Group;
import com.zoho.vault.util.Constants;
import com.zoho.vault.util.VaultDelegate;
import com.zoho.vault.util.VaultUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class ExpandableDrawerAdapter extends BaseExpandableListAdapter {

    public NavigationDrawerFragment frag;

    public LayoutInflater inflater;

    private SparseArray<Group> groups;

    /**
     * Icons for the Others group, indexed by child position, so that group may hold at most two
     * children.
     */
    ArrayList<Integer> otherschildIcon;

    ArrayList<Integer> filterschildIcon;
    ArrayList<Integer> requestschildIcon;

    /**
     * Tints indexed by group position, so their order must match the group order: four entries
     * normally, five for the two plan ids that add Requests.
     */
    ArrayList<Integer> groupHeaderColor;

    /**
     * The fragment must already be attached, because the inflater is taken from its activity. The
     * lists are created before they are filled, so the add methods can append to them.
     */
    public ExpandableDrawerAdapter(NavigationDrawerFragment frag, SparseArray<Group> groups) {
        this.frag = frag;
        this.groups = groups;
        inflater = frag.getActivity().getLayoutInflater();
        groupHeaderColor = new ArrayList<Integer>();
        filterschildIcon = new ArrayList<Integer>();
        otherschildIcon = new ArrayList<Integer>();
        requestschildIcon = new ArrayList<Integer>();
        addColors();
        addFilterChildIcons();
        addOthersChildIcons();
        addRequestsIcons();
    }

    /**
     * Appends one tint per group in group order; inserting the Requests tint before Others keeps
     * index 4 as Others for those plans.
     */
    private void addColors()
    {
        groupHeaderColor.add(VaultDelegate.dINSTANCE.getResources().getColor(R.color.filter_header_icon));
        groupHeaderColor.add(VaultDelegate.dINSTANCE.getResources().getColor(R.color.chambers_header_icon));
        groupHeaderColor.add(VaultDelegate.dINSTANCE.getResources().getColor(R.color.secrettypes_header_icon));

        // Plans 8016 and 8002 have an extra Requests group before Others
        if(VaultDelegate.dINSTANCE.getPlanId() == 8016 || VaultDelegate.dINSTANCE.getPlanId() == 8002) {
            groupHeaderColor.add(VaultDelegate.dINSTANCE.getResources().getColor(R.color.request_header_icon));
        }

        groupHeaderColor.add(VaultDelegate.dINSTANCE.getResources().getColor(R.color.others_header_icon));
    }

    /**
     * Fills the list only for the plans that have a Requests group; for other plans it stays empty
     * and is never read.
     */
    private void addRequestsIcons()
    {
        if(VaultDelegate.dINSTANCE.getPlanId() == 8016 || VaultDelegate.dINSTANCE.getPlanId() == 8002) {
            requestschildIcon.add(R.drawable.approval_request);
            requestschildIcon.add(R.drawable.requests_made);
        }
    }

    /**
     * Indexed by child position in group 0, so the Filters group may have at most five children.
     */
    private void addFilterChildIcons() {
        filterschildIcon.add(R.drawable.child_all);
        filterschildIcon.add(R.drawable.child_fav);
        filterschildIcon.add(R.drawable.child_shared_byme);
        filterschildIcon.add(R.drawable.child_shared_tome);
        filterschildIcon.add(R.drawable.child_all_shared);
    }

    private void addOthersChildIcons() {
        otherschildIcon.add(R.drawable.password_generator);
        otherschildIcon.add(R.drawable.menu_settings);
    }

    /**
     * Replaces the data only; the list redraws once the adapter's notifyDataSetChanged is called.
     */
    public void setGroups(SparseArray<Group> groups) {
        this.groups = groups;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Groups are looked up by key, so comparing against size() bounds positions only when the
        // keys run from 0 to size-1. Out-of-range requests get an empty string instead of
        // throwing.
        if ( groupPosition >= groups.size() || childPosition >= groups.get(groupPosition).getChildren().size())
            return "";
        return groups.get(groupPosition).getChildren().get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Every child shares id 0, which hasStableIds() returning false allows.
        return 0;
    }

    /**
     * Recycles or inflates the row, applies the selection styling, looks up the item's download
     * time, then picks the download-button visibility and the icon by group position.
     */
    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             final boolean isLastChild, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // Children are expected to be Strings; any other type would fail this cast.
        String filter = (String) getChild(groupPosition, childPosition);
        final int curGroupPos = frag.getCurGroupPosition();
        int curChildPos = frag.getCurChildPosition();
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_view, parent, false);
            holder = initChildHolder(convertView);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        setSelected(groupPosition, childPosition, convertView, holder, curGroupPos, curChildPos);

        // Filters are looked up by their FILTER_IDS entry, so FILTER_IDS needs an entry for every
        // Filters child. Every other group is looked up by its display text. Any position other
        // than 0 and 1, including Requests and Others, falls into the secret-types query.
        long time = checkSyncedAndRetTime(groupPosition, groupPosition == 0 ? Constants.FILTER_IDS[childPosition] : filter);

        holder.text.setText(filter);

        holder.text.setVisibility(View.VISIBLE);
        holder.downloadedAtLayout.setVisibility(View.GONE);
        // -1 means no matching row or a row not marked as synced, so the "downloaded at" line
        // stays hidden.
        if (time != -1) {
            holder.downloadedAt.setText(VaultDelegate.dINSTANCE.getResources().getString(R.string.download_text) + " " + getDate(time, "dd/MM/yyyy hh:mm"));
            holder.downloadedAtLayout.setVisibility(View.VISIBLE);
        }
        // The download button is hidden on the first Filters child, on every Others and Requests
        // child, and whenever the app is not in online mode. For example, for plan 8016 both group
        // 3 and group 4 are hidden, while for other plans only group 3 is. INVISIBLE keeps the
        // button's space, so row text keeps its alignment.
        if ((groupPosition == 0 && childPosition == 0) || (VaultDelegate.dINSTANCE.getPlanId() != 8016 && VaultDelegate.dINSTANCE.getPlanId() != 8002 && groupPosition == 3)
                || ((VaultDelegate.dINSTANCE.getPlanId() == 8016 || VaultDelegate.dINSTANCE.getPlanId() == 8002) && groupPosition == 4) ||
                ((VaultDelegate.dINSTANCE.getPlanId() == 8016 || VaultDelegate.dINSTANCE.getPlanId() == 8002) && groupPosition == 3) ||
                VaultUtil.INSTANCE.getAppMode() != Constants.ApplicationMode.ONLINE_MODE) {
            holder.imageView.setVisibility(View.INVISIBLE);
        } else {
            holder.imageView.setVisibility(View.VISIBLE);

        }


        // The Others and Requests icons come from two-entry lists indexed by child position, so a
        // third child in either group would throw IndexOutOfBoundsException.
        if (groupPosition == 0) {
            holder.childIcon.setImageResource(filterschildIcon.get(childPosition));
        } else if (groupPosition == 1) {
            holder.childIcon.setImageResource(R.drawable.chamber_default);
        } else if (groupPosition == 2) {
            holder.childIcon.setImageResource(R.drawable.sec_type_default);
        } else if ((VaultDelegate.dINSTANCE.getPlanId() != 8016 && VaultDelegate.dINSTANCE.getPlanId() != 8002 && groupPosition == 3) || ((VaultDelegate.dINSTANCE.getPlanId() == 8016 || VaultDelegate.dINSTANCE.getPlanId() == 8002) && groupPosition == 4)) {
            holder.childIcon.setImageResource(otherschildIcon.get(childPosition));
        } else if (((VaultDelegate.dINSTANCE.getPlanId() == 8016 || VaultDelegate.dINSTANCE.getPlanId() == 8002) && groupPosition == 3)) {
            holder.childIcon.setImageResource(requestschildIcon.get(childPosition));
        }

        // The listener is set again on every bind because a recycled row would otherwise keep the
        // positions of the row it last showed.
        setOnClickForImageView(holder.imageView, groupPosition, childPosition);

        return convertView;
    }

    /**
     * Both branches set the same background; only the text colour and icon tint differ. The
     * selected child takes its group's header colour, and others take the plain child-text colour.
     */
    private void setSelected(int groupPosition, int childPosition, View convertView, ViewHolder holder, int curGroupPos, int curChildPos) {
        if (curGroupPos == groupPosition && curChildPos == childPosition) {
            convertView.setBackgroundResource(R.drawable.drawer_child_bg);
            // The group position must be below the size of groupHeaderColor.
            holder.text.setTextColor(groupHeaderColor.get(groupPosition));
            holder.downloadedAt.setTextColor(VaultDelegate.dINSTANCE.getResources().getColor(R.color.drawer_downloadedat));
            ColorFilter colorFilter1 = new PorterDuffColorFilter(groupHeaderColor.get(groupPosition), PorterDuff.Mode.SRC_ATOP);
            holder.childIcon.setColorFilter(colorFilter1);
        } else {
            convertView.setBackgroundResource(R.drawable.drawer_child_bg);
            holder.text.setTextColor(VaultDelegate.dINSTANCE.getResources().getColor(R.color.drawer_child_text));
            holder.downloadedAt.setTextColor(VaultDelegate.dINSTANCE.getResources().getColor(R.color.drawer_downloadedat));
            ColorFilter colorFilter1 = new PorterDuffColorFilter(frag.getResources().getColor(R.color.drawer_child_text), PorterDuff.Mode.SRC_ATOP);
            holder.childIcon.setColorFilter(colorFilter1);
        }
        // The download icon and its neutral tint are reapplied on every bind, whether or not the
        // row is selected.
        holder.imageView.setImageResource(R.drawable.menu_download);
        ColorFilter colorFilter = new PorterDuffColorFilter(VaultDelegate.dINSTANCE.getResources().getColor(R.color.drawer_child_text), PorterDuff.Mode.SRC_ATOP);
        holder.imageView.setColorFilter(colorFilter);
    }

    /**
     * Attaches the drawer_show animation to the view; setAnimation does not start it on its own.
     */
    public void setAnimation(View v) {
        Animation animation = AnimationUtils.loadAnimation(frag.getActivity(), R.anim.drawer_show);
        v.setAnimation(animation);
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Returns 0 when groups is null, the position is past the end, or the group has no child
        // list.
        return groups!=null && groupPosition < groups.size() && groups.get(groupPosition).getChildren()!=null ? groups.get(groupPosition).getChildren().size() : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Unlike getChild, this has no bounds check, so callers must pass a valid position.
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    /**
     * A header has three looks. One is for an expanded group that was clicked but does not hold
     * the current selection. One is for an expanded, clicked group that does hold it, which adds a
     * line in the group colour. The third is plain.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        final HeaderViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.header_view, parent, false);
            holder = initHeaderHolder(convertView);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        // The current-position test separates merely opening a group from opening the group whose
        // child is selected.
        boolean isSelected = (isExpanded && frag.getCurGroupClicked() == groupPosition && frag.getCurGroupPosition() != groupPosition);
        if (isSelected) {
            convertView.setBackgroundResource(R.drawable.list_drawer_header_bg_selected);
            holder.text.setTextColor(VaultDelegate.dINSTANCE.getResources().getColor(R.color.drawer_header_text));

            holder.selectedLine.setVisibility(View.GONE);
        } else if (isExpanded && frag.getCurGroupClicked() == groupPosition && frag.getCurGroupPosition() == groupPosition) {
            convertView.setBackgroundResource(R.drawable.list_drawer_selected_header_bg);
            holder.text.setTextColor(VaultDelegate.dINSTANCE.getResources().getColor(R.color.drawer_header_text));
            holder.selectedLine.setBackgroundColor(groupHeaderColor.get(groupPosition));
            holder.selectedLine.setVisibility(View.VISIBLE);
        } else {
            convertView.setBackgroundResource(R.drawable.list_drawer_header_bg);
            holder.text.setTextColor(VaultDelegate.dINSTANCE.getResources().getColor(R.color.drawer_header_text));
            holder.selectedLine.setVisibility(View.GONE);
        }
        // The refresh icon and tint are reset on each bind so a recycled header does not keep
        // stale state.
        holder.imageView.setImageResource(R.drawable.menu_refresh);
        ColorFilter colorFilter = new PorterDuffColorFilter(VaultDelegate.dINSTANCE.getResources().getColor(R.color.drawer_child_text), PorterDuff.Mode.SRC_ATOP);
        holder.imageView.setColorFilter(colorFilter);

        // True only for the Others header. For other plans the first clause holds and the second
        // needs position 3. For plans 8016 and 8002 the first needs position 4 and the second
        // holds. That header shows its separator only while expanded and clicked; every other
        // header always shows it.
        if ((VaultDelegate.dINSTANCE.getPlanId() != 8016 && VaultDelegate.dINSTANCE.getPlanId() != 8002 || groupPosition == 4) && (VaultDelegate.dINSTANCE.getPlanId() == 8016 || VaultDelegate.dINSTANCE.getPlanId() == 8002 || groupPosition == 3)) { //If it is the Others header
            boolean isSelectedForSep = isExpanded && frag.getCurGroupClicked() == groupPosition;
            if (isSelectedForSep) {
                holder.header_child_sep.setVisibility(View.VISIBLE);
            } else {
                holder.header_child_sep.setVisibility(View.GONE);
            }
        } else {
            holder.header_child_sep.setVisibility(View.VISIBLE);
        }


        setHeaderIcon(holder.icon, groupPosition, isSelected);

        String filter = ((Group) getGroup(groupPosition)).getName();
        holder.text.setText(filter);

        // Hiding the progress bar on every bind ends any spinner started by a refresh click once
        // the header is redrawn.
        holder.progressBar.setVisibility(View.GONE);

        // Hides refresh on Others and Requests. For plans 8016 and 8002 that means positions 3 and
        // 4; for other plans only position 3.
        if ((VaultDelegate.dINSTANCE.getPlanId() != 8016 && VaultDelegate.dINSTANCE.getPlanId() != 8002 || groupPosition != 4) && (VaultDelegate.dINSTANCE.getPlanId() == 8016 || VaultDelegate.dINSTANCE.getPlanId() == 8002 || groupPosition != 3) && (VaultDelegate.dINSTANCE.getPlanId() != 8016 && VaultDelegate.dINSTANCE.getPlanId() != 8002 || groupPosition != 3)) {
            holder.imageView.setVisibility(View.VISIBLE);
        } else {
            holder.imageView.setVisibility(View.GONE);
        }

        // Applied after the previous check, so it overrides it: Filters never shows refresh, and
        // no header shows it outside online mode.
        if (groupPosition == 0 || VaultUtil.INSTANCE.getAppMode() != Constants.ApplicationMode.ONLINE_MODE) {
            holder.imageView.setVisibility(View.GONE);
        }
        // Only positions 1 and 2 trigger a reload; any other position just swaps the icon for the
        // progress bar.
        setOnClickForRefreshImageView(holder.imageView, holder.progressBar, groupPosition);

        return convertView;
    }

    /**
     * Picks the icon with the same plan-dependent mapping of positions 3 and 4 used for child
     * rows, and always tints it with the group's colour.
     */
    private void setHeaderIcon(ImageView icon, int groupPos, boolean isSelected) {
        if (groupPos == 0) {
            icon.setImageResource(R.drawable.icon_filters);
        } else if (groupPos == 1) {
            icon.setImageResource(R.drawable.icon_chambers);
        } else if (groupPos == 2) {
            icon.setImageResource(R.drawable.icon_secrettypes);
        } else if ((VaultDelegate.dINSTANCE.getPlanId() != 8016 && VaultDelegate.dINSTANCE.getPlanId() != 8002) && groupPos == 3 || (VaultDelegate.dINSTANCE.getPlanId() == 8016 || VaultDelegate.dINSTANCE.getPlanId() == 8002) && groupPos == 4) {
            icon.setImageResource(R.drawable.icon_other);
        } else if ((VaultDelegate.dINSTANCE.getPlanId() == 8016 || VaultDelegate.dINSTANCE.getPlanId() == 8002) && groupPos == 3) {
            icon.setImageResource(R.drawable.access_control_req);
        }
        ColorFilter colorFilter = new PorterDuffColorFilter(groupHeaderColor.get(groupPos), PorterDuff.Mode.SRC_ATOP);
        icon.setColorFilter(colorFilter);
    }


    @Override
    public boolean hasStableIds() {
        // False because every id returned above is 0.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Stores the looked-up views in the row's tag so recycled headers skip findViewById.
     */
    private HeaderViewHolder initHeaderHolder(View convertView) {
        HeaderViewHolder holder = new HeaderViewHolder();
        holder.text = (TextView) convertView.findViewById(R.id.header_text);
        holder.imageView = (ImageView) convertView.findViewById(R.id.header_refresh);
        holder.progressBar = (ProgressBar) convertView.findViewById(R.id.header_progress);
        holder.wrapperView = convertView.findViewById(R.id.header_wrapper);
        holder.header_child_sep = convertView.findViewById(R.id.drawer_header_child_sep);
        holder.selectedLine = convertView.findViewById(R.id.selectedLine);
        holder.icon = (ImageView) convertView.findViewById(R.id.header_icon);
        convertView.setTag(holder);
        return holder;
    }

    private ViewHolder initChildHolder(View convertView) {
        ViewHolder holder;
        holder = new ViewHolder();
        holder.text = (TextView) convertView.findViewById(R.id.filter_name);
        holder.downloadedAt = (TextView) convertView.findViewById(R.id.downloaded_at);
        holder.childIcon = (ImageView) convertView.findViewById(R.id.child_icon);
        holder.downloadedAtLayout = (LinearLayout) convertView.findViewById(R.id.downLoadedAtLayout);
        holder.imageView = (ImageView) convertView.findViewById(R.id.download_image);
        convertView.setTag(holder);
        return holder;
    }

    /**
     * Returns the stored download time when a row matches and its synced flag is nonzero;
     * otherwise it returns -1. Each group maps to its own table, column pair and name column, and
     * only the first matching row is read.
     */
    private long checkSyncedAndRetTime(int groupPos, String filter) {
        Uri uri;
        String[] selection;
        String[] projection = new String[2];
        if (groupPos == 0) {
            uri = DBContract.FILTERS_URI;
            projection[0] = "ft_is_synced";
            projection[1] = "ft_downloaded_at";
            selection = new String[1];
            selection[0] = "ft_filter_id = ?";
        } else if (groupPos == 1) {
            uri = DBContract.CHAMBERS_URI;
            projection[0] = "ct_is_synced";
            projection[1] = "ct_downloaded_at";
            selection = new String[1];
            selection[0] = "ct_chamber_name = ?";
        } else {
            uri = DBContract.SECRET_TYPES_URI;
            projection[0] = "stt_is_synced";
            projection[1] = "stt_downloaded_at";
            selection = new String[1];
            selection[0] = "stt_secret_type_name = ?";
        }
        String[] selectionArgs = new String[1];
        selectionArgs[0] = filter;
        Cursor cursor = frag.getActivity().getContentResolver().query(uri, projection, selection[0], selectionArgs, null);
        // The result of moveToFirst is ignored; the count check below decides whether the row is
        // read.
        cursor.moveToFirst();
        long time = -1;
        if (cursor.getCount() != 0) {
            int isItSynced = cursor.getInt(cursor.getColumnIndex(projection[0]));
            if (isItSynced != 0) {
                time = cursor.getLong(cursor.getColumnIndex(projection[1]));
            }
        }
        // The cursor is closed before returning on every path that reaches here.
        cursor.close();
        return time;
    }

    /**
     * Builds a new formatter on each call, using the default locale and the time zone from
     * Calendar.getInstance().
     */
    @SuppressLint("SimpleDateFormat")
    public static String getDate(long milliSeconds, String dateFormat) {
        DateFormat formatter = new SimpleDateFormat(dateFormat);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        return formatter.format(calendar.getTime());
    }

    /**
     * The hosting activity must be a VaultActivity, or the cast throws when the button is tapped.
     */
    private void setOnClickForImageView(ImageView imageView, final int groupPos, final int childPos) {
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((VaultActivity) frag.getActivity()).doBulkDownload(groupPos, childPos);
            }
        });
    }

    /**
     * The progress bar replaces the icon right away; it is hidden again only when the header is
     * rebound.
     */
    private void setOnClickForRefreshImageView(final ImageView imageView, final ProgressBar progressBar, final int position) {
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                progressBar.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.GONE);
                if (position == 1) {
                    ((VaultActivity) frag.getActivity()).refreshChambers();
                } else if (position == 2) {
                    ((VaultActivity) frag.getActivity()).refreshSecretTypes(false);
                }
            }
        });
    }

    /**
     * Cached views of a child row, kept in the row's tag.
     */
    static class ViewHolder {
        TextView text;
        TextView downloadedAt;
        LinearLayout downloadedAtLayout;
        ImageView imageView;
        ImageView childIcon;
    }

    /**
     * Cached views of a group header, kept in the header's tag.
     */
    static class HeaderViewHolder {
        TextView text;
        ImageView imageView;
        ProgressBar progressBar;
        View wrapperView;
        View header_child_sep;
        View selectedLine;
        ImageView icon;
    }
}
