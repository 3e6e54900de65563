/*
 * Defines the home view contract of the tool window and holds the search button action. When the
 * similar-code tab is enabled, the action only selects that tab; otherwise it builds a search URL
 * and opens it with CommonUtil.openUrl. Non-enterprise builds start from the search.url property,
 * add an en/ segment for English and add a query for Python or C++ files. Enterprise builds start
 * from the configured searchendpoint and append the URL-encoded user and token when a user name is
 * stored. A blank result shows a dialog instead of opening anything.
 */
package com.fenbelor.aixcoder.toolWindow.view;

import com.intellij.openapi.project.Project;
import com.fenbelor.aixcoder.AixApplication;
import com.fenbelor.aixcoder.config.AixAppServiceConfig;
import com.fenbelor.aixcoder.enterprise.AixConfig;
import com.fenbelor.aixcoder.lib.CommonUtil;

import java.net.URLEncoder;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

public interface IAIXHome {

    void init();

    JPanel getDebugPanel();

    @Nullable
    JLabel getCurrentRunningModelLabel();

    static void onSearchButtonTriggered(Project project) {
        // Returns early so that the URL building below runs only when the similar-code tab is off.
        if (CommonUtil.isSimilarCodeTabEnabled()) {
            SimilarCodeTab.beSelect(project);
            return;
        }
        String SEARCH_ENDPOINT = "";
        if (!AixAppServiceConfig.getInstance().isEnterprise()) {
            String endpoint = AixApplication.getProperty("search.url");
            // Adds exactly one slash before en/, so both base and base/ become base/en/.
            if (CommonUtil.isEnglish()) {
                if (endpoint.endsWith("/")) {
                    endpoint += "en/";
                } else {
                    endpoint += "/en/";
                }
            }
            String ext = CommonUtil.getExt();
            // Only these two extension strings add a query. The C++ area is sent as Cpp(Cpp) even
            // though the extension is matched as cpp(Cpp).
            if ("python(Python)".equals(ext)) {
                endpoint = endpoint + "?area=python(Python)" + "&" + "language=python";
            } else if ("cpp(Cpp)".equals(ext)) {
                endpoint = endpoint + "?area=Cpp(Cpp)" + "&" + "language=cpp";
            }
            SEARCH_ENDPOINT = endpoint;
        } else {
            String endPointPrefix = AixConfig.getInstance().getValue("searchendpoint");
            // Set before encoding, so if appending the user or token throws, the endpoint keeps
            // the bare prefix with no credentials.
            SEARCH_ENDPOINT = endPointPrefix;
            StringBuilder endPointBuilder = new StringBuilder(endPointPrefix);
            Map<String, String> userPredictAuth =
                    AixAppServiceConfig.getInstance().getUserPredictAuth();
            if (userPredictAuth != null
                    && userPredictAuth.containsKey("enterpriseUserName")) {
                try {
                    endPointBuilder.append("?")
                            .append("user=")
                            .append(
                                    URLEncoder.encode(
                                            userPredictAuth.get("enterpriseUserName"),
                                            "UTF-8"));
                    endPointBuilder.append("&")
                            .append("token=")
                            .append(
                                    URLEncoder.encode(
                                            userPredictAuth.get("enterpriseToken"),
                                            "UTF-8"));
                    SEARCH_ENDPOINT = endPointBuilder.toString();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (StringUtils.isBlank(SEARCH_ENDPOINT)) {
            JOptionPane.showConfirmDialog(null, "没有配置搜索地址", "配置文件找不到", JOptionPane.OK_CANCEL_OPTION);
            return;
        }
        CommonUtil.openUrl(SEARCH_ENDPOINT);
    }

    AixToolWindowContent getContent();
}
