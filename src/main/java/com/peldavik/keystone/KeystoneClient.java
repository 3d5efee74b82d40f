package com.peldavik.keystone;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.foundation.json.JSONException;
import com.peldavik.foundation.json.JSONParser;
import com.peldavik.foundation.json.JSONString;
import com.peldavik.foundation.logging.Logging;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.HttpResponseException;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.util.StringRequestContent;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;

/**
 * Client to retrieve users and verify authentication using the Keystone API v3.
 */
public class KeystoneClient {

   private static final IntegerConstant LIST_ENTRY_LIMIT = new IntegerConstant("s3.keystone.list_entry_limit",
         1000);

   private final static String AUTH_TOKENS_PATH = "v3/auth/tokens";
   private final static String CREDENTIALS_PATH = "v3/credentials";
   private final static String DOMAINS_PATH = "v3/domains";
   private final static String DOMAIN_USER_ROLES_PATH = "v3/domains/%s/users/%s/roles";
   private final static String PROJECTS_PATH = "v3/projects";
   private final static String PROJECT_USER_ROLES_PATH = "v3/projects/%s/users/%s/roles";
   private final static String USERS_PATH = "v3/users";
   private final static String USER_GROUPS_PATH = "v3/users/%s/groups";

   private final static String AUTH_TOKEN_HEADER = "X-Auth-Token";
   private final static String SUBJECT_TOKEN_HEADER = "X-Subject-Token";
   private final static String PER_PAGE_PARAM = "per_page";
   private final static String JSON_CONTENT_TYPE = "application/json";

   private final static String ACCESS_KEY = "access";
   private final static String AUTH_KEY = "auth";
   private final static String BLOB_KEY = "blob";
   private final static String CREDENTIALS_KEY = "credentials";
   private final static String DEFAULT_PROJECT_ID_KEY = "default_project_id";
   private final static String DOMAIN_ID_KEY = "domain_id";
   private final static String DOMAINS_KEY = "domains";
   private final static String EMAIL_KEY = "email";
   private final static String ENABLED_KEY = "enabled";
   private final static String GROUPS_KEY = "groups";
   private final static String ID_KEY = "id";
   private final static String IDENTITY_KEY = "identity";
   private final static String METHODS_KEY = "methods";
   private final static String NAME_KEY = "name";
   private final static String PASSWORD_KEY = "password";
   private final static String PROJECT_KEY = "project";
   private final static String PROJECTS_KEY = "projects";
   private final static String ROLES_KEY = "roles";
   private final static String SECRET_KEY = "secret";
   private final static String SCOPE_KEY = "scope";
   private final static String USER_KEY = "user";
   private final static String USERS_KEY = "users";

   // Length limit for abbreviated log messages
   private static final int MAX_LOG_VALUE_LENGTH = 50;

   private final HttpClient client;

   // Base URL of the Keystone server.
   private final String baseUrl;

   // Keystone admin user name that is used to retrieve the list of users.
   private final String username;
   // Password of the admin user that is used to retrieve the list of users.
   private final String password;
   // Optional Keystone project that is used to scope the authentication tokens.
   private final String scopeProject;

   // Currently used Keystone authentication token. Only the KeystoneClient should
   // access or modify this field.
   private String token;

   /**
    * Constructs an instance of the keystone client. The secure parameter indicates whether the URL
    * should be forced to HTTPS mode. This parameter is only effective if the URL is automatically
    * completed by prepending a missing scheme.
    */
   public KeystoneClient(HttpClient client, String url, String username, String password,
         String scopeProject, boolean secure) {
      this.client = client;
      baseUrl = normalizeUrl(url, secure);
      this.username = username;
      this.scopeProject = scopeProject;
      this.password = password;
      // A missing scope project is only logged, not rejected. Token requests can still succeed
      // when the admin user has a default project.
      if (Strings.isNullOrEmpty(scopeProject) == true) {
         Logging.logMessage(Logging.LEVEL_WARN, this,
               "The keystone client is missing a scope project. Auth token creation will fail"
               + " if there is no default project specified for the admin user (%s).", username);
      }
   }

   /**
    * Return true if this client was configured to use a scope project.
    */
   public boolean hasScopeProject() {
      return Strings.isNullOrEmpty(scopeProject) == false;
   }

