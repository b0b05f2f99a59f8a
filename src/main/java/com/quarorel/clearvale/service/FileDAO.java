/*
 * Issues file and comment requests against the server using a URL and auth token supplied by the
 * caller rather than read here. Each method builds a ClearvaleClient for one mobile method, adds
 * parameters and runs a GET, except commentFile, which posts in security mode. Responses pass
 * through CVUtil.isSuccess before being parsed with FileParser or Gson. On a rejected response the
 * results differ: getFolderAndFiles and getFileInfoWithComments return null, searchFiles and
 * getFilesInfo return an empty list, and commentFile returns false.
 */
package com.quarorel.clearvale.service;

import android.content.Context;

import com.quarorel.clearvale.http.client.ClearvaleClient;
import com.quarorel.clearvale.http.exception.ConnectionException;
import com.quarorel.clearvale.http.exception.FailException;
import com.quarorel.clearvale.model.File;
import com.quarorel.clearvale.model.SavedFile;
import com.quarorel.clearvale.parsers.FileParser;
import com.quarorel.clearvale.util.CVUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

public class FileDAO {

    private Context context;
    public FileDAO(Context mContext) {
	this.context = mContext;
    }

    /**
     * get folder and file details by space id and parent folder id
     * 
     * @param spaceId
     * @param folderId
     * @param lang
     * @param url
     * @param token
     * @param limit 
     * @param offset 
     *
     */
    public ArrayList<File> getFolderAndFiles(int spaceId,String folderId, String lang,String url,
	    String token,int limit,int offset) throws ConnectionException,
	    FailException {
	// files stays null unless the response passes CVUtil.isSuccess, so callers must handle a null
	// list.
	ArrayList<File> files = null;
	String method = "mobile.get_folders_and_documents";

	ClearvaleClient client = new ClearvaleClient(url, method, context);
	client.addParameter(new BasicNameValuePair("space_id", String
		.valueOf(spaceId)));
	// folderId is sent exactly as given; CommunityDAO.getCommunityFolders passes its own folderId
	// argument straight through.
	client.addParameter(new BasicNameValuePair("folder_id", folderId));
	client.addParameter(new BasicNameValuePair("limit", String
		.valueOf(limit)));
	client.addParameter(new BasicNameValuePair("offset", String
		.valueOf(offset)));
	client.addParameter(new BasicNameValuePair("lang", lang));
	client.setAuthToken(token);
	String result = client.doGet();
	if (CVUtil.isSuccess(result)) {
	    FileParser fileParser = new FileParser();
	    files = fileParser.parseFile(result);

	}
	return files;
    }

    /**
     * get information and comments of the file
     * 
     * @param fileId
     * @param lang
     * @param url
     * @param token
     * @return
     * @throws ConnectionException
     * @throws FailException
     */
    public Map getFileInfoWithComments(String fileId, String lang, String url,
	    String token) throws ConnectionException, FailException {
	// Raw map with two possible keys: "fileInfo" holds the entity JsonObject and "fileComments"
	// holds a List of comment JsonObjects.
	Map fileInfoWithComments = new HashMap();
	List<JsonObject> fileComments = new ArrayList<JsonObject>();
	String method = "mobile.get_entity_with_comments";
	ClearvaleClient client = new ClearvaleClient(url, method, context);
	client.addParameter(new BasicNameValuePair("entity_id", fileId));
	client.addParameter(new BasicNameValuePair("lang", lang));
	client.setAuthToken(token);
	String result = client.doGet();
	if (CVUtil.isSuccess(result)) {
		JsonParser jsonparer=new JsonParser();
		// The response must be a JSON object whose "result" member is an array; element 0 is the
		// entity and any later elements are its comments.
		JsonArray jsonarray = jsonparer.parse(result).getAsJsonObject().getAsJsonArray("result");
		JsonObject jso = (JsonObject) jsonarray.get(0);
		fileInfoWithComments.put("fileInfo", jso);
		// A one-element array adds no "fileComments" key at all, so callers must check for its
		// absence; e.g. a three-element array gives fileInfo plus a list of two comments.
		if(jsonarray.size() > 1){
			for(int i=1; i<jsonarray.size(); i++){
				JsonObject comments=(JsonObject) jsonarray.get(i);
				fileComments.add(comments);
			}
			fileInfoWithComments.put("fileComments", fileComments);
		}
	} else {
	    // A rejected response returns null rather than an empty map.
	    fileInfoWithComments = null;
	}
	return fileInfoWithComments;
    }

