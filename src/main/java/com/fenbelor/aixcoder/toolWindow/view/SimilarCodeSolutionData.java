/*
 * Holds one similar-code result for display: the code, similarity text and file URL as given, plus
 * a hub host and repository path parsed from the source URL. getCodeHubIcon maps the hub, or a
 * fine-tune override, to an icon.
 */
package com.fenbelor.aixcoder.toolWindow.view;

import com.fenbelor.aixcoder.lib.CommonUtil;

import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nullable;

public class SimilarCodeSolutionData {

    private final String code;
    private final String similarity;
    private String codeHub;
    private String codeRepo;

    private final String fileUrl;

    private static final Icon DEF_ICON =
            CommonUtil.findIcon("/icons/12.8/codesearch/git.png");

    private static final Map<String, Icon> HUB_ICONS = new HashMap<>();

    static {
        HUB_ICONS.put("github.com", CommonUtil.findIcon("/icons/12.8/codesearch/github.png"));
        HUB_ICONS.put("gitee.com", CommonUtil.findIcon("/icons/12.8/codesearch/gitee.png"));
        HUB_ICONS.put("gitlab.com", CommonUtil.findIcon("/icons/12.8/codesearch/gitlab.png"));
    }

    public SimilarCodeSolutionData(
            String code,
            String similarity,
            @Nullable String sourceUrl,
            @Nullable String fileUrl) {

        this.code = code;
        this.similarity = similarity;
        this.fileUrl = fileUrl;

        // If either URL is blank, codeHub and codeRepo stay null, so getCodeHubIcon and
        // getCodeRepo both return null.
        if (StringUtils.isBlank(sourceUrl) || StringUtils.isBlank(fileUrl)) {
            return;
        }

        int firstSlash = sourceUrl.indexOf("//");
        int hubBegin = firstSlash + 2;
        String repo = sourceUrl.substring(hubBegin);

        firstSlash = repo.indexOf('/');
        this.codeHub = repo.substring(0, firstSlash);
        this.codeRepo = repo.substring(firstSlash + 1);
    }

    public String getCode() {
        return code;
    }

    public String getSimilarity() {
        return similarity;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public Icon getCodeHubIcon() {
        if (codeHub == null) {
            return null;
        }
        // A non-null code-search-solution-hub fine-tune replaces the parsed hub as the lookup key.
        // Hosts missing from HUB_ICONS fall back to DEF_ICON.
        String fineTuneHub = CommonUtil.getFineTunes().get("code-search-solution-hub");
        Icon icon = HUB_ICONS.get(fineTuneHub == null ? codeHub : fineTuneHub);
        return icon == null ? DEF_ICON : icon;
    }

    public String getCodeRepo() {
        return codeRepo;
    }
}