   /**
    * Returns a string containing all current non-confidential properties of the keystone client.
    * This is useful for logging the configuration with critical information like the admin password
    * removed.
    */
   public String getConfiguration() {
      StringBuilder builder = new StringBuilder();
      builder.append("url: " + baseUrl + "\n");
      builder.append("user: " + username + "\n");
      if (hasScopeProject() == true) {
         builder.append("scopeProject: " + scopeProject + "\n");
      }
      return builder.toString();
   }

   public void testConnection() throws IOException {
      try {
         // Send base request to see if the API can be reached.
         ContentResponse response = client.newRequest(baseUrl)
                                          .method(HttpMethod.GET)
                                          .send();
         // The base URL of Keystone usually answers 300 with a list of API versions, so 300 counts
         // as reachable as well as 200.
         if ((response.getStatus() != 200)
               && (response.getStatus() != 300) ) {
            Logging.logMessage(Logging.LEVEL_WARN, this,
                  "Request to URL %s failed with Status Code %d", baseUrl, response.getStatus());
            throw new IOException("Connection failed. Status code: " + response.getStatus());
         }
      } catch (InterruptedException | TimeoutException | ExecutionException exp) {
         throw new IOException("Connection failed: " + exp, exp);
      }
   }

   /**
    * Queries the Keystone server for the user list. The function will try to reuse existing auth
    * tokens and retry with a new auth token if the request fails with status code 401. It will do
    * no more than one retry. If any other status code is encountered, or if the retry request
    * yields a status different from 200, an IOException will be thrown. The same exception will be
    * thrown if an error occurs while trying to query the Keystone API.
    */
   public Map<String, KeystoneUser> listUsers() throws IOException {
      // List users.
      String url = baseUrl + USERS_PATH;
      Map<String, KeystoneUser> users;
      try {
         ContentResponse response = sendWithToken(client.newRequest(url)
               .method(HttpMethod.GET)
               .headers(httpFields -> {
                  httpFields.put(HttpHeader.CONTENT_TYPE, JSON_CONTENT_TYPE);
                  httpFields.put(HttpHeader.ACCEPT, JSON_CONTENT_TYPE);
                  // per_page is set as a request header, not a query parameter, and the value
                  // comes from the configurable list entry limit, 1000 by default.
                  httpFields.put(PER_PAGE_PARAM, Integer.toString(LIST_ENTRY_LIMIT.get()));
               }));
         if (response.getStatus() != 200) {
            Logging.logMessage(Logging.LEVEL_WARN, this,
                  "Request to URL %s failed with Status Code %d", url, response.getStatus());
            throw new IOException("Could not get users");
         }
         // Parse the response body.
         Map projectNames = listProjects(null);
         Map domainNames = listDomains();
         users = parseUsers(response.getContentAsString(), projectNames, domainNames);
      } catch (InterruptedException | TimeoutException | ExecutionException exp) {
         throw new IOException("Could not get users: " + exp, exp);
      }

      // Fetch groups for each user
      for (String userId : users.keySet()) {
         try {
            List groupNames = listUserGroups(userId);
            users.get(userId).groups = groupNames;
         } catch (IOException ex) {
            Logging.logMessage(Logging.LEVEL_INFO, this, "Couldn't fetch groups for user %s",
                  userId);
         }
      }

      return users;
   }

   /**
    * List the group names the given user is a member of
    */
   public List listUserGroups(String userId) throws IOException {
      String url = baseUrl + String.format(USER_GROUPS_PATH, userId);
      try {
         ContentResponse response = sendWithToken(client.newRequest(url)
               .method(HttpMethod.GET)
               .headers(httpFields -> {
                  httpFields.put(HttpHeader.CONTENT_TYPE, JSON_CONTENT_TYPE);
                  httpFields.put(HttpHeader.ACCEPT, JSON_CONTENT_TYPE);
                  httpFields.put(PER_PAGE_PARAM, Integer.toString(LIST_ENTRY_LIMIT.get()));
               }));
         if (response.getStatus() != 200) {
            Logging.logMessage(Logging.LEVEL_WARN, this,
                  "Request to URL %s failed with Status Code %d", url, response.getStatus());
            throw new IOException("Could not get groups for user " + userId);
         }
         // Parse the response body.
         return parseNames(response.getContentAsString(), GROUPS_KEY);
      } catch (InterruptedException | TimeoutException | ExecutionException exp) {
         throw new IOException("Could not get user groups: " + exp, exp);
      }
   }

