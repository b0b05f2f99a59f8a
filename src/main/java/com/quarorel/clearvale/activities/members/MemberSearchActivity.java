package com.quarorel.clearvale.activities.members;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.quarorel.clearvale.activities.R;
import com.quarorel.clearvale.activities.mypage.MyPageActivity;
import com.quarorel.clearvale.adapters.MemberListAdapter;
import com.quarorel.clearvale.http.exception.ConnectionException;
import com.quarorel.clearvale.http.exception.FailException;
import com.quarorel.clearvale.http.exception.InvalidTokenException;
import com.quarorel.clearvale.listeners.RightDrawableOnTouchListener;
import com.quarorel.clearvale.model.User;
import com.quarorel.clearvale.service.UserDAO;
import com.quarorel.clearvale.util.CVUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Member search activity, searches on members when the enter key is pressed
 * or the search button is clicked.
 * 
 */
public class MemberSearchActivity extends Activity {

    /**
     * Customized list view, use for display member information
     */
    ListView membersListView;

    /**
     * A list of User object, store search result
     */
    List<User> users;

    /**
     * type of the list view
     */
    private String type;

    EditText editText;

    /**
     * on slice activity creating, hide members list view and get the list's
     * type, fetch search key input box.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.member_search);

        membersListView = (ListView) findViewById(R.id.searchResultList);
        membersListView.setVisibility(View.GONE);

        type = this.getIntent().getStringExtra("type");

        // Default type is all
        if (type == null) {
            type = "all";
        }

        editText = (EditText) findViewById(R.id.searchEditText);
        editText.requestFocus();

        // set listener on right drawable icon(a cancel sign), upon user's click
        // on it, call onClickClean() method.
        editText.setOnTouchListener(new RightDrawableOnTouchListener(editText) {
            @Override
            public boolean onDrawableTouch(final MotionEvent event) {
                // A touch on the clear icon is rewritten as a cancel before the text is cleared,
                // and the true return marks it consumed.
                event.setAction(MotionEvent.ACTION_CANCEL);
                return onClickClean(editText);
            }
        });

    }

    /**
     * clean the input text
     * 
     * @param view
     *            the edittext view
     * @return true
     */
    private boolean onClickClean(View view) {
        // Always returns true so the touch counts as handled.
        editText.setText("");
        return true;
    }

    /**
     * Search the members according to the key word
     * 
     * @param text
     *            The search key word
     */
    public void search(final String text) {
        // The server gets the URL-encoded text, while the local filter below uses the raw text.
        final String searchString = Uri.encode(text);
        membersListView.setVisibility(View.VISIBLE);
        final UserDAO userDAO = new UserDAO(this);
        // The request and the filter run on a worker thread, and the result is shown on the UI
        // thread. Errors are shown as centered toasts, and an invalid token leads to login.
        new Thread() {
            @Override
            public void run() {
                int error = 0;
                List<User> found = null;
                try {
                    // fetch all matching members in one request
                    found = userDAO.getMemberUsers(99999, 0, searchString, type);
                    // Server matches are filtered again here: a user stays only if pron first, pron
                    // last or name contains the text (case-sensitive). After a removal, index--
                    // rechecks the slot the next element moved into.
                    if (found != null) {
                        for (int index = 0; index < found.size(); index++) {
                            User user = found.get(index);
                            if (((user.getPron_first().contains(text) || user.getPron_last().contains(text)) || user
                                    .getName().contains(text))) {
                            } else {
                                found.remove(index);
                                index--;
                            }
                        }
                    }
                } catch (ConnectionException e) {
                    error = R.string.connectionError;
                } catch (FailException e) {
                    error = R.string.operationFail;
                } catch (InvalidTokenException e) {
                    error = -1;
                }
                final int failure = error;
                // A failed request gives null, shown as no users.
                final List<User> result = found != null ? found : new ArrayList<User>();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (failure == -1) {
                            CVUtil.redirectToLogin(MemberSearchActivity.this);
                            return;
                        } else if (failure != 0) {
                            CVUtil.toastInCenter(MemberSearchActivity.this, failure);
                            return;
                        }
                        users = result;
                        // The first search creates the adapter. Later searches reuse it and replace
                        // its contents.
                        if (membersListView.getAdapter() == null) {
                            MemberListAdapter adapter = new MemberListAdapter(MemberSearchActivity.this, users,
                                    membersListView);
                            membersListView.setAdapter(adapter);
                        } else {
                            MemberListAdapter adapter = (MemberListAdapter) membersListView.getAdapter();
                            // old users will be erased, add
                            // current users in
                            adapter.getUserList().clear();
                            adapter.getUserList().addAll(users);
                            adapter.notifyDataSetChanged();
                        }

                        // open the clicked member's page
                        membersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // position indexes users directly, with no shift.
                                viewUser(id, position);
                            }
                        });

                        // Both a null and an empty result give the no-match toast.
                        if (users.size() == 0) {
                            CVUtil.toastInCenter(MemberSearchActivity.this, R.string.noMatchingMember);
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * search users according to the input text
     * 
     * @param view
     *            the CLICKED LISTENER bound view
     */
    public void searchMember(View view) {
        String text = editText.getText().toString();
        search(text);
    }

    /**
     * When the user name field is clicked, display the member's detail
     * information
     * 
     * @param userId
     *            int, id of clicked user
     * @param position
     *            int, position of clicked user in list view
     */
    private void viewUser(long userId, int position) {

        Intent intent = new Intent();
        if (CVUtil.getCurrentUserId(this).equalsIgnoreCase(String.valueOf(userId))) {
            intent.setClass(this, MyPageActivity.class);
        } else {
            intent.setClass(this, MemberViewActivity.class);
            // Integer.valueOf throws NumberFormatException for an id outside the int range.
            intent.putExtra("userId", Integer.valueOf(String.valueOf(userId)));
            // set user name and icon url, to be displayed next activity
            intent.putExtra("userName", users.get(position).getName());
            intent.putExtra("userIcon", users.get(position).getIcon());
        }
        startActivity(intent);
    }

    /**
     * called when keyboard key is released, if enter is pressed, search members
     * according to key word
     * 
     * @param keyCode
     *            int, , see {@link KeyEvent#getKeyCode()}
     * @param event
     *            key event, see {@link KeyEvent}
     * @return true if the event is handled; else false
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        switch (event.getAction()) {
        // Only Enter on key-up starts a search. Other keys and actions go to the default handling.
        case KeyEvent.ACTION_UP: {
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                String text = editText.getText().toString();
                search(text);
            } else {
                return super.onKeyUp(keyCode, event);
            }
            break;
        }
        default:
            return super.onKeyUp(keyCode, event);
        }
        // Enter is reported as handled.
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
