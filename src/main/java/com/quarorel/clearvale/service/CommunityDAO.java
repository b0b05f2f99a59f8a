/*
 * Wraps community-related remote calls. Each fetch method reads the current network URL and user
 * token through CVUtil, builds a ClearvaleClient for one named mobile method, adds query
 * parameters and runs a GET. It hands the response string to CommunityParser or ActivityParser
 * only when CVUtil.isSuccess accepts it, and otherwise returns null. Paging and filter state lives
 * on the instance and is set through the setters before a call. Folder listing is delegated to
 * FileDAO with a freshly read URL and token.
 */
package com.quarorel.clearvale.service;

import android.content.Context;

import com.quarorel.clearvale.http.client.ClearvaleClient;
import com.quarorel.clearvale.http.exception.ConnectionException;
import com.quarorel.clearvale.http.exception.FailException;
import com.quarorel.clearvale.model.Activity;
import com.quarorel.clearvale.model.Community;
import com.quarorel.clearvale.model.File;
import com.quarorel.clearvale.parsers.ActivityParser;
import com.quarorel.clearvale.parsers.CommunityParser;
import com.quarorel.clearvale.util.CVUtil;

import java.util.List;
import java.util.Locale;

import org.apache.http.message.BasicNameValuePair;

public class CommunityDAO {
    private Context context;
    private String url;
    private String token;
    /**
     * Page size and start index, read at request time by getAllCommunities and
     * getCommunityActivities only; the defaults send limit=20 and offset=0.
     */
    private int limit = 20;
    private int offset = 0;
    /**
     * Passed unchanged as the rid and guids parameters of getCommunityActivities; no other method
     * reads them.
     */
    private String rid = "";
    private String guids = "0";

    public CommunityDAO(Context context) {
        this.context = context;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public String getRid() {
        return rid;
    }

    public void setRid(String rid) {
        this.rid = rid;
    }

    public String getGuids() {
        return guids;
    }

    public void setGuids(String guids) {
        this.guids = guids;
    }

    /**
     * get all communities of returned data objects parsed
     *
     * @return communities data objects
     */
    public List<Community> getAllCommunities(int communityType) throws ConnectionException, FailException {
        String method = "mobile.get_all_communities";
        List<Community> communities = null;
        // The url and token fields are overwritten on every call, so each request uses whatever
        // CVUtil reports at that moment; the fields only keep the most recent values.
        url = CVUtil.getCurrentNetworkURL(context);
        token = CVUtil.getCurrentUserToken(context);
        ClearvaleClient client = new ClearvaleClient(url, method, context);
        client.addParameter(new BasicNameValuePair("limit", String.valueOf(limit)));
        client.addParameter(new BasicNameValuePair("offset", String.valueOf(offset)));
        client.setAuthToken(token);
        // The declared ConnectionException and FailException propagate to the caller unchanged,
        // while a response that CVUtil.isSuccess rejects makes the method return null rather than
        // an empty list.
        String result = client.doGet();
        if (CVUtil.isSuccess(result)) {
            CommunityParser communityParser = new CommunityParser();
            // communityType is passed through to the parser untouched; this method does not
            // interpret it.
            communities = communityParser.parse(result, communityType);
        }
        return communities;
    }

    /**
     * get communities of the given user
     *
     * @return communities data objects
     */
    public List<Community> getCommunitiesForUser(String id, int communityType) throws ConnectionException, FailException {
        String method = "mobile.get_communities_for_user";
        List<Community> communities = null;
        url = CVUtil.getCurrentNetworkURL(context);
        token = CVUtil.getCurrentUserToken(context);
        ClearvaleClient client = new ClearvaleClient(url, method, context);
        // Unlike getAllCommunities, no limit or offset is sent here, so the paging fields have no
        // effect; lang is the default locale's language code, e.g. "en" for an English locale.
        client.addParameter(new BasicNameValuePair("user_id", id));
        client.addParameter(new BasicNameValuePair("lang", Locale.getDefault().getLanguage()));
        client.setAuthToken(token);
        String result = client.doGet();
        if (CVUtil.isSuccess(result)) {
            CommunityParser communityParser = new CommunityParser();
            communities = communityParser.parse(result, communityType);
        }
        return communities;
    }

    /**
     * get community info by community id
     *
     * @return community profile, data objects
     */
    public Community getCommunityProfile(int communityId) throws ConnectionException, FailException {
        String method = "mobile.get_profile_for_community";
        Community community = null;
        url = CVUtil.getCurrentNetworkURL(context);
        token = CVUtil.getCurrentUserToken(context);
        ClearvaleClient client = new ClearvaleClient(url, method, context);
        // The int id is sent as text through String.valueOf, e.g. 42 becomes "42", and
        // parseCommunity turns a successful response into a single Community.
        client.addParameter(new BasicNameValuePair("community_id", String.valueOf(communityId)));
        client.addParameter(new BasicNameValuePair("lang", Locale.getDefault().getLanguage()));
        client.setAuthToken(token);
        String result = client.doGet();
        if (CVUtil.isSuccess(result)) {
            CommunityParser communityParser = new CommunityParser();
            community = communityParser.parseCommunity(result);
        }
        return community;
    }

    /**
     * get community activities info by community id
     *
     * @param lang
     *
     * @return activities list in community
     */
    public List<Activity> getCommunityActivities(int communityId, String lang) throws ConnectionException, FailException {
        String method = "mobile.get_community_activities";
        List<Activity> activities = null;
        url = CVUtil.getCurrentNetworkURL(context);
        token = CVUtil.getCurrentUserToken(context);
        ClearvaleClient client = new ClearvaleClient(url, method, context);
        client.addParameter(new BasicNameValuePair("community_id", String.valueOf(communityId)));
        client.addParameter(new BasicNameValuePair("limit", String.valueOf(limit)));
        client.addParameter(new BasicNameValuePair("offset", String.valueOf(offset)));
        // show_all is always sent as the fixed string "5", independent of any field.
        client.addParameter(new BasicNameValuePair("show_all", String.valueOf(5)));
        // Here lang comes from the caller instead of the device locale.
        client.addParameter(new BasicNameValuePair("lang", lang));
        client.addParameter(new BasicNameValuePair("rid", rid));
        client.addParameter(new BasicNameValuePair("guids", guids));
        client.setAuthToken(token);
        String result = client.doGet();
        if (CVUtil.isSuccess(result)) {
            ActivityParser activityParser = new ActivityParser();
            // The parser receives the literal "community" alongside the response.
            activities = activityParser.parseActivities(result, "community");
        }
        return activities;
    }

    /**
     * get community folders info
     *
     * @return files list in community
     */
    public List<File> getCommunityFolders(int communityId, String folderId, String lang) throws ConnectionException, FailException {
        url = CVUtil.getCurrentNetworkURL(context);
        token = CVUtil.getCurrentUserToken(context);
        FileDAO fileDAO = new FileDAO(context);
        // The instance limit and offset are not used; FileDAO always gets limit 20 and offset 0,
        // so setLimit and setOffset do not change this request.
        return fileDAO.getFolderAndFiles(communityId, folderId, lang, url, token, 20, 0);
    }
}