   /**
    * Queries the Keystone server for the domain name list. The function will try to reuse existing
    * auth tokens and retry with a new auth token if the request fails with status code 401. It will
    * do no more than one retry. If any other status code is encountered, or if the retry request
    * yields a status different from 200, an IOException will be thrown. The same exception will be
    * thrown if an error occurs while trying to query the Keystone API.
    */
   public Map listDomains() throws IOException {
      String url = baseUrl + DOMAINS_PATH;
      try {
         ContentResponse response = sendWithToken(client.newRequest(url)
               .method(HttpMethod.GET)
               .headers(httpFields -> {
                  httpFields.put(HttpHeader.CONTENT_TYPE, JSON_CONTENT_TYPE);
                  httpFields.put(HttpHeader.ACCEPT, JSON_CONTENT_TYPE);
                  httpFields.put(PER_PAGE_PARAM, Integer.toString(LIST_ENTRY_LIMIT.get()));
               }));
         if (response.getStatus() != 200) {
            Logging.logMessage(Logging.LEVEL_WARN, this,
                  "Request to URL %s failed with Status Code %d", url, response.getStatus());
            throw new IOException("Could not get domains");
         }
         return parseDomains(response.getContentAsString());
      } catch (InterruptedException | TimeoutException | ExecutionException exp) {
         throw new IOException("Could not get domains: " + exp, exp);
      }
   }

   /**
    * Collects the S3 access key credentials stored in Keystone. Credentials without a valid access
    * and secret key in their blob are left out.
    */
   public List listCredentials() throws IOException {
      String url = baseUrl + CREDENTIALS_PATH;
      try {
         ContentResponse response = sendWithToken(client.newRequest(url)
               .method(HttpMethod.GET)
               .headers(httpFields -> {
                  httpFields.put(HttpHeader.CONTENT_TYPE, JSON_CONTENT_TYPE);
                  httpFields.put(HttpHeader.ACCEPT, JSON_CONTENT_TYPE);
                  httpFields.put(PER_PAGE_PARAM, Integer.toString(LIST_ENTRY_LIMIT.get()));
               }));
         if (response.getStatus() != 200) {
            Logging.logMessage(Logging.LEVEL_WARN, this,
                  "Request to URL %s failed with Status Code %d", url, response.getStatus());
            throw new IOException("Could not get credentials");
         }
         return parseCredentials(response.getContentAsString());
      } catch (InterruptedException | TimeoutException | ExecutionException exp) {
         throw new IOException("Could not get credentials: " + exp, exp);
      }
   }

   /**
    * Tries to get all Keystone roles for the configured scope and given user id
    */
   public Collection getScopeProjectRoles(String userId) throws IOException {
      // The assert only fires with assertions enabled. Otherwise a null scope project is formatted
      // into the URL as the text "null".
      assert hasScopeProject() : "No scope project configured.";
      return getProjectUserRoles(userId, scopeProject);
   }

   Set getProjectUserRoles(String userId, String projectId) throws IOException {
      String url = baseUrl + String.format(PROJECT_USER_ROLES_PATH, projectId, userId);
      try {
         ContentResponse response = sendWithToken(client.newRequest(url)
               .method(HttpMethod.GET)
               .headers(httpFields -> {
                  // Unlike the other list calls, this request sends no per_page header.
                  httpFields.put(HttpHeader.ACCEPT, JSON_CONTENT_TYPE);
               }));
         if (response.getStatus() != 200) {
            Logging.logMessage(Logging.LEVEL_WARN, this,
                  "Request to URL %s failed with Status Code %d", url, response.getStatus());
            throw new IOException("Could not get role names for user " + userId + "@" + projectId);
         }
         return parseRoleNames(response.getContentAsString());
      } catch (InterruptedException | TimeoutException | ExecutionException exp) {
         throw new IOException("Could not get role names: " + exp, exp);
      }
   }