    /**
     * comment file 
     * 
     * @param fileId
     * @param comment
     * @param groupId
     * @param url
     * @param token
     * @return
     * @throws ConnectionException
     * @throws FailException
     */

    public boolean commentFile(int fileId, String comment,int groupId, String url, String token)
	    throws ConnectionException, FailException {
	String method = "mobile.add_comment_for_entity";
	ClearvaleClient client = new ClearvaleClient(url, method, context);
	client.addParameter(new BasicNameValuePair("entity_id", String.valueOf(fileId)));
	client.addParameter(new BasicNameValuePair("comment", comment));
	client.addParameter(new BasicNameValuePair("group_id", String.valueOf(groupId)));
	client.setAuthToken(token);
	// Unlike the read methods, this request is a POST with security mode on, and the boolean
	// result is just CVUtil.isSuccess on the response.
	client.setSecurityMode(true);
	String result = client.doPost();
	return CVUtil.isSuccess(result);
    }
    
    /**
     * search files in one space
     * 
     * @param spaceId
     * @param searchKey
     * @param limit
     * @param offset
     * @param url
     * @param token
     * @return
     * @throws ConnectionException
     * @throws FailException
     */
    
    public ArrayList<File> searchFiles(int spaceId,String searchKey,int limit,int offset,String url, String token) throws ConnectionException, FailException {
	// Starting with an empty list makes a rejected search return an empty list instead of null.
	ArrayList<File> files = new ArrayList<File>();
	String method = "mobile.search_documents";
	ClearvaleClient client = new ClearvaleClient(url, method, context);
	client.addParameter(new BasicNameValuePair("space_id", String.valueOf(spaceId)));
	client.addParameter(new BasicNameValuePair("search", searchKey));
	client.addParameter(new BasicNameValuePair("limit", String.valueOf(limit)));
	client.addParameter(new BasicNameValuePair("offset", String.valueOf(offset)));
	client.setAuthToken(token);
	String result = client.doGet();
	if(CVUtil.isSuccess(result)) {
	    FileParser fileParser = new FileParser();
	    files = fileParser.parseFile(result);
	}
	return files;
    }
    
    /**
     * get files info by file id
     * 
     * @param ids
     * @param url
     * @param token
     * @return
     * @throws ConnectionException
     * @throws FailException
     */
    
    public ArrayList<SavedFile> getFilesInfo(int[] ids,String url, String token) throws ConnectionException, FailException {
	ArrayList<SavedFile> files = new ArrayList<SavedFile>();
	String method = "mobile.get_documents_info";
	// The ids are joined with commas and the trailing comma is cut off, e.g. {3, 7, 12} builds
	// "3,7,12," and then "3,7,12".
	StringBuffer idsBuffer = new StringBuffer();
	for(int id : ids) {
	    idsBuffer.append(id);
	    idsBuffer.append(",");
	}
	String convertedIds = idsBuffer.toString();
	// An empty ids array leaves an empty string, and substring(0, -1) then throws
	// StringIndexOutOfBoundsException, so at least one id is required.
	convertedIds = convertedIds.substring(0,convertedIds.length()-1);
	ClearvaleClient client = new ClearvaleClient(url, method, context);
	client.addParameter(new BasicNameValuePair("ids", convertedIds));
	client.setAuthToken(token);
	String result = client.doGet();
	
	if(CVUtil.isSuccess(result)) {
	    FileParser fileParser = new FileParser();
	    // parseSavedFile yields SavedFile entries rather than File entries.
	    files = fileParser.parseSavedFile(result);
	    
	}
	return files;
	
    }
}
