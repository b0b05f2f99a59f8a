/*
 * Shows the current user's communities in a pull-to-refresh list, with a popup search over the
 * loaded list. Each load, whether first, refresh or reload by type, runs the DAO call on a
 * background thread, writes the shared communities field and posts a Constant code to the handler,
 * which changes views on the main thread. LOAD_DONE and LOAD_ON_CONDITION build a new adapter and
 * listeners. REFRESH only swaps the adapter's contents, so it depends on an earlier load having
 * made the adapter. onCreate picks the community type from settings, refresh reuses it, and
 * reloadCommunityList changes it.
 */
package com.quarorel.clearvale.activities.communities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.quarorel.clearvale.activities.R;
import com.quarorel.clearvale.adapters.CommunitiesListAdapter;
import com.quarorel.clearvale.http.exception.ConnectionException;
import com.quarorel.clearvale.http.exception.FailException;
import com.quarorel.clearvale.listeners.RightDrawableOnTouchListener;
import com.quarorel.clearvale.model.Community;
import com.quarorel.clearvale.service.CommunityDAO;
import com.quarorel.clearvale.util.CVUtil;
import com.quarorel.clearvale.util.Constant;
import com.quarorel.clearvale.view.CustomListView;

import java.util.ArrayList;
import java.util.List;

public class CommunitiesListActivity extends Activity {
    /**
     * The latest full list; worker threads write it and the main thread reads it. It stays null
     * until a load succeeds.
     */
    private List<Community> communities;

    /**
     * A refresh result, kept apart so an empty result does not replace the shown list.
     */
    private List<Community> tempCommunities;

    /**
     * Backing list of the search adapter, new on each search() call.
     */
    private List<Community> communityList;

    private EditText editText;

    private TextView noCommunity;

    private LinearLayout loadingLayout;

    private LinearLayout noActivityLayout;

    private LinearLayout communityListMainView;

    private CustomListView communityListView;

    private PopupWindow searchWindow;

    private View communitySearchView;

    private CommunityDAO communityDAO = new CommunityDAO(this);

    private CommunitiesListAdapter adapter;

    private CommunitiesListAdapter searchAdapter;

    private String userId;

    /**
     * Filter passed to every fetch; refreshes reuse whatever value was last set.
     */
    private int communityType;