   /**
    * Fetches all role names for the given user and domain id.
    */
   public Set getDomainUserRoles(String userId, String domainId) throws IOException {
      String url = baseUrl + String.format(DOMAIN_USER_ROLES_PATH, domainId, userId);
      try {
         ContentResponse response = sendWithToken(client.newRequest(url)
               .method(HttpMethod.GET)
               .headers(httpFields -> {
                  httpFields.put(HttpHeader.CONTENT_TYPE, JSON_CONTENT_TYPE);
                  httpFields.put(HttpHeader.ACCEPT, JSON_CONTENT_TYPE);
                  httpFields.put(PER_PAGE_PARAM, Integer.toString(LIST_ENTRY_LIMIT.get()));
               }));
         if (response.getStatus() != 200) {
            Logging.logMessage(Logging.LEVEL_WARN, this,
                  "Request to URL %s failed with Status Code %d", url, response.getStatus());
            throw new IOException("Could not get role names for user " + userId + "@" + domainId);
         }
         return parseRoleNames(response.getContentAsString());
      } catch (InterruptedException | TimeoutException | ExecutionException exp) {
         throw new IOException("Could not get role names: " + exp, exp);
      }
   }

   public Map listProjects(String domainId) throws IOException {
      String url = baseUrl + PROJECTS_PATH;
      try {
         Request request = client.newRequest(url)
               .method(HttpMethod.GET)
               .headers(httpFields -> {
                  httpFields.put(HttpHeader.CONTENT_TYPE, JSON_CONTENT_TYPE);
                  httpFields.put(HttpHeader.ACCEPT, JSON_CONTENT_TYPE);
                  httpFields.put(PER_PAGE_PARAM, Integer.toString(LIST_ENTRY_LIMIT.get()));
               });
         // An empty or null domain id lists projects across all domains.
         if (Strings.isNullOrEmpty(domainId) == false) {
            request = request.param(DOMAIN_ID_KEY, domainId);
         }
         ContentResponse response = sendWithToken(request);
         if (response.getStatus() != 200) {
            Logging.logMessage(Logging.LEVEL_WARN, this,
                  "Request to URL %s failed with Status Code %d", url, response.getStatus());
            throw new IOException("Could not get projects");
         }
         return parseProjects(response.getContentAsString());
      } catch (InterruptedException | TimeoutException | ExecutionException exp) {
         throw new IOException("Could not get projects: " + exp, exp);
      }
   }

   public String getUserId(String userName, String domainId) throws IOException {
      Preconditions.checkArgument(Strings.isNullOrEmpty(userName) == false,
            "Username parameter missing.");
      Preconditions.checkArgument(Strings.isNullOrEmpty(domainId) == false,
            "Domain ID parameter missing.");
      String url = baseUrl + USERS_PATH;
      try {
         ContentResponse response = sendWithToken(client.newRequest(url)
               .method(HttpMethod.GET)
               .headers(httpFields -> {
                  httpFields.put(HttpHeader.CONTENT_TYPE, JSON_CONTENT_TYPE);
                  httpFields.put(HttpHeader.ACCEPT, JSON_CONTENT_TYPE);
                  httpFields.put(PER_PAGE_PARAM, Integer.toString(LIST_ENTRY_LIMIT.get()));
               })
               .param(DOMAIN_ID_KEY, domainId)
               .param(NAME_KEY, userName));
         if (response.getStatus() != 200) {
            Logging.logMessage(Logging.LEVEL_WARN, this,
                  "Request to URL %s failed with Status Code %d", url, response.getStatus());
            throw new IOException("Could not resolve username " + userName + "@" + domainId);
         } else {
            // Accept only entries with an ID whose name matches case-insensitively.
            for (Map.Entry<String, String> entry : parseIdNameMap(response.getContentAsString(),
                     USERS_KEY).entrySet()) {
               // Iteration order of the id-to-name map is unspecified, so with several
               // case-insensitive matches any one of them may be returned.
               if (Strings.isNullOrEmpty(entry.getKey()) == false
                     && userName.equalsIgnoreCase(entry.getValue()) == true) {
                  return entry.getKey();
               }
            }
            throw new IOException("No user with name '" + userName + "' in domain with ID '"
                  + domainId + "'");
         }
      } catch (InterruptedException | TimeoutException | ExecutionException exp) {
         throw new IOException("Could not resolve username: " + exp, exp);
      }
   }

