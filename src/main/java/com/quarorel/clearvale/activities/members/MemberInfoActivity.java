/*
 * Shows one member's profile as a list of label and value rows, or a "no info" message when there
 * is nothing to show. onCreate starts a worker thread that gets the user: from the parent
 * MyPageActivity when the "comeFrom" extra is "myPage", otherwise by id through UserDAO. The
 * worker then posts one message to the handler, which runs on the UI thread. The handler hides the
 * full-screen loading view and either builds the rows with setUserProfile or shows the empty view.
 * The user and attributes fields are written on one thread and read on the other, and the message
 * send is the step that orders those accesses.
 */
package com.quarorel.clearvale.activities.members;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.quarorel.clearvale.activities.R;
import com.quarorel.clearvale.activities.mypage.MyPageActivity;
import com.quarorel.clearvale.http.exception.ConnectionException;
import com.quarorel.clearvale.http.exception.FailException;
import com.quarorel.clearvale.model.User;
import com.quarorel.clearvale.service.UserDAO;
import com.quarorel.clearvale.util.Constant;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * user's profile information activity, can be used to display self profile
 * info, or other user's profile info. <br/>
 * 
 */
public class MemberInfoActivity extends Activity {

    /**
     * loading tab on full screen
     */
    private LinearLayout loadingLayout;

    /**
     * layout with member info
     */
    private LinearLayout memberInfoMainView;

    /**
     * layout with no member info
     */
    private LinearLayout noMemberInfoLayout;

    /**
     * object represents a user
     */
    private User user = null;

    /**
     * all the attributes, separated into key/value pairs as list item
     */
    private ArrayList<HashMap<String, String>> attributes = null;

    /**
     * handler for this thread, will set loading status to end, set all fields
     * values if get a result; if the result is null, set layout for no content
     * in this page
     */
    public Handler handler = new Handler() {

        /**
         * update UI after network operation or other message(s) sent to this
         * thread
         * 
         * @param msg
         *            message to be processed
         */
        public void handleMessage(Message msg) {
            // msg.what is LOAD_DONE unless the worker overwrote it with an error code when a
            // ConnectionException or FailException was caught.
            switch (msg.what) {
            case Constant.LOAD_DONE:// load done:
                // use user's profile info or hide them
                if ((user != null) && "NO".equalsIgnoreCase(user.getHide_data())) {
                    setUserProfile();
                }
                // The loading view is looked up by id on each message because nothing sets this
                // field before the handler runs.
                loadingLayout = (LinearLayout) findViewById(R.id.fullscreenLoading);
                loadingLayout.setVisibility(View.GONE);
                // if no profile info or user data is hidden, a message"
                // currently, no info available" will be shown
                if ((user == null) || (attributes == null) || (attributes.size() == 0)) {
                    noMemberInfoLayout = (LinearLayout) findViewById(R.id.noItemFoundView);
                    ((TextView) noMemberInfoLayout.findViewById(R.id.noItemFound)).setText(R.string.noInfo);
                    noMemberInfoLayout.setVisibility(View.VISIBLE);
                }
                // display profile info
                else {
                    memberInfoMainView = (LinearLayout) findViewById(R.id.memberInfoMainView);
                    memberInfoMainView.setVisibility(View.VISIBLE);
                }
                break;
            // On a connection error the profile list is never built; only the empty view and a
            // long toast are shown.
            case Constant.CONNECTION_ERROR:// Connection exception:
                loadingLayout = (LinearLayout) findViewById(R.id.fullscreenLoading);
                loadingLayout.setVisibility(View.GONE);
                noMemberInfoLayout = (LinearLayout) findViewById(R.id.noItemFoundView);
                noMemberInfoLayout.setVisibility(View.VISIBLE);
                Toast.makeText(MemberInfoActivity.this, R.string.connectionError, Toast.LENGTH_LONG).show();
                break;
            // An operation failure is handled like a connection error, with a different toast
            // message.
            case Constant.FAILURE:// Operation failed:
                loadingLayout = (LinearLayout) findViewById(R.id.fullscreenLoading);
                loadingLayout.setVisibility(View.GONE);
                noMemberInfoLayout = (LinearLayout) findViewById(R.id.noItemFoundView);
                noMemberInfoLayout.setVisibility(View.VISIBLE);
                Toast.makeText(MemberInfoActivity.this, R.string.operationFail, Toast.LENGTH_LONG).show();
                break;
            }
        }
    };

