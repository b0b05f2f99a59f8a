/*
 * Renders RecentItem entries as list rows, choosing between a general recent-item layout and an
 * uploads layout by the list type given at construction. getView inflates a new row each time.
 * initElements then looks up that row's views into shared fields and fills them.
 * showRecentItemIcon relies on recentIcon having been set earlier in the same pass, so it must run
 * after that lookup. Non-upload rows load their icon through an ImageDownloader whose placeholder
 * depends on the list type, while upload rows show a fixed completed or failed icon chosen from
 * the item's status.
 */
package com.quarorel.clearvale.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quarorel.clearvale.activities.R;
import com.quarorel.clearvale.model.RecentItem;
import com.quarorel.clearvale.util.CVUtil;
import com.quarorel.clearvale.util.Constant;
import com.quarorel.clearvale.util.ImageDownloader;

import java.util.List;

public class RecentListAdapter extends BaseAdapter {
    private Context context = null;
    private LayoutInflater mInflater;

    private List<RecentItem> recentItemList = null;
    /**
     * Compared against the Constant list-type values in getView, initElements and
     * showRecentItemIcon to pick both the layout and which fields are filled.
     */
    private int recentType;

    /**
     * The constructor creates it with the person placeholder, and showRecentItemIcon replaces it
     * for member and community lists; any other type keeps the last one set.
     */
    private ImageDownloader imageDownloader;
    /**
     * These view fields hold only the row currently being filled; every getView call overwrites
     * them, so they are valid only within that call.
     */
    private TextView recentName;
    private ImageView recentIcon;
    private TextView recentLastViewDate;
    private TextView uploadDate;
    private TextView uploadSpaceName;
    private TextView uploadStatus;

    public RecentListAdapter(Context context, List<RecentItem> recentItemList, ListView listView, int recentType) {
        super();
        this.context = context;
        this.recentItemList = recentItemList;
        mInflater = LayoutInflater.from(context);
        this.recentType = recentType;
        imageDownloader = new ImageDownloader(context, R.drawable.icon_default_person);
    }

    @Override
    public int getCount() {
        // There is no null check, so the list given to the constructor must not be null.
        return recentItemList.size();
    }

    @Override
    public Object getItem(int position) {
        return recentItemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so an id no longer names the same item once the list changes.
        return position;
    }

    public List<RecentItem> getList() {
        return recentItemList;
    }

    @Override
    public View getView(int position, View recentItemView, ViewGroup parent) {
        // 1012 is the recent uploads list type
        if(Constant.RECENT_UPLOADS != recentType){
            // The recycled recentItemView is discarded and a new row is inflated every time.
            recentItemView = mInflater.inflate(R.layout.recent_item, null);
        }
        else{
            recentItemView = mInflater.inflate(R.layout.recent_uploads_item, null);
        }

        initElements(recentItemView, position);

        recentItemView.setBackgroundResource(R.drawable.list_selector);

        return recentItemView;
    }

    private void initElements(View recentItemView, int position) {
        recentIcon = (ImageView) recentItemView.findViewById(R.id.recentIcon);
        recentName = (TextView) recentItemView.findViewById(R.id.recentName);
        if(Constant.RECENT_UPLOADS != recentType) {
            recentLastViewDate = (TextView) recentItemView.findViewById(R.id.recentLastViewDate);

            // && binds tighter than ||, so the guest test applies on its own. For example,
            // isConduit null with isGuest 1 still gets the star, and isConduit "0" with isGuest 0
            // does not.
            if( recentItemList.get(position).getIsConduit() != null && !"0".equals(recentItemList.get(position).getIsConduit())
            		|| recentItemList.get(position).getIsGuest() != 0) {
                // The star is prepended before Html.fromHtml, so its markup and any markup in the
                // name are rendered together.
                recentName.setText(Html.fromHtml(Constant.RED_STAR+recentItemList.get(position).getName()));
            }
            else {
                recentName.setText(Html.fromHtml(recentItemList.get(position).getName()));
            }

            showRecentItemIcon(recentItemList.get(position).getIcon());

            // The view date is turned into display text by CVUtil.getFriendlyTime using the
            // adapter's context.
            recentLastViewDate.setText(CVUtil.getFriendlyTime(recentItemList.get(position).getViewDate(), context));
        }
        else {
            uploadSpaceName = (TextView) recentItemView.findViewById(R.id.uploadSpaceName);
            uploadStatus = (TextView) recentItemView.findViewById(R.id.uploadStatus);
            uploadDate = (TextView) recentItemView.findViewById(R.id.uploadDate);

            recentName.setText(Html.fromHtml(recentItemList.get(position).getName()));
            // Joining "@" with the Spanned from Html.fromHtml turns the result into a plain
            // String, so entities are decoded but styling is dropped.
            uploadSpaceName.setText("@"+Html.fromHtml(recentItemList.get(position).getSpaceName()));

            // status 100 means the upload is complete
            if(100 == recentItemList.get(position).getStatus()){
                recentIcon.setBackgroundResource(R.drawable.icon_upload_ok);
                uploadStatus.setText(R.string.uploadCompleted);
            }
            else{
                // Every other status, for example 50, shows the failed-upload icon together with
                // the in-progress label.
                recentIcon.setBackgroundResource(R.drawable.icon_upload_failed);
                uploadStatus.setText(R.string.inProgress);
            }

            uploadDate.setText(CVUtil.getFriendlyTime(recentItemList.get(position).getViewDate(), context));
        }
    }

    private void showRecentItemIcon(String icon) {
        // 1010: recent people, 1011: recent spaces
        if(Constant.RECENT_MEMBER == recentType){
            // A new downloader is built for each row so that images in people lists fall back to
            // the person placeholder.
            imageDownloader = new ImageDownloader(context, R.drawable.icon_default_person);
        }
        else if(Constant.RECENT_COMMUNITY == recentType){
            imageDownloader = new ImageDownloader(context, R.drawable.icon_communities);
        }

        // The target is whichever ImageView initElements last looked up, which is this row's icon.
        imageDownloader.download(icon, recentIcon);
    }
}