    /**
     * Created while the activity is built, so messages from worker threads are handled on the main
     * thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // Refills the adapter's own list in place, so the list view keeps its adapter.
            case Constant.REFRESH:
                adapter.getList().clear();
                adapter.getList().addAll(communities);
                adapter.notifyDataSetChanged();
                break;
            // Hides the loader and shows the empty view. Refresh failures also land here.
            case Constant.CONNECTION_ERROR:
                loadingLayout = (LinearLayout) findViewById(R.id.fullscreenLoading);
                loadingLayout.setVisibility(View.GONE);
                noActivityLayout = (LinearLayout) findViewById(R.id.noItemFoundView);
                noActivityLayout.setVisibility(View.VISIBLE);
                Toast.makeText(CommunitiesListActivity.this, R.string.connectionError, Toast.LENGTH_LONG).show();
                break;
            case Constant.FAILURE:
                loadingLayout = (LinearLayout) findViewById(R.id.fullscreenLoading);
                loadingLayout.setVisibility(View.GONE);
                noActivityLayout = (LinearLayout) findViewById(R.id.noItemFoundView);
                noActivityLayout.setVisibility(View.VISIBLE);
                Toast.makeText(CommunitiesListActivity.this, R.string.operationFail, Toast.LENGTH_LONG).show();
                break;
            // A refresh came back empty; the shown list is kept.
            case Constant.NO_MORE:
                Toast.makeText(getApplicationContext(), R.string.noMoreCommunities, Toast.LENGTH_LONG).show();
                break;
            // A non-empty result shows the list and wires a new adapter and listeners; null or
            // empty shows the empty view.
            case Constant.LOAD_DONE:
                loadingLayout = (LinearLayout) findViewById(R.id.fullscreenLoading);
                loadingLayout.setVisibility(View.GONE);
                if (communities != null && communities.size() != 0) {
                    communityListMainView = (LinearLayout) findViewById(R.id.communityListMainView);
                    communityListMainView.setVisibility(View.VISIBLE);
                    setCommunities();
                    setLoadListener();
                } else {
                    noActivityLayout = (LinearLayout) findViewById(R.id.noItemFoundView);
                    noActivityLayout.setVisibility(View.VISIBLE);
                }
                break;
            // Sent by reloadCommunityList and handled the same way as LOAD_DONE.
            case Constant.LOAD_ON_CONDITION:
                loadingLayout = (LinearLayout) findViewById(R.id.fullscreenLoading);
                loadingLayout.setVisibility(View.GONE);
                if (communities != null && communities.size() != 0) {
                    communityListMainView = (LinearLayout) findViewById(R.id.communityListMainView);
                    communityListMainView.setVisibility(View.VISIBLE);
                    setCommunities();
                    setLoadListener();
                } else {
                    noActivityLayout = (LinearLayout) findViewById(R.id.noItemFoundView);
                    noActivityLayout.setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.community_list);

        // External members not allowed gives all communities. Allowed, and either a non-guest or
        // external communities enabled, gives the guest type. An allowed guest without external
        // communities gets all.
        if (!CVUtil.isExternalMembersAllowed(this)) {
            communityType = Constant.COMMUNITY_ALL;
        } else if (!CVUtil.isGuestUser(this) || CVUtil.isExternalCommunityEnabled(this)) {
            communityType = Constant.COMMUNITY_TYPE_GUEST;
        } else {
            communityType = Constant.COMMUNITY_ALL;
        }

        userId = CVUtil.getCurrentUserId(this);
        communityListView = (CustomListView) findViewById(R.id.communitiesListView);
        noCommunity = (TextView) findViewById(R.id.noItemFound);
        noCommunity.setText(R.string.noCommunity);

        new Thread() {
            @Override
            public void run() {
                // The message starts as LOAD_DONE and is overwritten on failure; communities then
                // keeps its old value.
                Message msg = handler.obtainMessage(Constant.LOAD_DONE, "loadDone");
                try {
                    communities = getCommunities(communityType);

                } catch (ConnectionException ce) {
                    msg.what = Constant.CONNECTION_ERROR;
                } catch (FailException fe) {
                    msg.what = Constant.FAILURE;
                }

                handler.sendMessage(msg);
            }
        }.start();
    }

    private List<Community> getCommunities(int communityType) throws ConnectionException, FailException {
        return communityDAO.getCommunitiesForUser(userId, communityType);
    }

    private void setCommunities() {
        adapter = new CommunitiesListAdapter(this, communities, communityListView);
        communityListView.setAdapter(adapter);
    }

    /**
     * Runs after each successful load. Pull-to-refresh fetches again with the current type.
     */
    private void setLoadListener() {
        communityListView.setonRefreshListener(new CustomListView.OnRefreshListener() {

            @Override
            public void onRefresh() {
                new Thread(new Runnable() {
                    public void run() {
                        Message message = handler.obtainMessage();
                        try {
                            tempCommunities = communityDAO.getCommunitiesForUser(userId, communityType);
                            // A null or empty result sends NO_MORE and leaves communities
                            // unchanged.
                            if (tempCommunities == null || tempCommunities.size() == 0) {
                                message.what = Constant.NO_MORE;
                            } else {
                                communities = tempCommunities;
                                message.what = Constant.REFRESH;
                            }
                        } catch (ConnectionException ce) {
                            message.what = Constant.CONNECTION_ERROR;
                        } catch (FailException fe) {
                            message.what = Constant.FAILURE;
                        }
                        handler.sendMessage(message);

                        // Ends the refresh animation on the UI thread after the result message is
                        // queued, whatever the outcome.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                communityListView.onRefreshComplete();
                            }
                        });
                    }
                }).start();
            }
        });

        // Load-more does nothing, and the footer is removed below, so the list loads in one page.
        communityListView.setOnLoadMoreListener(new CustomListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
            }
        });

        communityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int postion, long id) {
                // Adapter index is list position minus one here. The search list below uses the
                // position unchanged.
                int commId = (adapter.getList().get(postion - 1)).getId();

                Intent intent = new Intent();
                intent.putExtra("communityId", commId);
                intent.putExtra("communityName", (adapter.getList().get(postion - 1)).getName());
                intent.putExtra("communityIcon", (adapter.getList().get(postion - 1)).getIcon());

                // The space type is passed only when external members are allowed.
                if (CVUtil.isExternalMembersAllowed(CommunitiesListActivity.this)) {
                    intent.putExtra("communityType", (adapter.getList().get(postion - 1))
                            .getSpace_type_name());
                }
                intent.putExtra("isConduit", (adapter.getList().get(postion - 1)).getIs_conduit());
                intent.setClass(CommunitiesListActivity.this, CommunityActivity.class);
                startActivity(intent);
            }
        });

        communityListView.removeFooterView(communityListView.getFootView());
    }

    /**
     * Sets the field before the thread starts, so later refreshes use the new type. It hides the
     * list and empty view and shows the loader while the reload runs.
     */
    public void reloadCommunityList(final int communityType) {
        this.communityType = communityType;
        
        communityListMainView = (LinearLayout) findViewById(R.id.communityListMainView);
        communityListMainView.setVisibility(View.GONE);
        findViewById(R.id.noItemFoundView).setVisibility(View.GONE);
        loadingLayout = (LinearLayout) findViewById(R.id.fullscreenLoading);
        loadingLayout.setVisibility(View.VISIBLE);
        new Thread() {
            @Override
            public void run() {
                Message message = handler.obtainMessage(Constant.LOAD_ON_CONDITION, "loadDone");
                try {
                    communities = getCommunities(communityType);

                } catch (ConnectionException ce) {
                    message.what = Constant.CONNECTION_ERROR;
                } catch (FailException fe) {
                    message.what = Constant.FAILURE;
                }
                handler.sendMessage(message);

            }
        }.start();
    }

    /**
     * The local list here is the popup's result list, not the field of the same name. It starts
     * empty and is filled by searchMember. Result clicks use the position unchanged and open the
     * community at its "top" folder.
     */
    public void search(View view) {
        communitySearchView = getLayoutInflater().inflate(R.layout.member_search, null);
        ListView communityListView = (ListView) communitySearchView.findViewById(R.id.searchResultList);
        communityList = new ArrayList<Community>();
        searchAdapter = new CommunitiesListAdapter(this, communityList, communityListView);
        communityListView.setAdapter(searchAdapter);
        communityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int postion, long id) {
                int commId = (searchAdapter.getList().get(postion)).getId();

                Intent intent = new Intent();
                intent.putExtra("communityId", commId);
                intent.putExtra("folderId", "top");
                intent.putExtra("communityName", (searchAdapter.getList().get(postion)).getName());
                intent.putExtra("communityIcon", (searchAdapter.getList().get(postion)).getIcon());
                intent.setClass(CommunitiesListActivity.this, CommunityActivity.class);
                startActivity(intent);
            }
        });

        searchWindow = new PopupWindow(communitySearchView, ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);
        searchWindow.setFocusable(true);
        searchWindow.setTouchable(true);

        editText = (EditText) communitySearchView.findViewById(R.id.searchEditText);
        // A tap on the search box's right drawable cancels the touch and clears the text.
        editText.setOnTouchListener(new RightDrawableOnTouchListener(editText) {
            @Override
            public boolean onDrawableTouch(final MotionEvent event) {
                event.setAction(MotionEvent.ACTION_CANCEL);
                return onClickClean(editText);
            }
        });

        searchWindow.setBackgroundDrawable(new BitmapDrawable());
        searchWindow.showAtLocation((View) findViewById(R.id.communityMain), Gravity.CENTER, 0, 0);
    }

    /**
     * Needs search() to have run. Each search refills from the full list, so filters never stack on
     * earlier results; while no list is loaded nothing matches.
     */
    public void searchMember(View view) {
        searchAdapter.getList().clear();
        if (communities != null) {
            searchAdapter.getList().addAll(communities);
        }
        EditText editText = (EditText) communitySearchView.findViewById(R.id.searchEditText);
        String searchKey = editText.getText().toString();
        // Filter.filter works off the main thread and posts its results back, so the list updates
        // after this returns.
        searchAdapter.getFilter().filter(searchKey);
    }

    /**
     * Returning true consumes the touch that cleared the box.
     */
    private boolean onClickClean(View view) {
        editText.setText("");
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back closes an open search popup first, and leaves the screen only when none is showing.
        if (searchWindow != null && searchWindow.isShowing()) {
            searchWindow.dismiss();
        } else {
            super.onBackPressed();
        }
    }
}