   public String getDomainId(String domainName) throws IOException {
      Preconditions.checkArgument(Strings.isNullOrEmpty(domainName) == false,
            "Domain name parameter missing.");
      String url = baseUrl + DOMAINS_PATH;
      try {
         ContentResponse response = sendWithToken(client.newRequest(url)
               .method(HttpMethod.GET)
               .headers(httpFields -> {
                  httpFields.put(HttpHeader.CONTENT_TYPE, JSON_CONTENT_TYPE);
                  httpFields.put(HttpHeader.ACCEPT, JSON_CONTENT_TYPE);
                  httpFields.put(PER_PAGE_PARAM, Integer.toString(LIST_ENTRY_LIMIT.get()));
               })
               .param(NAME_KEY, domainName));
         if (response.getStatus() != 200) {
            Logging.logMessage(Logging.LEVEL_WARN, this,
                  "Request to URL %s failed with Status Code %d", url, response.getStatus());
            throw new IOException("Could not resolve domain name " + domainName);
         } else {
            // Accept only entries with an ID whose name matches case-insensitively.
            for (Map.Entry<String, String> entry : parseIdNameMap(response.getContentAsString(),
                  DOMAINS_KEY).entrySet()) {
               if (Strings.isNullOrEmpty(entry.getKey()) == false
                     && domainName.equalsIgnoreCase(entry.getValue()) == true) {
                  return entry.getKey();
               }
            }
            throw new IOException("No domain with name '" + domainName + "'");
         }
      } catch (InterruptedException | TimeoutException | ExecutionException exp) {
         throw new IOException("Could not resolve domain name: " + exp, exp);
      }
   }

   /**
    * Verifies the given credentials against the keystone API. If the credentials are accepted the
    * method returns silently. Otherwise, and on any error while trying to verify the credentials,
    * an AccessDeniedException is thrown.
    */
   public void checkCredentials(String userName, String password) throws AccessDeniedException {
      String url = baseUrl + AUTH_TOKENS_PATH;
      try {
         ContentResponse response = client.newRequest(url)
               .method(HttpMethod.POST)
               .body(new StringRequestContent(
                     buildAuthRequestBody(userName, null, password)))
               .headers(httpFields -> {
                  httpFields.put(HttpHeader.CONTENT_TYPE, JSON_CONTENT_TYPE);
                  httpFields.put(HttpHeader.ACCEPT, JSON_CONTENT_TYPE);
               })
               .send();
         // Keystone answers a successful token creation with 201; 200 is accepted too. Any other
         // status counts as rejected credentials.
         if ((response.getStatus() != 200)
               && (response.getStatus() != 201)) {
            throw new AccessDeniedException(
                  "Authentication failed. Status Code: " + response.getStatus());
         }
      } catch (Exception exp) {
         // Jetty reports a 401 as an HttpResponseException inside the thrown exception. Only that
         // case is reported as wrong credentials; everything else is logged and turned into a
         // generic denial so connection details do not reach the client.
         if ((exp.getCause() instanceof HttpResponseException)
               && ((HttpResponseException) exp.getCause()).getResponse().getStatus()
               == 401) {
            throw new AccessDeniedException("Invalid username or password.");
         }

         Logging.logMessage(Logging.LEVEL_WARN, this,
               "Failed to check username and password via URL %s due to connection error: %s", url,
               exp.getMessage());
         throw new AccessDeniedException(
               "Failed to check username and password. Check server logs for details.");
      }
   }

   /**
    * Parses a set of role names from a string containing the Keystone server's response body from
    * the PROJECT_USER_ROLES_PATH or DOMAIN_USER_ROLES_PATH API call. The string is assumed to
    * contain a JSON object (without any preceding text).
    */
   static Set parseRoleNames(String responseContent) throws IOException {
      // Collects the values into a set, so duplicate role names collapse, and a role without a
      // name adds a null entry.
      return Sets.newHashSet(parseIdNameMap(responseContent, ROLES_KEY).values());
   }

