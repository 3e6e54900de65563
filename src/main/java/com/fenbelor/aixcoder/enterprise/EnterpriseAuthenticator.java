/*
 * Tracks whether the enterprise user is signed in to the license server, using a single lazily
 * created instance. Credentials are read from AixConfig, sent as url-encoded form posts through
 * the shared AixHttpClient, and the outcome is cached in authed. Every change of that state,
 * whether from a server check or from the login and logout dialogs, runs the matching list of
 * registered callbacks. The machine id sent with each request is kept in a file under the aiXcoder
 * home so that it stays the same across sessions.
 */
package com.fenbelor.aixcoder.enterprise;

import com.intellij.openapi.diagnostic.Logger;
import com.fenbelor.aixcoder.module.LocalService;
import com.fenbelor.aixcoder.module.console.ConsoleWindow;
import com.fenbelor.aixcoder.rpc.http.AixHttpClient;
import com.fenbelor.aixcoder.rpc.http.AixHttpResponseBodyEntity;
import com.fenbelor.aixcoder.util.AixFileUtils;
import com.fenbelor.aixcoder.util.AixJson;
import com.fenbelor.aixcoder.util.AixObjectNode;
import com.fenbelor.aixcoder.util.OptionalResult;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.fluent.Form;

public class EnterpriseAuthenticator {
  private static final Logger logger = Logger.getInstance(EnterpriseAuthenticator.class);
  /**
   * Created on the first getInstance call; later calls return the same object.
   */
  private static EnterpriseAuthenticator instance;

  public static EnterpriseAuthenticator getInstance() {
    if (instance == null) {
      instance = new EnterpriseAuthenticator();
    }
    return instance;
  }

  /**
   * Each constant holds the path that auth appends to the licenseServer setting.
   */
  private enum AuthType {
    AUTH_CHECK("user/userLoggedIn"),
    LOGIN("user/userLogin");

    private final String uri;

    AuthType(String uri) {
      this.uri = uri;
    }
  }

  private final AixHttpClient httpClient;
  public static final String ENTERPRISE_USERNAME_KEY = "enterpriseUserName";
  public static final String ENTERPRISE_TOKEN_KEY = "enterpriseToken";

  private String machineId;
  /**
   * Null until the first check, then true or false; only the first isAuthed call goes to the
   * server.
   */
  private Boolean authed;
  private String username;
  private String token;

  private EnterpriseLogin loginDialog;
  private EnterpriseLogout logoutDialog;

  /**
   * Filled in pairs by addPostAuthChangeTask, so both lists hold the same number of entries and
   * run in insertion order.
   */
  private final List<Runnable> afterAuthedTasks = new ArrayList<>();
  private final List<Runnable> afterAuthInvalidatedTasks = new ArrayList<>();

  private EnterpriseAuthenticator() {
    httpClient = AixHttpClient.getInstance();
    machineId = null;
  }

  /**
   * Only the first call waits up to timeoutSeconds for the server; every later call returns the
   * cached result, even if the stored token has since expired on the server.
   */
  public boolean isAuthed(int timeoutSeconds) {
    if (authed == null) {
      checkAuth(timeoutSeconds);
    }
    return authed;
  }

  /**
   * Same as isAuthed(1): the first call waits at most one second for the server.
   */
  public boolean isAuthed() {
   if (authed == null) {
     checkAuth(1);
   }
   return authed;
  }

  /**
   * Returns true once showLoginDialog has created a dialog, even after that dialog has closed.
   */
  public boolean isLoginDialogShown() {
    return loginDialog != null;
  }

  /**
   * Checks the stored credentials against the license server and runs the matching post-auth tasks.
   */
  private void checkAuth(int timeoutSeconds) {
    AixObjectNode config = AixConfig.getConfig();
    String enterpriseUserName = config.getString(ENTERPRISE_USERNAME_KEY);
    String enterpriseUserToken = config.getString(ENTERPRISE_TOKEN_KEY);

    username = enterpriseUserName;
    token = enterpriseUserToken;

    // Missing or blank credentials fail locally without a network call, but the invalidated tasks
    // still run below.
    if (StringUtils.isBlank(enterpriseUserName) || StringUtils.isBlank(enterpriseUserToken)) {
      authed = false;
    } else {
      Form form = Form.form()
          .add("userName", enterpriseUserName)
          .add("code", getMachineId())
          .add("token", enterpriseUserToken)
          .add("hostname", System.getProperty("user.name"));
      // Any result other than OK counts as signed out, including network errors reported as
      // LOCAL_ERROR.
      authed = auth(AuthType.AUTH_CHECK, form, timeoutSeconds) == EnterpriseAuthCode.OK;
    }

    if (authed) {
      afterAuthedTasks.forEach(Runnable::run);
    } else {
      afterAuthInvalidatedTasks.forEach(Runnable::run);
    }
  }

