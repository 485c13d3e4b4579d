/*
 * A command-line tool that uses a platform's REST API to give two existing users admin access to
 * several service instances and to a catalog. main reads the host, the admin credentials and two
 * user names from args. It posts the credentials for a bearer token, finds the href of the catalog
 * named "Default Catalog", and looks up the first instance id for each of four addon types. It
 * then calls getUserAndAddToServiceInstances once per user. The helpers read the static url and
 * catalogUrl1 fields, so main must set them first, and the TLS defaults must be installed before
 * the first connection opens.
 */
package com.ibm.cpd.api.automation;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * All state lives in static fields and all methods are static, so the class is used only through
 * main and holds one run's data.
 */
public class CpdApiAutomationApp {
	
	
	
	private static String url=null;
	private static String username=null;
	private static String password=null;
	private static String authApiPayload=null;
	/**
	 * Path-style href of the matching catalog, taken from the catalog listing; it stays null when
	 * no catalog matches, and then the catalog step is skipped for both users.
	 */
	private static String catalogUrl1=null;
	/**
	 * The login names passed as args[3] and args[4]; each one is looked up on the server to get
	 * its uid.
	 */
	private static String user1=null;
	private static String user2=null;

	/**
	 * Needs at least five arguments; fewer throw ArrayIndexOutOfBoundsException before the try
	 * block, so nothing is sent.
	 */
	public static void main(String[] args) {
		
		String tUrl = args[0];
		String tUsername = args[1];
		String tPassword = args[2];
		user1=args[3];
		user2=args[4];
		
		if(tUrl!=null && tUsername!=null && tPassword!=null) {
			url=tUrl;
			username=tUsername;
			password=tPassword;
		}
		
		try {
			// JSONObject.quote adds the surrounding quotes and escapes characters such as quote
			// marks or backslashes, so a password containing them still yields valid JSON.
			authApiPayload =  "{\n"
					+ "    \"username\":"+JSONObject.quote(username)+",\n"
					+ "    \"password\":"+JSONObject.quote(password)+"\n"
					+ "}";

	        

	        // Set up certificate validation with the platform trust store
	        useDefaultTrustStore();

	        // The TLS socket factory and hostname verifier are process-wide defaults that apply
	        // only to connections created afterwards, so both calls must come before the first
	        // openConnection.
	        useDefaultHostnameVerifier();
	        
	        // Every later request reuses this token as its Bearer header. If the login fails, the
	        // resulting IOException reaches the outer catch, and the run stops after printing the
	        // stack trace.
	        String token = authenticateAndGenerateToken(url,authApiPayload);
	        
	        String getCatalogURL = "https://"+url+"/v2/catalogs";
	        
	        
	        URL getCatalogConn = new URL(getCatalogURL);
	        HttpsURLConnection conn = (HttpsURLConnection) getCatalogConn.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Authorization", "Bearer "+token);
            conn.setDoOutput(true);

            JSONTokener getCatalogResponse = new JSONTokener(conn.getInputStream());
    		JSONObject root = new JSONObject(getCatalogResponse);
    		// getJSONArray throws the unchecked JSONException when "catalogs" is missing, and the
    		// catch list below does not handle it, so the exception ends main.
    		JSONArray catalogs = root.getJSONArray("catalogs");
    		
    		// The name match ignores case, and it keeps the last match, so if two catalogs are
    		// both named "default catalog" the later array entry wins.
    		for (int i = 0; i < catalogs.length(); i++) {

    		    JSONObject obj = catalogs.getJSONObject(i).getJSONObject("entity");
    		    if(obj!=null) {
    		    	if(obj.getString("name").equalsIgnoreCase("Default Catalog")) {
    		    		catalogUrl1 = catalogs.getJSONObject(i).getString("href");
    		    	}
    		    }
    		}
    		
            
	        //get service_instance id for data virtualization
	        String dvid = null;
			// Each lookup has its own try block, so a missing service leaves its id null and only
			// that service is skipped. This includes the JSONException thrown for an empty
			// instance list.
			try {
				dvid = getDvServiceInstanceId(token);
			}catch (Exception e) {
				System.out.println("Error occurred during getting DV service instance");
			}

	        System.out.println("id=" + dvid);
	        
	        String cognosid = null;
			try {
				cognosid = getCognosServiceInstanceId(token);
			}catch (Exception e) {
				System.out.println("Error occurred during getting Cognos service instance");
			}

	        System.out.println("cognos id=" + cognosid);
	        
	        String db2oltpId = null;
			try {
				db2oltpId = getDb2oltpServiceInstanceId(token);
			}catch (Exception e) {
				System.out.println("Error occurred during getting db2oltp service instance");
			}

	        System.out.println("db2oltpId id=" + db2oltpId);
	        
	        String dmcId = null;
			try {
				dmcId = getDmcServiceInstanceId(token);
			}catch (Exception e) {
				System.out.println("Error occurred during getting dmc service instance");
			}

	        System.out.println("dmcId id=" + dmcId);
	        

	        // The two users are processed in turn, but an IOException while handling user1 jumps
	        // to the outer catch, so user2 is then never processed.
	        getUserAndAddToServiceInstances(token, dvid, cognosid,db2oltpId, dmcId, user1);
	        getUserAndAddToServiceInstances(token, dvid, cognosid,db2oltpId, dmcId, user2);

	        
	        
		} catch (MalformedURLException e) {
			 e.printStackTrace();
		} catch (IOException e) {
			 e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
	            e.printStackTrace();
		} catch (KeyManagementException e) {
			 e.printStackTrace();
        }
		
	}

