package com.quarorel.clearvale.activities.members;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quarorel.clearvale.activities.R;
import com.quarorel.clearvale.activities.mypage.MyPageActivity;
import com.quarorel.clearvale.adapters.MemberListAdapter;
import com.quarorel.clearvale.http.exception.ConnectionException;
import com.quarorel.clearvale.http.exception.FailException;
import com.quarorel.clearvale.http.exception.InvalidTokenException;
import com.quarorel.clearvale.model.User;
import com.quarorel.clearvale.service.UserDAO;
import com.quarorel.clearvale.util.CVUtil;
import com.quarorel.clearvale.util.Constant;
import com.quarorel.clearvale.view.CustomListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Members List Activity, show a list of community members
 * */
public class MemberListActivity extends Activity {
    /**
     * The UserDAO object, used to fetch members from server
     */
    private UserDAO userDAO;
    /**
     * Customized list view, use for display member information
     */
    private CustomListView membersListView;
    /**
     * An adapter which used to construct the list view
     */
    private MemberListAdapter adapter;
    /**
     * A list of User object, store the fetched members
     */
    private List<User> users;

    /**
     * Last refresh or load-more result. A worker thread sends it as the message's obj, and the
     * handler stores it here on the UI thread.
     */
    private List<User> tempUsers;

    /**
     * The offset of members list view fetched
     */
    private int offset = 0;

    /**
     * Page size for every request. A page shorter than this means no more members exist.
     */
    private int limit = 50;

    /**
     * The mLoadingLayout in the page
     */
    private LinearLayout mLoadingLayout;

    /**
     * The mMain of the page
     */
    private LinearLayout mMain;

    /**
     * The layout shown when no members are found
     */
    private LinearLayout noActivityLayout;

    /**
     * Kept so a footer removed at the end of the data can be re-added after a refresh.
     */
    private View footerView;

    /**
     * True once no further page is expected. Load-more starts no request while it is set.
     */
    boolean isFootViewRemoved = false;

    /**
     * The page could be displayed as internal members and external members
     */
    private String type;