  /**
   * Only sends the request and stores the username; authed and the callbacks are updated by
   * showLoginDialog.
   */
  EnterpriseAuthCode login(String username, String password) {
    this.username = username;
    String hostname = System.getProperty("user.name");
    Form form = Form.form()
        .add("userName", username)
        .add("password", password)
        .add("code", getMachineId())
        .add("hostname", hostname);
    return auth(AuthType.LOGIN, form, 1);
  }

  /**
   * do auth in synchronous mode.
   */
  private EnterpriseAuthCode auth(AuthType type, Form form, int timeoutSeconds) {
    // Starts as OK and is changed on every failure path, so OK is returned only for a 200 reply
    // that carries a token.
    EnterpriseAuthCode code = EnterpriseAuthCode.OK;
    try {
      // The uri is appended with no separator added, so the configured server value must already
      // end with one.
      String url = AixConfig.getInstance().getValue("licenseServer") + type.uri;
      AixHttpResponseBodyEntity response = httpClient.postUrlencoded(url, form, timeoutSeconds);

      if (response.is200()) {
        OptionalResult<String> optionalToken = AixJson.optStringOf(response.getData(), "token");
        if (optionalToken.isPresent()) {
          // On success the token from the reply replaces the stored token for both check and login
          // requests.
          token = optionalToken.get();
        } else {
          logger.error(type + " failed, no token responded.");
          code = EnterpriseAuthCode.INVALID_RESPONSE;
        }
      } else {
        if (response.getCode() == 1002) {
          ConsoleWindow.info("账号或密码错误");
          code = EnterpriseAuthCode.S_1002;
        } else if (response.getCode() == 4001) {
          logger.info("code 4001. 请重新登陆");
          code = EnterpriseAuthCode.S_4001;
        } else if (response.getCode() == 4009) {
          code = EnterpriseAuthCode.S_4009;
        } else {
          logger.error(type + " failed, error code: "  + response.getCode() + ". message: " + response.getMsg());
          code = EnterpriseAuthCode.S_UNKNOWN;
        }
      }
    } catch (IOException e) {
      // HttpResponseException is the only case that logs the HTTP status before falling through to
      // LOCAL_ERROR.
      if (e instanceof HttpResponseException) {
        int statusCode = ((HttpResponseException) e).getStatusCode();
        logger.error(type + " failed, code " + statusCode, e);
      } else {
        logger.error(type + " failed", e);
      }
      code = EnterpriseAuthCode.LOCAL_ERROR;
    }
    return code;
  }

  public String getMachineId() {
    if (machineId != null) {
      return machineId;
    }

    // Falls back to a new random UUID when the file cannot be read, and writes that UUID to the
    // file so later sessions send the same id.
    Path machineIdFile = LocalService.getPathInAiXcoderHome("machineid2");
    try {
      machineId = Files.readString(machineIdFile);
    } catch (Exception e) {
      machineId = UUID.randomUUID().toString();
      logger.info("Created new machine id: " + machineId + " due to read failed: " + e.getMessage());
      AixFileUtils.write(machineIdFile, machineId);
    }

    return machineId;
  }

  public String getUsername() {
    // Returns null both before the first check (authed still null) and after a failed check.
    return Boolean.TRUE.equals(authed) ? username : null;
  }

  public String getToken() {
    return Boolean.TRUE.equals(authed) ? token : null;
  }

  public void addPostAuthChangeTask(Runnable afterAuthed, Runnable afterAuthInvalidated) {
    afterAuthedTasks.add(afterAuthed);
    afterAuthInvalidatedTasks.add(afterAuthInvalidated);
  }

  /**
   * An open dialog is closed before a new one is made; the state changes only if the user confirms
   * and the dialog reports a successful sign-in.
   */
  public void showLoginDialog() {
    if (loginDialog != null && loginDialog.isShowing()) {
      loginDialog.close(0);
    }
    loginDialog = new EnterpriseLogin();
    if (loginDialog.showAndGet() && loginDialog.isAuthed()) {
      authed = true;
      afterAuthedTasks.forEach(Runnable::run);
    }
  }

  public void showLogoutDialog() {
    if (logoutDialog != null && logoutDialog.isShowing()) {
      logoutDialog.close(0);
    }
    logoutDialog = new EnterpriseLogout();
    // Signing out only changes the cached flag and runs the invalidated tasks; the stored
    // credentials in AixConfig are not touched here.
    if (logoutDialog.showAndGet() && logoutDialog.isConfirmed()) {
      authed = false;
      afterAuthInvalidatedTasks.forEach(Runnable::run);
    }
  }
}