	/**
	 * Returns the id of the first listed instance only; an empty "service_instances" array makes
	 * getJSONObject(0) throw JSONException, which main catches.
	 */
	private static String getDmcServiceInstanceId(String token) throws MalformedURLException, IOException, ProtocolException {
		String dmcServiceInstanceIdUrl = "https://"+url+"/zen-data/v3/service_instances?addon_type=dmc";
	    URL dmcServiceInstanceIdConn = new URL(dmcServiceInstanceIdUrl);
	    HttpsURLConnection conn = (HttpsURLConnection) dmcServiceInstanceIdConn.openConnection();
	    conn.setRequestMethod("GET");
	    conn.setRequestProperty("Authorization", "Bearer "+token);
	    conn.setDoOutput(true);

	    JSONTokener dmcServiceInstanceIdObj = new JSONTokener(conn.getInputStream());
	    JSONObject root = new JSONObject(dmcServiceInstanceIdObj);
	    JSONArray out = root.getJSONArray("service_instances");
		return out.getJSONObject(0).getString("id");
	}

	/**
	 * Same request shape as the other lookups, differing only in the addon_type query value; the
	 * first listed instance's id is used.
	 */
	private static String getDb2oltpServiceInstanceId(String token) throws MalformedURLException, IOException, ProtocolException {
		String db2oltpServiceInstanceIdUrl = "https://"+url+"/zen-data/v3/service_instances?addon_type=db2oltp";
	    URL db2oltpServiceInstanceIdConn = new URL(db2oltpServiceInstanceIdUrl);
	    HttpsURLConnection conn = (HttpsURLConnection) db2oltpServiceInstanceIdConn.openConnection();
	    conn.setRequestMethod("GET");
	    conn.setRequestProperty("Authorization", "Bearer "+token);
	    conn.setDoOutput(true);

	    JSONTokener db2oltpServiceInstanceIdObj = new JSONTokener(conn.getInputStream());
	    JSONObject root = new JSONObject(db2oltpServiceInstanceIdObj);
	    JSONArray out = root.getJSONArray("service_instances");
		return out.getJSONObject(0).getString("id");
	}