   /**
    * Constructs a map of user ids to Keystone users from a string containing the Keystone server's
    * response body from the USERS_PATH API call. The string is assumed to contain a JSON object
    * (without any preceding text). Only users with a valid id, name and resolvable domain are
    * accepted. If the user's default_project_id cannot be resolved, the project name stays empty.
    */
   static Map parseUsers(String responseContent, Map projectNames,
         Map domainNames) throws IOException {
      Map content = parseJsonObject(responseContent);
      // A missing "users" key yields an empty map rather than an error.
      List<Map<String, String>> users = (List<Map<String, String>>)
            content.getOrDefault(USERS_KEY, ImmutableList.of());
      Map map = Maps.newHashMap();
      for (Map<String, String> user : users) {
         String id = user.get(ID_KEY);
         if (Strings.isNullOrEmpty(id) == true) {
            continue;
         }
         String name = user.get(NAME_KEY);
         if (Strings.isNullOrEmpty(name) == true) {
            continue;
         }
         // Only accept users with a domain ID that resolves to a known domain name.
         String domainId = user.get(DOMAIN_ID_KEY);
         if (Strings.isNullOrEmpty(domainId) == true) {
            continue;
         }
         // A user whose domain id is not in domainNames is dropped, so an empty domain listing
         // drops every user.
         String domainName = (String) domainNames.get(domainId);
         // Only consider users that are located inside an existing domain.
         if (Strings.isNullOrEmpty(domainName)) continue;

         String defaultProjectId = user.get(DEFAULT_PROJECT_ID_KEY);
         String defaultProjectName = "";
         // projectNames may be null. An unknown default project leaves the name as the empty
         // string while the id is still kept.
         if (projectNames != null && Strings.isNullOrEmpty(defaultProjectId) == false) {
            defaultProjectName = (String) projectNames.getOrDefault(defaultProjectId,
                  defaultProjectName);
         }

         boolean enabled = true;
         // An absent enabled flag means enabled. String.valueOf accepts both a JSON boolean and a
         // string, so "true" and true both give true, and any other value gives false.
         if (user.containsKey(ENABLED_KEY)) {
            enabled = Boolean.parseBoolean(String.valueOf(user.get(ENABLED_KEY)));
         }
         String email = user.get(EMAIL_KEY);
         // Later entries with the same id replace earlier ones.
         map.put(id, new KeystoneUser(id, name, defaultProjectId, defaultProjectName, domainId, domainName, email, enabled));
      }
      return map;
   }

   /**
    * Parses a map of project ids to project names from a string containing the Keystone server's
    * response body from the PROJECTS_PATH API call. The string is assumed to contain a JSON object
    * (without any preceding text).
    */
   static Map parseProjects(String responseContent) throws IOException {
      return parseIdNameMap(responseContent, PROJECTS_KEY);
   }

   /**
    * Parses a map of domain ids to domain names from a string containing the Keystone server's
    * response body from the DOMAINS_PATH API call. The string is assumed to contain a JSON object
    * (without any preceding text).
    */
   static Map parseDomains(String responseContent) throws IOException {
      return parseIdNameMap(responseContent, DOMAINS_KEY);
   }

   private static List parseNames(String responseContent, String MAINKEY) throws IOException {
      Map<String, List<Map<String, String>>> content = parseJsonObject(responseContent);
      List<Map<String, String>> groups = content.getOrDefault(MAINKEY, ImmutableList.of());
      // Returns an immutable empty list when the key is missing or empty, but a mutable list
      // otherwise.
      if (groups.isEmpty()) {
         return ImmutableList.of();
      }
      List ret = Lists.newArrayList();
      for (Map<String, String> group : groups) {
         String name = group.get(NAME_KEY);
         if (Strings.isNullOrEmpty(name)) {
            continue;
         }
         // contains is a linear scan, so deduplication is quadratic in the number of groups. It
         // keeps the first-seen order.
         if (ret.contains(name) == false) { // Skip duplicates.
            ret.add(name);
         }
      }
      return ret;
   }

   private static Map<String, String> parseIdNameMap(String responseContent, String listKey)
         throws IOException {
      Map<String, List<Map<String, String>>> content = parseJsonObject(responseContent);
      List<Map<String, String>> collection = content.getOrDefault(listKey, ImmutableList.of());
      if (collection.isEmpty()) {
         // The empty case returns an immutable map, the non-empty case a mutable HashMap. Callers
         // must not rely on being able to modify the result.
         return ImmutableMap.of();
      }
      Map map = Maps.newHashMap();
      for (Map<String, String> entry : collection) {
         String id = entry.get(ID_KEY);
         String name = entry.get(NAME_KEY);
         // Entries with a null id or name are kept here. Callers such as getUserId and getDomainId
         // filter them themselves.
         map.put(id, name);
      }
      return map;
   }

