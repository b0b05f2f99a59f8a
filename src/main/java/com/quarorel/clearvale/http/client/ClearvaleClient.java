/*
 * Sends form POSTs, GETs and a login request to a REST path on a configured host, and returns the
 * reply body as a string. Each instance holds the host, method name, token, format and a parameter
 * list. One Apache HttpClient and the cookie store kept by a successful doLogin are static and
 * shared by all instances. doPost and doGet may first refresh an expired token through
 * checkTokenExpired, then build the URL with getBaseURL and hand the request to doRequest.
 * doRequest attaches the shared cookies, turns non-200 replies into FailException and turns I/O
 * errors into ConnectionException.
 */
package com.quarorel.clearvale.http.client;

import android.content.Context;
import android.content.SharedPreferences;

import com.quarorel.clearvale.http.exception.ConnectionException;
import com.quarorel.clearvale.http.exception.FailException;
import com.quarorel.clearvale.model.Network;
import com.quarorel.clearvale.service.NetworkManager;
import com.quarorel.clearvale.util.CVUtil;
import com.quarorel.clearvale.util.Constant;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class ClearvaleClient {
	
	/**
	 * Host part of the address; getBaseURL and getRootURL put the scheme in front of it.
	 */
	private String url;
	private String methodName;
	private String authToken = null;
	/**
	 * Path segment written after /pg/cvapi/rest/ in every base URL.
	 */
	private String format = "json";
    /**
     * Chooses https when true and http when false, in both getBaseURL and getRootURL.
     */
    private boolean securityMode = true;
    /**
     * Form body for doPost and doLogin, and query pairs for doGet and getRequestUrl; each
     * constructor starts it empty.
     */
    private List<NameValuePair> parameters;
    /**
     * Shared by every instance and created lazily by getHttpClient, doLogin or doRequest with the
     * settings from getHttpsClient.
     */
    private static DefaultHttpClient client = null;
    /**
     * Null until a doLogin gets a 200 reply; after that, doRequest binds it to each request it
     * sends.
     */
    private static CookieStore cookieStore = null;
    
    /**
     * Needed by checkTokenExpired; while it is null the token check is skipped.
     */
    private Context context;
    /**
     * When true, doPost and doGet run checkTokenExpired before building the URL.
     */
    private boolean forceCheckTokenExpired = true;
    
    public ClearvaleClient() {
    	 parameters = new ArrayList<NameValuePair >();
    }
	
	public ClearvaleClient(String url, String methodName) {
		this.url = url;
		this.methodName = methodName;
		parameters = new ArrayList<NameValuePair >();
	}
	
	public ClearvaleClient(String url, String methodName, Context context) {
		this.url = url;
		this.methodName = methodName;
		parameters = new ArrayList<NameValuePair >();
		this.context = context;
	}
	
	/**
	 * Creates the shared client on first use; later calls, and the request methods, reuse that
	 * same object.
	 */
	public static DefaultHttpClient getHttpClient() {
		if (client == null) {
			client = (DefaultHttpClient) getHttpsClient();
		}
		return client;
	}

	public void addParameter(NameValuePair parameter) {
		parameters.add(parameter);
	}
	
	
	public String doPost() throws ConnectionException, FailException {
		// The token check runs before getBaseURL, so a refreshed token is the one written into the
		// URL.
		if (this.isForceCheckTokenExpired()) {
			checkTokenExpired();
		}
		StringBuffer requestURL = getBaseURL();	
		HttpPost httpRequest = new HttpPost(requestURL.toString());
        try {
        	// Parameters go in the body as UTF-8 form data, while the method name and token stay
        	// in the query string.
        	httpRequest.setEntity(new UrlEncodedFormEntity(parameters, "utf-8"));  
        } catch (IOException e1) {
			e1.printStackTrace();
		} 
		return doRequest(httpRequest);
	}
	
	/**
	 * Posts to the given full URL with no body, no token check and none of the stored parameters.
	 */
	public String doPost(String url) throws ConnectionException, FailException {					 
		HttpPost httpRequest = new HttpPost(url);
		return doRequest(httpRequest);
	}
	
	
	/**
	 * Logs in with the form parameters and returns the reply body on a 200 reply; any other status
	 * returns null instead of throwing.
	 */
	public String doLogin() throws ConnectionException{					 
		StringBuffer requestURL = getBaseURL();
		String result = null;
		HttpPost httpRequest = new HttpPost(requestURL.toString());
		try {	
			// No charset is passed here, unlike doPost, so the library's default form charset
			// applies.
			httpRequest.setEntity(new UrlEncodedFormEntity(parameters));
			if (client == null) {
				client = (DefaultHttpClient) getHttpsClient();
			}			
			HttpResponse httpResponse = client.execute(httpRequest);
			if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// Saving this reference is what makes doRequest bind these cookies to later
				// requests from any instance.
				cookieStore = client.getCookieStore();
				result = EntityUtils.toString(httpResponse.getEntity());
			} else if (httpResponse.getEntity() != null) {
				// Reading the body to its end hands the connection back to the pool.
				httpResponse.getEntity().consumeContent();
			}
			
		} catch (HttpHostConnectException hce){
			throw new ConnectionException(hce);
			
		} catch (ClientProtocolException e) {
			throw new ConnectionException(e);
		
		} catch (IOException e) {
			throw new ConnectionException(e);
		} 
		return result;
	}
	
	public String doGet() throws ConnectionException, FailException {					 
		if (this.isForceCheckTokenExpired()) {
			checkTokenExpired();
		}
		StringBuffer requestURL = getBaseURL();
		// Pairs are appended as given after the method and token; for example, name a and value b
		// add &a=b, and nothing is escaped here.
		for (NameValuePair nvp: parameters) {
    		requestURL.append("&");
    		requestURL.append(nvp.getName());
    		requestURL.append("=");
    		requestURL.append(nvp.getValue());    		
    	}
		String finalURL = requestURL.toString();
		HttpGet httpRequest = new HttpGet(finalURL);
		return doRequest(httpRequest);
	}
	
	/**
	 * Builds the same URL doGet would send, but skips the token check, so the token already set is
	 * the one used.
	 */
	public StringBuffer getRequestUrl() {
		StringBuffer requestURL = getBaseURL();
		for (NameValuePair nvp: parameters) {
    		requestURL.append("&");
    		requestURL.append(nvp.getName());
    		requestURL.append("=");
    		requestURL.append(nvp.getValue());    		
    	}
		return requestURL;
	}
	
    /**
     * Common sending step for doPost and doGet: returns the body of a 200 reply and throws
     * FailException carrying the status for any other reply.
     */
    private String doRequest(HttpRequestBase request) throws ConnectionException, FailException  {
		String result = null;
		if (client == null) {
			client = (DefaultHttpClient) getHttpsClient();
		}
		// With no cookie store saved yet, a null context leaves the client on its defaults.
		HttpContext context = null;
		try {
			if (cookieStore != null) {
				context = new BasicHttpContext();
				// Bind custom cookie store to the local context
				context.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
			}
			HttpResponse httpResponse = client.execute(request, context);

			int status = httpResponse.getStatusLine().getStatusCode();
			if(status == HttpStatus.SC_OK) {
				result = EntityUtils.toString(httpResponse.getEntity());
			} else {
				// Reading the body to its end hands the connection back to the pool.
				if (httpResponse.getEntity() != null) {
					httpResponse.getEntity().consumeContent();
				}
				throw new FailException(status);
			}

		} catch (HttpHostConnectException hce){
			throw new ConnectionException(hce);
			
		} catch (ClientProtocolException e) {
			throw new ConnectionException(e);
		
		} catch (IOException e) {
			throw new ConnectionException(e);
		} 		
		return result;
	}
	
	public StringBuffer getBaseURL() {
		StringBuffer requestURL = new StringBuffer();
		if (securityMode) {			
			requestURL.append("https://");
		} else {
			requestURL.append("http://");
		}		
		requestURL.append(url);
		requestURL.append("/pg/cvapi/rest/");		
		requestURL.append(format);
		requestURL.append("?method="); 
		requestURL.append(methodName); 		
		if (authToken != null && !"".equals(authToken)) {
			requestURL.append("&");
			requestURL.append("auth_token");
			requestURL.append("=");
			requestURL.append(authToken);
		}
		return requestURL;
	}
	
	
	/**
	 * Scheme plus host only, with no REST path or query.
	 */
	public StringBuffer getRootURL() {
		StringBuffer requestURL = new StringBuffer();
		if (securityMode) {			
			requestURL.append("https://");
		} else {
			requestURL.append("http://");
		}		
		requestURL.append(url);		
		return requestURL;
	}
	
	
	/**
	 * Each call builds a new client with a thread-safe connection pool, https on port 443 and http
	 * on port 80, so callers keep one in the static field.
	 */
	public static HttpClient getHttpsClient() {  		         
        X509HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;            
      
        SchemeRegistry registry = new SchemeRegistry();  
        SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
        socketFactory.setHostnameVerifier(hostnameVerifier);  
        registry.register(new Scheme("https", socketFactory, 443));  
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));        
        
        // This first client only supplies default params and is not the one returned.
        DefaultHttpClient client = new DefaultHttpClient();  
        
        HttpParams params = client.getParams();  

        // The pool is built on those params and the registry, and the returned client reuses the
        // same params object.
        ClientConnectionManager mgr = new ThreadSafeClientConnManager(client.getParams(), registry);  

        DefaultHttpClient httpClient = new DefaultHttpClient(mgr, params);  
        

        final String originalUserAgent = HttpProtocolParams.getUserAgent(params);  
        String newAgent = originalUserAgent + " ;" + Constant.USER_AGENT;  
        // The agent becomes the default agent, then " ;", then Constant.USER_AGENT. It reaches the
        // returned client because both clients hold that one params object.
        HttpProtocolParams.setUserAgent(client.getParams(), newAgent);     
        
        return httpClient;  
    }
	
	/**
	 * call checkTokenExpired to check the current authToken is expired or not
	 * if it is expired, then re-authentication to get a new token, then save it
	 * @throws ConnectionException 
	 */
	private void checkTokenExpired() throws ConnectionException {
		// Time is passed in whole seconds; for example, 1,700,000,123 ms becomes 1,700,000 s.
		if(this.context != null && CVUtil.isTokenExpired(context, System.currentTimeMillis() / 1000) ) {
			NetworkManager networkMgr = new NetworkManager(context);
			String networkId = CVUtil.getCurrentNetworkId(context);
			// parseInt throws NumberFormatException unless getCurrentNetworkId returns a decimal
			// string.
			Network network = networkMgr.getNetwork(Integer.parseInt(networkId));
			// The type selects the mode, as in NetworkListActivity.refreshToken.
			String mode = "";
			// Any other network type leaves mode empty.
			if ("openid".equalsIgnoreCase(network.getType())) {
				mode = "openid";
			} else if ("gapps".equalsIgnoreCase(network.getType())) {
				mode = "gapps";
			}
			String newToken = CVUtil.authenticateUser(network.getUrl(), network.getUserId(), network.getPassword(), mode);
			// If authentication yields null, nothing is saved and the old token stays in use.
			if(newToken != null) {
				SharedPreferences settings = context.getSharedPreferences("ClearvaleAppInfo", android.content.Context.MODE_PRIVATE); 
        		SharedPreferences.Editor editor = settings.edit();

        		editor.putString("USER_TOKEN", newToken);
        		// expire in 60s
        		long sessionExpiredTime = System.currentTimeMillis()/1000 + 60;
        		// Expiry is stored as now plus 60 seconds; for example, 1,000,000 becomes
        		// 1,000,060.
        		editor.putLong("SESSION_EXPIRED_TIME", sessionExpiredTime);
        		editor.commit();   
        		// Setting the field here is what puts the new token into the URL built next.
        		this.authToken = newToken;
			}
		}		
	}
	
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getMethodName() {
		return methodName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public String getAuthToken() {
		return authToken;
	}

	public void setAuthToken(String authToken) {
		this.authToken = authToken;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	/**
	 * Returns the live list, so additions by the caller go into the next request.
	 */
	public List<NameValuePair> getParameters() {
		return parameters;
	}

	public void setParameters(List<NameValuePair >  parameters) {
		this.parameters = parameters;
	}
	
    public boolean isSecurityMode() {
		return securityMode;
	}

	public void setSecurityMode(boolean securityMode) {
		this.securityMode = securityMode;
	}

	/**
	 * Null before the first doLogin that gets a 200 reply.
	 */
	public static CookieStore getCookieStore() {
		return cookieStore;
	}



	public Context getContext() {
		return context;
	}



	public void setContext(Context context) {
		this.context = context;
	}

	public boolean isForceCheckTokenExpired() {
		return forceCheckTokenExpired;
	}

	public void setForceCheckTokenExpired(boolean forceCheckTokenExpired) {
		this.forceCheckTokenExpired = forceCheckTokenExpired;
	}
}