	/**
	 * Flow: GET the user record by name, read uid, username and displayName, then POST one
	 * membership request per non-empty instance id and finally one catalog membership. The calls
	 * are spaced by two-second sleeps. The local username shadows the static admin username.
	 */
	private static void getUserAndAddToServiceInstances(String token, String dvid, String cognosid,String db2oltpId,String dmcId,
			String u1) throws MalformedURLException, IOException, ProtocolException, UnsupportedEncodingException {
		String getUserUrl = "https://"+url+"/icp4d-api/v1/users/"+u1;
		
		
		URL getUserConn = new URL(getUserUrl);
		HttpsURLConnection conn = (HttpsURLConnection) getUserConn.openConnection();
		conn.setRequestMethod("GET");
		conn.setRequestProperty("Authorization", "Bearer "+token);
		conn.setDoOutput(true);
		
		JSONTokener getUserResponse = new JSONTokener(conn.getInputStream());
		JSONObject root = new JSONObject(getUserResponse);
		// A missing "UserInfo" object throws the unchecked JSONException, which escapes main's
		// catch clauses.
		JSONObject user = root.getJSONObject("UserInfo");

		String uid = null;
		if(user.has("uid")) {
			uid= user.getString("uid");
		}
				
		String username=null;
		if(user.has("username")) {
			username = user.getString("username");
		}

		String displayName= null;
		if(user.has("displayName")) {
			displayName= user.getString("displayName");
		}

		// When the server gives no displayName, the login name is sent as display_name, so the
		// display-name check below passes whenever username exists.
		if(displayName==null) {
			displayName=username;
		}
		
		
		
		try {
			// A two-second pause comes before the first add request, and the same pause separates
			// each later request; an interrupt only prints a trace and processing continues.
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		// Adding the user to each available service instance
		if(uid!=null && username!=null && displayName!=null) {
			
			// All four instance types share this one endpoint; only serviceInstanceID in the body
			// selects the target.
			String addUsersToServiceInstanceUrl = "https://"+url+"/zen-data/v2/serviceInstance/users";
			
			
						if(dvid!=null && !dvid.isEmpty()) {
							// With uid "1001", username "alice" and no displayName, the body is
							// {"users":[{"uid":"1001","username":"alice","display_name":"alice","role":"Admin"}],"serviceInstanceID":"<dvid>"}.
							// uid and the instance id are inserted without escaping, while the
							// names go through quote.
							String addUsersToDVPayload = "{\"users\":[{\"uid\":\""+uid+"\",\"username\":"+JSONObject.quote(username)+",\"display_name\":"+JSONObject.quote(displayName)+",\"role\":\"Admin\"}],\"serviceInstanceID\":\""+dvid+"\"}";
			
							URL addUsersToDvUrlConn = new URL(addUsersToServiceInstanceUrl);
							HttpsURLConnection conn1 = (HttpsURLConnection) addUsersToDvUrlConn.openConnection();
							conn1.setRequestMethod("POST");
							conn1.setRequestProperty("Content-Type", "application/json");
							conn1.setRequestProperty("Accept", "application/json");
							conn1.setRequestProperty("Authorization", "Bearer "+token);
							conn1.setDoOutput(true);
			
							// Closing the stream finishes the request body; the request completes
							// when the response stream is read below.
							try (OutputStream os = conn1.getOutputStream()) {
								  byte[] input = addUsersToDVPayload.getBytes("utf-8");
								  os.write(input, 0, input.length);
								}			
			
							// A non-2xx status makes getInputStream throw IOException. That aborts
							// the remaining instances, the catalog step and any later user.
							JSONTokener output1 = new JSONTokener(conn1.getInputStream());
							JSONObject root1 = new JSONObject(output1);
							// The response must contain a "_messageCode_" string, otherwise
							// getString throws JSONException.
							System.out.println("Response Code=" + root1.getString("_messageCode_"));
			
							System.out.println("username= "+username+" with uid= "+uid+" has been added to DV instance successfully");

						}
						
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						if(cognosid!=null && !cognosid.isEmpty()) {
							String addUsersToCognosPayload = "{\"users\":[{\"uid\":\""+uid+"\",\"username\":"+JSONObject.quote(username)+",\"display_name\":"+JSONObject.quote(displayName)+",\"role\":\"Admin\"}],\"serviceInstanceID\":\""+cognosid+"\"}";

							URL addUsersToCognosUrlConn = new URL(addUsersToServiceInstanceUrl);
							HttpsURLConnection conn2 = (HttpsURLConnection) addUsersToCognosUrlConn.openConnection();
							conn2.setRequestMethod("POST");
							conn2.setRequestProperty("Content-Type", "application/json");
							conn2.setRequestProperty("Accept", "application/json");
							conn2.setRequestProperty("Authorization", "Bearer "+token);
							conn2.setDoOutput(true);

							try (OutputStream os = conn2.getOutputStream()) {
								  byte[] input = addUsersToCognosPayload.getBytes("utf-8");
								  os.write(input, 0, input.length);
								}


							JSONTokener output1 = new JSONTokener(conn2.getInputStream());
							JSONObject root1 = new JSONObject(output1);
							System.out.println("Response Code=" + root1.getString("_messageCode_"));

							System.out.println("username= "+username+" with uid= "+uid+" has been added to Cognos instance successfully");

						}
						// Unlike the first two pauses, this catch and the later ones discard the
						// exception without printing.
						try {
							Thread.sleep(2000);
						} catch (Exception e) {
						}
						
						// Added only when the db2oltp lookup in main returned an id; the body
						// differs from the others only in serviceInstanceID.
						if(db2oltpId!=null && !db2oltpId.isEmpty()) {

							//db2oltp

							String db2oltpIdPayload = "{\"users\":[{\"uid\":\""+uid+"\",\"username\":"+JSONObject.quote(username)+",\"display_name\":"+JSONObject.quote(displayName)+",\"role\":\"Admin\"}],\"serviceInstanceID\":\""+db2oltpId+"\"}";

							URL addUsersToDb2oltpUrlConn = new URL(addUsersToServiceInstanceUrl);
							HttpsURLConnection conn2 = (HttpsURLConnection) addUsersToDb2oltpUrlConn.openConnection();
							conn2.setRequestMethod("POST");
							conn2.setRequestProperty("Content-Type", "application/json");
							conn2.setRequestProperty("Accept", "application/json");
							conn2.setRequestProperty("Authorization", "Bearer "+token);
							conn2.setDoOutput(true);

							try (OutputStream os = conn2.getOutputStream()) {
								  byte[] input = db2oltpIdPayload.getBytes("utf-8");
								  os.write(input, 0, input.length);
								}


							JSONTokener output1 = new JSONTokener(conn2.getInputStream());
							JSONObject root1 = new JSONObject(output1);
							System.out.println("Response Code=" + root1.getString("_messageCode_"));

							System.out.println("username= "+username+" with uid= "+uid+" has been added to DB2OLTP instance successfully");

						}
						
						//dmc
						try {
							Thread.sleep(2000);
						} catch (Exception e) {
						}

						// Added only when the dmc lookup returned an id; it is the last instance
						// request before the catalog step.
						if(dmcId!=null && !dmcId.isEmpty()) {

							String addUsersToDmcPayload = "{\"users\":[{\"uid\":\""+uid+"\",\"username\":"+JSONObject.quote(username)+",\"display_name\":"+JSONObject.quote(displayName)+",\"role\":\"Admin\"}],\"serviceInstanceID\":\""+dmcId+"\"}";

							URL addUsersToDmcUrlConn = new URL(addUsersToServiceInstanceUrl);
							HttpsURLConnection conn2 = (HttpsURLConnection) addUsersToDmcUrlConn.openConnection();
							conn2.setRequestMethod("POST");
							conn2.setRequestProperty("Content-Type", "application/json");
							conn2.setRequestProperty("Accept", "application/json");
							conn2.setRequestProperty("Authorization", "Bearer "+token);
							conn2.setDoOutput(true);

							try (OutputStream os = conn2.getOutputStream()) {
								  byte[] input = addUsersToDmcPayload.getBytes("utf-8");
								  os.write(input, 0, input.length);
								}


							JSONTokener output1 = new JSONTokener(conn2.getInputStream());
							JSONObject root1 = new JSONObject(output1);
							System.out.println("Response Code=" + root1.getString("_messageCode_"));

							System.out.println("username= "+username+" with uid= "+uid+" has been added to DMC instance successfully");	
						}
						
						try {
							Thread.sleep(2000);
						} catch (Exception e) {
						}
						
						
						
						//adding default catalog here wkc
						
						
						String adduserToCatalog = "{\n"
								+ "    \"members\": [\n"
								+ "        {\n"
								+ "            \"user_iam_id\": \""+uid+"\",\n"
								+ "            \"role\": \"admin\"\n"
								+ "        }\n"
								+ "    ]\n"
								+ "}";
						
						// The catalog body sends only the uid, as user_iam_id with role "admin",
						// so it does not depend on the names read above.
						if(catalogUrl1!=null) {
							String catalogUrl = "https://"+url+catalogUrl1+"/members";
							URL postUrl = new URL(catalogUrl);
							HttpsURLConnection conn3 = (HttpsURLConnection) postUrl.openConnection();
							conn3.setRequestMethod("POST");
							conn3.setRequestProperty("Content-Type", "application/json");
							conn3.setRequestProperty("Accept", "application/json");
							conn3.setRequestProperty("Authorization", "Bearer "+token);


							conn3.setDoOutput(true);

							try (OutputStream os = conn3.getOutputStream()) {
								  byte[] input = adduserToCatalog.getBytes("utf-8");
								  os.write(input, 0, input.length);
								}

							// the buffered request body is only sent once the response is requested
							int responseCode = conn3.getResponseCode();
							
							// getResponseCode returns 4xx and 5xx codes instead of throwing, so a
							// failed catalog grant is printed and the method returns normally.
							if(responseCode >= 200 && responseCode < 300) {
								System.out.println("username"+username+" with uid= "+uid+" has been Given to default catalog access");
							} else {
								System.out.println("Error occurred during giving username "+username+" with uid= "+uid+" default catalog access, Response Code=" + responseCode);
							}

						}
						
		}
	}

	/**
	 * Same pattern as the other lookups, using addon_type=dv; the first listed instance's id goes
	 * into the DV membership request.
	 */
	private static String getDvServiceInstanceId(String token) throws MalformedURLException, IOException, ProtocolException {
		String dvServiceInstanceIdUrl = "https://"+url+"/zen-data/v3/service_instances?addon_type=dv";
	    URL dvServiceInstanceIdConn = new URL(dvServiceInstanceIdUrl);
	    HttpsURLConnection conn = (HttpsURLConnection) dvServiceInstanceIdConn.openConnection();
	    conn.setRequestMethod("GET");
	    conn.setRequestProperty("Authorization", "Bearer "+token);
	    conn.setDoOutput(true);

	    JSONTokener dvServiceInstanceIdObj = new JSONTokener(conn.getInputStream());
	    JSONObject root = new JSONObject(dvServiceInstanceIdObj);
	    JSONArray out = root.getJSONArray("service_instances");
		return out.getJSONObject(0).getString("id");
	}

	private static String getCognosServiceInstanceId(String token) throws MalformedURLException, IOException, ProtocolException {
		// Only this lookup adds provision_status=PROVISIONED, so Cognos instances that are not
		// provisioned are never chosen.
		String cognosServiceInstanceIdUrl = "https://"+url+"/zen-data/v3/service_instances?addon_type=cognos-analytics-app&provision_status=PROVISIONED";
	    URL cognosServiceInstanceIdConn = new URL(cognosServiceInstanceIdUrl);
	    HttpsURLConnection conn = (HttpsURLConnection) cognosServiceInstanceIdConn.openConnection();
	    conn.setRequestMethod("GET");
	    conn.setRequestProperty("Authorization", "Bearer "+token);
	    conn.setDoOutput(true);

	    JSONTokener cognosServiceInstanceIdObj = new JSONTokener(conn.getInputStream());
	    JSONObject root = new JSONObject(cognosServiceInstanceIdObj);
	    JSONArray out = root.getJSONArray("service_instances");
		return out.getJSONObject(0).getString("id");
	}
	
	/**
	 * The url parameter shadows the static field, and main passes the static value. The method
	 * returns the "token" string from the JSON reply, and getString throws JSONException if it is
	 * absent.
	 */
	private static String authenticateAndGenerateToken(String url, String jsonInputString) throws MalformedURLException, IOException, ProtocolException, UnsupportedEncodingException {

        String endpoint = "https://"+url+"/icp4d-api/v1/authorize";
        URL postUrl = new URL(endpoint);
        HttpsURLConnection conn = (HttpsURLConnection) postUrl.openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Accept", "application/json");

        conn.setDoOutput(true);

        // The payload is written as UTF-8 bytes, so non-ASCII characters in the credentials are
        // sent correctly.
        try (OutputStream os = conn.getOutputStream()) {
		  byte[] input = jsonInputString.getBytes("utf-8");
		  os.write(input, 0, input.length);
		}
        
        JSONTokener tokener = new JSONTokener(conn.getInputStream());
        JSONObject root = new JSONObject(tokener);
        
	      return root.getString("token");
			
	}

	

	/**
	 * Reinstalls the JVM's current default hostname verifier as the default, so hostname checking
	 * is the same as before the call. Like useDefaultTrustStore, it only affects connections opened after
	 * it runs.
	 */
	private static void useDefaultHostnameVerifier() {
		HostnameVerifier validHosts = HttpsURLConnection.getDefaultHostnameVerifier();

		HttpsURLConnection.setDefaultHostnameVerifier(validHosts);
	}

	/**
	 * Passing null key and trust managers to init makes the context use the default trust
	 * managers, which are built from the JVM's configured trust store. The default socket factory
	 * is then set for HttpsURLConnections created afterwards.
	 */
	private static void useDefaultTrustStore() throws NoSuchAlgorithmException, KeyManagementException {
		SSLContext context = SSLContext.getInstance("SSL");

		context.init(null, null, new SecureRandom());

		HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
	}
	
}