    /**
     * called when activity is created, and start the thread of loading data
     * 
     * @param savedInstanceState
     *            The last saved instance state of the Activity
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is set before the worker starts, so every view id the handler looks up
        // already exists when the message arrives.
        setContentView(R.layout.member_info);

        new Thread() {
            public void run() {
                // The obj "loadDone" is carried along, but the handler never reads msg.obj; only
                // msg.what selects the branch.
                Message msg = handler.obtainMessage(Constant.LOAD_DONE, "loadDone");
                // Any exception other than the two caught below escapes run, and then no message
                // reaches the handler.
                try {
                    // for my profile page.
                    if ("myPage".equalsIgnoreCase(getIntent().getStringExtra("comeFrom"))) {
                        ((MyPageActivity) getParent()).setUser();// to set My
                                                                 // Info tab
                        user = ((MyPageActivity) getParent()).getCurrentUser();
                    }
                    // for other's profile page.
                    else {
                        // A new DAO is built per load, with the activity passed in as its
                        // argument.
                        UserDAO userDAO = new UserDAO(MemberInfoActivity.this);
                        // A missing "userId" extra gives 0, which is passed unchanged to
                        // getUserById.
                        int userId = getIntent().getIntExtra("userId", 0);
                        user = userDAO.getUserById(userId);
                    }
                } catch (ConnectionException e) {
                    // The user field is not assigned on failure, so it keeps its earlier value,
                    // which is null on a first load.
                    msg.what = Constant.CONNECTION_ERROR;
                } catch (FailException e) {

                    msg.what = Constant.FAILURE;
                }
                // sendMessage hands the result to the UI thread; the handler touches views only
                // there.
                handler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * set user's profile value composed of key/values pairs to a ListView to be
     * displayed, with each line as a key/value pair
     * */
    private void setUserProfile() {

        // use parent's user
        if ("myPage".equals(getIntent().getStringExtra("comeFrom"))) {
            ((MyPageActivity) getParent()).setUserProfile();
        }

        // The list view is looked up here because this method is only called from the handler,
        // after the layout is set.
        ListView pageInfoList = (ListView) findViewById(R.id.memberInfoList);
        // A fresh list replaces attributes on every call and is assigned before it is filled, so
        // the handler's size check sees exactly the rows added below.
        attributes = new ArrayList<HashMap<String, String>>();
        // With a null user, the adapter gets an empty list.
        if (user != null) {
            // Each candidate row is a map with a "field" label read from resources and a "value"
            // from user.getFields().
            HashMap<String, String> title = new HashMap<String, String>();
            title.put("field", getResources().getString(R.string.jobTitle));
            title.put("value", user.getFields().getBriefdescription());

            HashMap<String, String> company = new HashMap<String, String>();
            company.put("field", getResources().getString(R.string.company));
            company.put("value", user.getFields().getCompanyname());

            HashMap<String, String> department = new HashMap<String, String>();
            department.put("field", getResources().getString(R.string.department));
            department.put("value", user.getFields().getDepartment());

            HashMap<String, String> location = new HashMap<String, String>();
            location.put("field", getResources().getString(R.string.location));
            location.put("value", user.getFields().getLocation());

            HashMap<String, String> country = new HashMap<String, String>();
            country.put("field", getResources().getString(R.string.country));
            country.put("value", user.getFields().getCountry());

            HashMap<String, String> contactEmail = new HashMap<String, String>();
            contactEmail.put("field", getResources().getString(R.string.contactEmail));
            contactEmail.put("value", user.getFields().getContactemail());

            HashMap<String, String> mobileEmail = new HashMap<String, String>();
            mobileEmail.put("field", getResources().getString(R.string.mobileEmail));
            mobileEmail.put("value", user.getFields().getMobileemail());

            HashMap<String, String> phone = new HashMap<String, String>();
            phone.put("field", getResources().getString(R.string.phone));
            phone.put("value", user.getFields().getPhone());

            HashMap<String, String> mobile = new HashMap<String, String>();
            mobile.put("field", getResources().getString(R.string.mobile));
            mobile.put("value", user.getFields().getMobile());

            HashMap<String, String> skypeId = new HashMap<String, String>();
            skypeId.put("field", getResources().getString(R.string.skypeId));
            skypeId.put("value", user.getFields().getSkypeid());

            HashMap<String, String> msn = new HashMap<String, String>();
            msn.put("field", getResources().getString(R.string.msn));
            msn.put("value", user.getFields().getMsnid());

            HashMap<String, String> yahoo = new HashMap<String, String>();
            yahoo.put("field", getResources().getString(R.string.yahooId));
            yahoo.put("value", user.getFields().getYahooid());

            // if there's something valuable, add data to listView

            if ((title.get("value") != null) && (!"".equals(title.get("value").toString()))) {
                // A row is added only when its value is non-null and not empty. The row order is
                // fixed as title, company, department, location, country, emails, phones and
                // messenger ids. Example: if only company and phone are set, the list has 2 rows,
                // company first.
                attributes.add(title);
            }
            if ((company.get("value") != null) && (!"".equals(company.get("value").toString()))) {
                attributes.add(company);
            }
            if ((department.get("value") != null) && (!"".equals(department.get("value").toString()))) {
                attributes.add(department);
            }
            if ((location.get("value") != null) && (!"".equals(location.get("value").toString()))) {
                attributes.add(location);
            }
            if ((country.get("value") != null) && (!"".equals(country.get("value").toString()))) {
                attributes.add(country);
            }
            if ((contactEmail.get("value") != null) && (!"".equals(contactEmail.get("value").toString()))) {
                attributes.add(contactEmail);
            }
            if ((mobileEmail.get("value") != null) && (!"".equals(mobileEmail.get("value").toString()))) {
                attributes.add(mobileEmail);
            }
            if ((phone.get("value") != null) && (!"".equals(phone.get("value").toString()))) {
                attributes.add(phone);
            }
            if ((mobile.get("value") != null) && (!"".equals(mobile.get("value").toString()))) {
                attributes.add(mobile);
            }
            if ((skypeId.get("value") != null) && (!"".equals(skypeId.get("value").toString()))) {
                attributes.add(skypeId);
            }
            if ((msn.get("value") != null) && (!"".equals(msn.get("value").toString()))) {
                attributes.add(msn);
            }
            if ((yahoo.get("value") != null) && (!"".equals(yahoo.get("value").toString()))) {
                attributes.add(yahoo);
            }
        }

        // Keys are matched to view ids by position: "field" goes to myPageField and "value" goes
        // to myPageFieldValue in member_info_item.
        String[] from = new String[] { "field", "value" };
        int[] views = new int[] { R.id.myPageField, R.id.myPageFieldValue };
        // The adapter reads the attributes list directly, so the rows shown are exactly the ones
        // added above.
        SimpleAdapter adapter = new SimpleAdapter(this, attributes, R.layout.member_info_item, from, views);
        pageInfoList.setAdapter(adapter);
    }
}
