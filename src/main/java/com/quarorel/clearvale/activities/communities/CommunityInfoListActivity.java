/*
 * Shows a community's contact person, mobile number, contact email and description as a two-column
 * list. It fetches nothing itself but reads the Community that its parent CommunityActivity
 * loaded, so it depends on being hosted as that activity's tab. CommunityActivity adds this tab
 * only after the community was parsed. Each value is entity-decoded and listed only when
 * non-empty, and the no-item view appears when the community is null or every value is empty.
 */
package com.quarorel.clearvale.activities.communities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.quarorel.clearvale.activities.R;
import com.quarorel.clearvale.model.Community;
import com.quarorel.clearvale.util.CVUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class CommunityInfoListActivity extends Activity {

    private LinearLayout noCommunityInfoLayout;

    private LinearLayout communityInfoMainView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.community_info);
        int communityId = getIntent().getIntExtra("communityId",
                1);
        setCommunityProfile(communityId);
    }

    /**
     * getParent returns the hosting tab activity, which must be a CommunityActivity for the cast
     * to hold.
     */
    protected void setCommunityProfile(int communityId) {

        CommunityActivity parentActivity = (CommunityActivity) getParent();
        Community community = parentActivity.community;

        if (community != null) {
            communityInfoMainView = (LinearLayout) findViewById(R.id.communityInfoMainView);
            ListView pageInfoList = (ListView) findViewById(R.id.communityInfoList);

            // Each map is one row: "field" holds the label and "value" the decoded text, matching
            // the from keys bound to the two text views below. Row order is fixed as contact
            // person, mobile, email, description.
            ArrayList<HashMap<String, String>> fields = new ArrayList<HashMap<String, String>>();

            HashMap<String, String> contactPerson = new HashMap<String, String>();
            contactPerson.put("field", getResources().getString(
                    R.string.contactPerson));
            String tempString = CVUtil.decodeEntities(community.getContactperson());
            contactPerson.put("value", tempString);
            // Rows with a null or empty decoded value are dropped, so a community with only an
            // email yields a single row.
            if (tempString != null && !"".equals(tempString)) {
                fields.add(contactPerson);
            }

            HashMap<String, String> mobile = new HashMap<String, String>();
            mobile.put("field", getResources().getString(R.string.mobile));
            tempString = CVUtil.decodeEntities(community.getContactphone());
            mobile.put("value", tempString);
            if (tempString != null && !"".equals(tempString)) {
                fields.add(mobile);
            }

            HashMap<String, String> contactEmail = new HashMap<String, String>();
            contactEmail.put("field", getResources().getString(R.string.contactEmail));
            tempString = CVUtil.decodeEntities(community.getContactemail());
            contactEmail.put("value", tempString);
            if (tempString != null && !"".equals(tempString)) {
                fields.add(contactEmail);
            }

            HashMap<String, String> description = new HashMap<String, String>();
            description.put("field", getResources().getString(R.string.description));
            tempString = CVUtil.decodeEntities(community.getDescription());
            description.put("value", tempString);
            if (tempString != null && !"".equals(tempString)) {
                fields.add(description);
            }

            if (fields.size() != 0) {
                String[] from = new String[] {
                        "field", "value"
                };

                // The main view is made visible only when at least one row exists.
                communityInfoMainView.setVisibility(View.VISIBLE);

                SimpleAdapter adapter = new SimpleAdapter(this, fields,
                        R.layout.community_info_item, from, new int[] {
                                R.id.communityField, R.id.communityFieldValue
                        });

                pageInfoList.setAdapter(adapter);

            } else {
                // Shown both when every field was empty and, below, when no community is
                // available.
                noCommunityInfoLayout = (LinearLayout) findViewById(R.id.noItemFoundView);
                noCommunityInfoLayout.setVisibility(View.VISIBLE);
            }
        } else {
            noCommunityInfoLayout = (LinearLayout) findViewById(R.id.noItemFoundView);
            noCommunityInfoLayout.setVisibility(View.VISIBLE);
        }
    }
}