   /**
    * Parses a list of S3 credentials from a string containing the Keystone server's response body
    * from the CREDENTIALS_PATH API call. The blob of each credential object is converted to
    * access and secret values. Entries that cannot be parsed or that contain missing access
    * or secret keys are removed.
    */
   static List parseCredentials(String responseContent) throws IOException {
      // The parsed credential maps are modified in place: the blob is removed and replaced by
      // access and secret entries, and invalid entries are removed from the list.
      List<Map<String, String>> credentials = (List<Map<String, String>>)
            (List) parseJsonObject(responseContent).getOrDefault(CREDENTIALS_KEY,
                  ImmutableList.of());
      Iterator<Map<String, String>> credentialsIt = credentials.iterator();
      while (credentialsIt.hasNext()) {
         Map<String, String> credential = credentialsIt.next();
         // The blob is removed before it is validated, so the raw secret never stays in a returned
         // credential, even on the success path.
         String blobString = credential.remove(BLOB_KEY);
         if (Strings.isNullOrEmpty(blobString) == true) {
            credentialsIt.remove();
            continue;
         }
         try {
            // The blob is itself a JSON string nested inside the credential and must be parsed a
            // second time.
            Map<String, String> blob = (Map<String, String>)
                  JSONParser.parseJSON(new JSONString(blobString));
            String accessKey = blob.get(ACCESS_KEY);
            String secretKey = blob.get(SECRET_KEY);
            if (Strings.isNullOrEmpty(accessKey) == true
                  || Strings.isNullOrEmpty(secretKey) == true) {
               credentialsIt.remove();
               continue;
            }
            credential.put(ACCESS_KEY, accessKey);
            credential.put(SECRET_KEY, secretKey);
         } catch (JSONException exp) {
            // The blob content is not logged.
            Logging.logMessage(Logging.LEVEL_INFO, KeystoneClient.class,
                  "Could not deserialize access key credentials blob: %s", exp);
            credentialsIt.remove();
         }
      }
      return credentials;
   }

   /**
    * Applies the auth token to the given with request and sends it. If the response is null or the
    * response status is 401, the request is assumed to have failed because of an invalid auth
    * token. The function will then retry the request with a newly acquired auth token.
    */
   private ContentResponse sendWithToken(Request request)
         throws IOException, InterruptedException, TimeoutException, ExecutionException {
      // Reuses the cached token when one exists, so most calls cost one round trip. The token is
      // read once into a local so the retry below can tell obtainToken which token was rejected.
      String currentToken = obtainToken(null);
      ContentResponse response = null;
      try {
         response = request.headers(httpFields -> {
            httpFields.put(AUTH_TOKEN_HEADER, currentToken);
         }).send();
      } catch (ExecutionException exp) {
         // Handled by the 'response == null' retry below
      }
      // A null response means the first send threw an ExecutionException. Both that case and a 401
      // get exactly one retry; any failure on the retry propagates to the caller unchanged.
      if ((response == null) || (response.getStatus() == 401)) {
         // Unauthorized. Retry with a fresh token.
         final String retryToken = obtainToken(currentToken);
         // The same Request object is sent again with the header replaced by the fresh token, so
         // put rather than add matters here to avoid sending two auth headers.
         response = request.headers(httpFields -> {
            httpFields.put(AUTH_TOKEN_HEADER, retryToken);
         }).send();
      }
      return response;
   }

   /**
    * Allows token synchronization between threads using a common KeystoneClient by ensuring that
    * only a single token is requested concurrently. If this function is called with an invalidToken
    * argument that matches the current token, a new authentication token will be requested (which
    * in turn updates the token in this KeystoneClient instance).
    */
   private synchronized String obtainToken(String invalidToken) throws IOException {
      // An empty token or one equal to the rejected token triggers a new request. A different
      // non-empty token means another thread already refreshed it, so that token is returned as
      // is. Because the method is synchronized, only one token request runs at a time.
      if ((Strings.isNullOrEmpty(token) == true) || token.equals(invalidToken)) {
         // requestToken may return null if the response lacks the subject token header. The empty
         // check above then forces another request on the next call.
         token = requestToken();
      }
      return token;
   }