    /**
     * Receive messages
     */
    public Handler handler = new Handler() {

        /**
         * handle the message
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            // The list, adapter and listeners are created only here, so the refresh and load-more
            // cases rely on this message having been handled first.
            case Constant.LOAD_DONE:// load done:
                mLoadingLayout = (LinearLayout) findViewById(R.id.fullscreenLoading);
                mLoadingLayout.setVisibility(View.GONE);

                // if users null, show no
                // member info layout
                if ((users == null) || (users.size() == 0)) {
                    noActivityLayout = (LinearLayout) findViewById(R.id.noItemFoundView);
                    noActivityLayout.setVisibility(View.VISIBLE);
                }
                // show members info
                else {
                    mMain = (LinearLayout) findViewById(R.id.memberMainView);
                    mMain.setVisibility(View.VISIBLE);
                    setMembers(limit, offset);// render
                    footerView = membersListView.getFootView();
                    initRefresher();

                }
                break;
            // Refresh replaces the whole list. If the footer was removed and the new page is full
            // (50 of limit 50), it is re-added so paging can resume.
            case Constant.REFRESH: // refresh
                // members
                // data:
                tempUsers = (List<User>) msg.obj;
                if (isFootViewRemoved && (tempUsers.size() == limit)) {
                    isFootViewRemoved = false;
                    if (membersListView.getFootView() != null) {
                        membersListView.addFooterView(footerView);
                    }
                }
                adapter.getUserList().clear();
                adapter.getUserList().addAll(tempUsers);
                adapter.notifyDataSetChanged();
                break;
            // Appending grows the adapter count, which becomes the next load-more offset.
            case Constant.GET_MORE: // more members
                // data:
                tempUsers = (List<User>) msg.obj;
                adapter.getUserList().addAll(tempUsers);
                adapter.notifyDataSetChanged();
                break;
            // Removing the footer and setting the flag stops further load-more requests until a
            // refresh brings back a full page.
            case Constant.NO_MORE: // there's no more
                // members data:
                Toast.makeText(getApplicationContext(), R.string.noMoreUsers, Toast.LENGTH_LONG).show();
                footerView = membersListView.getFootView();
                membersListView.removeFooterView(membersListView.getFootView());
                isFootViewRemoved = true;
                break;
            // Invalid token: send the user to login and close this screen.
            case Constant.INVALID_TOKEN:// not valid token:
                CVUtil.redirectToLogin(MemberListActivity.this);
                finish();
                break;
            case Constant.CONNECTION_ERROR:// Connection exception:
                mLoadingLayout = (LinearLayout) findViewById(R.id.fullscreenLoading);
                mLoadingLayout.setVisibility(View.GONE);
                noActivityLayout = (LinearLayout) findViewById(R.id.noItemFoundView);
                noActivityLayout.setVisibility(View.VISIBLE);
                Toast.makeText(MemberListActivity.this, R.string.connectionError, Toast.LENGTH_LONG).show();
                break;
            case Constant.FAILURE:// Operation failed:
                mLoadingLayout = (LinearLayout) findViewById(R.id.fullscreenLoading);
                mLoadingLayout.setVisibility(View.GONE);
                noActivityLayout = (LinearLayout) findViewById(R.id.noItemFoundView);
                noActivityLayout.setVisibility(View.VISIBLE);
                Toast.makeText(MemberListActivity.this, R.string.operationFail, Toast.LENGTH_LONG).show();
                break;
            }
        }

    };

    /**
     * Run first when activity is created
     * */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, and setFeatureInt after it. Both
        // sit under the same check, so the custom title is used only when external members are not
        // allowed.
        if (!CVUtil.isExternalMembersAllowed(this)) {
            this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        }

        type = this.getIntent().getStringExtra("type");
        // Default type is all
        if (type == null) {
            type = "all";
        }

        setContentView(R.layout.member_list);

        userDAO = new UserDAO(this);

        // loading the members data from server in a new
        // thread
        new Thread() {
            public void run() {
                Message msg = handler.obtainMessage(Constant.LOAD_DONE, "loadDone");
                try {
                    // First page from offset 0. users is assigned before the message is sent, so
                    // the handler sees the result.
                    users = getMembers(limit, 0, "", type);
                } catch (ConnectionException e) {
                    msg.what = Constant.CONNECTION_ERROR;
                } catch (FailException e) {
                    msg.what = Constant.FAILURE;
                } catch (InvalidTokenException e) {
                    msg.what = Constant.INVALID_TOKEN;
                }
                handler.sendMessage(msg);
            }
        }.start();

        // set header title as internal members or all members according to the
        // types.
        if (!CVUtil.isExternalMembersAllowed(this)) {
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.header_without_button);
            setHeader();
        }
    }

    /**
     * No-op click handler
     */
    public void doNext(View v) {

    }

    /**
     * Set the title of the header bar
     */
    protected void setHeader() {
        TextView headerTitle = (TextView) findViewById(R.id.headerTitle);
        if (CVUtil.isExternalMembersAllowed(this)) {
            headerTitle.setText(R.string.participants);
        } else {
            headerTitle.setText(R.string.members);
        }
    }

    /**
     * Render the fetched members data to the list view
     */
    private void setMembers(int limit, int offset) {
        if (users == null) {
            users = new ArrayList<User>();
        }
        // Records how many users were rendered. Paging itself reads adapter.getCount().
        this.offset = users.size();
        membersListView = (CustomListView) mMain.findViewById(R.id.membersList);
        adapter = new MemberListAdapter(MemberListActivity.this, users, membersListView);
        membersListView.setAdapter(adapter);

        membersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row positions are shifted down by one to index users. id is the adapter's item
                // id for the row.
                viewUser(id, position - 1);
            }
        });
    }

    /**
     * Get members data from server
     *
     * @param limit
     * @param offset
     * @return
     * @throws ConnectionException
     * @throws FailException
     * @throws InvalidTokenException
     */
    private List<User> getMembers(int limit, int offset, String searchKey, String type) throws ConnectionException,
            FailException, InvalidTokenException {
        // Returns the DAO result as is, which may be null or shorter than limit.
        return userDAO.getMemberUsers(limit, offset, "0", type);
    }

    /**
     * refresh the activity and fetch the members data from server
     *
     * @return
     * @throws ConnectionException
     * @throws FailException
     * @throws InvalidTokenException
     */
    private List<User> refreshMembers() throws ConnectionException, FailException, InvalidTokenException {
        return getMembers(limit, 0, "0", type);
    }

    /**
     * Get more members data from server
     *
     * @return more members list
     * @throws ConnectionException
     * @throws FailException
     * @throws InvalidTokenException
     */
    private List<User> getMoreMembers() throws ConnectionException, FailException, InvalidTokenException {
        // The offset is the number of rows the adapter holds; after one page of 50 the next
        // request starts at 50.
        return getMembers(limit, adapter.getCount(), "0", type);
    }

    /**
     * When the user name field is clicked, display the member's detail
     * information
     *
     * @param userId
     * @param position
     */
    private void viewUser(long userId, int position) {

        Intent intent = new Intent();
        // The current user's own id (compared as text, ignoring case) opens My Page without
        // extras. Any other id opens the member view with id, name and icon.
        if (CVUtil.getCurrentUserId(this).equalsIgnoreCase(String.valueOf(userId))) {
            intent.setClass(MemberListActivity.this, MyPageActivity.class);
        } else {
            intent.setClass(MemberListActivity.this, MemberViewActivity.class);
            // Integer.valueOf throws NumberFormatException for an id outside the int range.
            intent.putExtra("userId", Integer.valueOf(String.valueOf(userId)));
            // set user icon url, to
            // be displayed next activity
            intent.putExtra("userName", users.get(position).getName());
            intent.putExtra("userIcon", users.get(position).getIcon());
        }

        startActivity(intent);
    }

    /**
     * Initial the refresher listener
     */
    private void initRefresher() {
        membersListView.setonRefreshListener(new CustomListView.OnRefreshListener() {

            @Override
            public void onRefresh() {

                new Thread(new Runnable() {

                    @Override
                    public void run() {

                        Message message = new Message();

                        try {
                            List<User> page = refreshMembers();
                            message.obj = page;
                            // A null or empty refresh leaves what at 0, which no handler case
                            // matches, so the list stays unchanged.
                            if ((page != null) && (page.size() != 0)) {
                                message.what = Constant.REFRESH;// refresh

                                // members data:
                            }
                        } catch (ConnectionException e) {
                            message.what = Constant.CONNECTION_ERROR;// Connection exception
                        } catch (FailException e) {
                            message.what = Constant.FAILURE;// Operation failed:
                        } catch (InvalidTokenException e) {
                            message.what = Constant.INVALID_TOKEN;// InvalidTokenException
                        }
                        handler.sendMessage(message);

                        // The refresh indicator is stopped on every outcome, including errors.
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                membersListView.onRefreshComplete();
                            }
                        });
                    }
                }).start();
            }
        });

        // A first page shorter than limit means there is nothing more, so the footer is removed at
        // once and load-more is disabled.
        if (users.size() < limit) {
            membersListView.removeFooterView(membersListView.getFootView());
            isFootViewRemoved = true;
        }

        membersListView.setOnLoadMoreListener(new CustomListView.OnLoadMoreListener() {

            @Override
            public void onLoadMore() {
                // A request is started only while the footer is still present.
                if (!isFootViewRemoved) {
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            Message message = new Message();

                            try {
                                List<User> page = getMoreMembers();
                                message.obj = page;
                                if ((page != null) && (page.size() != 0)) {
                                    message.what = Constant.GET_MORE;// load more members
                                } else {
                                    // A null or empty page ends paging through 1005.
                                    message.what = Constant.NO_MORE;// there's
                                    // no more
                                    // members data
                                }
                            } catch (ConnectionException e) {
                                message.what = Constant.CONNECTION_ERROR;// Connection exception
                            } catch (FailException e) {
                                message.what = Constant.FAILURE;// Operation failed:
                            } catch (InvalidTokenException e) {
                                message.what = Constant.INVALID_TOKEN;// InvalidTokenException
                            }
                            handler.sendMessage(message);
                        }
                    }).start();
                }
            }
        });
    }

    public void search(View view) {
        Intent intent = new Intent();

        intent.putExtra("type", type);
        intent.setClass(MemberListActivity.this, MemberSearchActivity.class);
        startActivity(intent);
    }

}