   /**
    * This function requests a new Keystone authentication token for the configured admin user and
    * throws an IOException if anything goes wrong during the authentication process. The new token
    * is not automatically written back into the `token` field of this KeystoneClient instance. The
    * function is package-private and should not be considered public API.
    */
   String requestToken() throws IOException {
      String url = baseUrl + AUTH_TOKENS_PATH;
      try {
         ContentResponse response = client.newRequest(url)
               .method(HttpMethod.POST)
               .body(new StringRequestContent(
                     buildAuthRequestBody(username, scopeProject, password)))
               .headers(httpFields -> {
                  httpFields.put(HttpHeader.CONTENT_TYPE, JSON_CONTENT_TYPE);
                  httpFields.put(HttpHeader.ACCEPT, JSON_CONTENT_TYPE);
               })
               .send();
         if ((response.getStatus() != 200)
               && (response.getStatus() != 201)) {
            Logging.logMessage(Logging.LEVEL_INFO, this,
                  "Request to URL %s failed with Status Code: %d", url, response.getStatus());
            throw new IOException(
                  "Retrieving a valid authentication token failed: " + response.getStatus());
         }
         // Keystone returns the new token in the X-Subject-Token response header, not in the body.
         return response.getHeaders().get(SUBJECT_TOKEN_HEADER);
      } catch (InterruptedException | TimeoutException | ExecutionException | IOException exp) {
         throw new IOException("Could not get authentication token: " + exp, exp);
      }
   }

   private static String buildAuthRequestBody(String user, String projectId, String password)
         throws IOException {
      Map<String, Object> request = Maps.newHashMap();

      Map<String, Object> identity = Maps.newHashMap();
      Map<String, Object> credential = Maps.newHashMap();
      Map<String, String> userData = Maps.newHashMap();
      // The user is given under "id", so the value passed as user name must be the Keystone user
      // id, not its display name.
      userData.put(ID_KEY, user);
      userData.put(PASSWORD_KEY, password);
      credential.put(USER_KEY, userData);
      identity.put(METHODS_KEY, Lists.newArrayList("password"));
      identity.put(PASSWORD_KEY, credential);
      request.put(IDENTITY_KEY, identity);

      // Without a scope the token is scoped to the user's default project if one exists, which is
      // why the constructor warns when no scope project is set.
      if (Strings.isNullOrEmpty(projectId) == false) {
         request.put(SCOPE_KEY, ImmutableMap.of(PROJECT_KEY, ImmutableMap.of(
               ID_KEY, projectId)));
      }

      try {
         return JSONParser.writeJSON(ImmutableMap.of(AUTH_KEY, request));
      } catch (JSONException exp) {
         throw new IOException("Error building request content: " + exp, exp);
      }
   }

   private static String normalizeUrl(String url, boolean secure) {
      String scheme = "";
      if (url.toLowerCase().startsWith("http://") == false
            && url.toLowerCase().startsWith("https://") == false) {
         scheme = (secure ? "https://" : "http://");
      }
      return scheme + url + (url.endsWith("/") ? "" : "/");
   }

   private static Map parseJsonObject(String responseContent) throws IOException {
      try {
         // A top-level JSON value that is not an object fails the cast and is reported as an
         // IOException, like malformed JSON.
         return (Map) JSONParser.parseJSON(new JSONString(responseContent));
      } catch (ClassCastException | JSONException exp) {
         throw new IOException(
               "Error parsing content string " + abbreviate(responseContent) + ": " + exp, exp);
      }
   }

   private static String abbreviate(String value) {
      // Values longer than 50 characters are cut to 50 and marked with "...". A null value is
      // printed as 'null'.
      if (Strings.isNullOrEmpty(value) == false && value.length() > MAX_LOG_VALUE_LENGTH) {
         return "'" + value.substring(0, MAX_LOG_VALUE_LENGTH) + "...'";
      }
      return "'" + value + "'";
   }
}
