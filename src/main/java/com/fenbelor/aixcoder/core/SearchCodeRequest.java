/*
 * Holds one similar-code query and fetches its result pages from the code search service. The
 * constructor fixes the text, language, area model and search type. firstPage sends an empty sid,
 * and each successful response stores the server's sid, which nextPage sends to continue from
 * there. Each page is fetched inside SwingUtils.run: syncRun performs the HTTP call and
 * postHandler passes the list to the consumer. A nextPage call made before any page has been
 * fetched sends an empty sid, the same as firstPage.
 */
package com.fenbelor.aixcoder.core;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.intellij.lang.Language;
import com.fenbelor.aixcoder.config.AixAppServiceConfig;
import com.fenbelor.aixcoder.config.ConfigState;
import com.fenbelor.aixcoder.lib.RunnableCall;
import com.fenbelor.aixcoder.lib.SwingUtils;
import com.fenbelor.aixcoder.module.console.ConsoleWindow;
import com.fenbelor.aixcoder.rpc.http.AixHttpClient;
import com.fenbelor.aixcoder.rpc.http.AixHttpResponseBodyEntity;
import com.fenbelor.aixcoder.toolWindow.view.SimilarCodeSearchScope;
import com.fenbelor.aixcoder.toolWindow.view.SimilarCodeSolutionData;
import com.fenbelor.aixcoder.util.AixJson;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.apache.http.client.fluent.Form;

public class SearchCodeRequest {

    private final SimilarCodeSearchActionType actionType;
    private final String selectedTxt;
    private final String areaModel;

    private final Language ijLanguage;
    private final String lang;
    private final String searchType;

    /**
     * Starts empty and is replaced after every successful response, with an empty string when the
     * server sends none.
     */
    private String sid;

    /**
     * Recomputed on every page fetch from the current scope setting, so it reflects the most
     * recent request.
     */
    private boolean internalSearch;

    public SearchCodeRequest(String selectedTxt, SupportedSuffix supportedSuffix, SimilarCodeSearchActionType actionType) {
        // The three-argument form searches with SIMILAR_CODE, whose id "2" is sent as the "st"
        // field.
        this(selectedTxt, supportedSuffix, actionType, SearchCodeType.SIMILAR_CODE);
    }

    public SearchCodeRequest(
            String selectedTxt,
            SupportedSuffix supportedSuffix,
            SimilarCodeSearchActionType actionType,
            SearchCodeType searchType
    ) {
        this.selectedTxt = selectedTxt;
        areaModel = supportedSuffix.getModel();
        this.actionType = actionType;

        // Null when no IntelliJ language is registered under the suffix's id.
        ijLanguage = Language.findLanguageByID(supportedSuffix.getIjLanguageId());
        lang = supportedSuffix.getLang();
        this.searchType = searchType.getId();
        sid = "";
    }

    public void firstPage(Consumer<List<SimilarCodeSolutionData>> dataConsumer) {
        searchPageAndConsume("", dataConsumer);
    }

    public void nextPage(Consumer<List<SimilarCodeSolutionData>> dataConsumer) {
        searchPageAndConsume(sid, dataConsumer);
    }

    private void searchPageAndConsume(String sid, Consumer<List<SimilarCodeSolutionData>> dataConsumer) {
        // The field carries the fetched list from syncRun to postHandler, so the consumer receives
        // exactly what searchPage returned.
        SwingUtils.run(new RunnableCall() {
            List<SimilarCodeSolutionData> similarCodeSolutionData;

            @Override
            public void syncRun() {
                similarCodeSolutionData = SearchCodeRequest.this.searchPage(sid);
            }

            @Override
            public void postHandler() {
                dataConsumer.accept(similarCodeSolutionData);
            }
        });
    }

    private List<SimilarCodeSolutionData> searchPage(String sid) {
        // The scope is read again for each page, so changing the setting between pages changes the
        // "source" field and which URLs the results carry.
        SimilarCodeSearchScope scope = ConfigState.getInstance().similarCodeSearchScope;
        internalSearch = scope == SimilarCodeSearchScope.INTERNAL;
        AixHttpResponseBodyEntity responseBody;
        try {
            Form form = Form.form()
                    .add("currentline", selectedTxt)
                    .add("language", lang)
                    .add("area", areaModel)
                    .add("st", searchType)
                    .add("sid", sid)
                    .add("source", scope.getScope());

            String searchUrl = AixAppServiceConfig.getInstance().getCodeSearchUrl();
            // Joined by plain concatenation, so the configured base URL must already end with "/".
            String url = searchUrl + "webapi/searchurl";
            ConsoleWindow.consoleLog(ConsoleWindow.LogLevel.INFO, "SearchCodeRequest", " url: " + url, " form: " + form.toString());
            responseBody = AixHttpClient.getInstance().postUrlencoded(
                    URI.create(url),
                    form,
                    1
            );
        } catch (Exception e) {
            // A transport failure returns an empty list and leaves the stored sid unchanged.
            e.printStackTrace();
            return Collections.emptyList();
        }

        // A response that is not a success is logged and gives an empty list; the previous sid is
        // kept.
        if (!responseBody.is0()) {
            ConsoleWindow.consoleLog(ConsoleWindow.LogLevel.INFO, "Code search failed: " + responseBody.getMsg());
            return Collections.emptyList();
        }
        JsonNode data = responseBody.getData();
        // The sid is updated before the results are checked, so a response without results still
        // moves the paging position.
        this.sid = AixJson.optStringOf(data, "sid").orElse("");
        ArrayNode results = AixJson.optArrOf(data, "results").orElse(null);
        if (results == null) {
            return Collections.emptyList();
        }

        List<SimilarCodeSolutionData> solutionDataList = new ArrayList<>();
        results.forEach(n -> {
            // Results with an empty codelist are skipped, and only the first entry's cleaned code
            // is used from each result.
            ArrayNode codeList = AixJson.arrOf(n, "codelist");
            if (codeList.isEmpty()) {
                return;
            }
            String codeClean = AixJson.stringOf(codeList.get(0), "codeClean");
            // Internal results carry only the code. External results also carry the source and
            // file URLs, each null when the response omits it.
            if (scope == SimilarCodeSearchScope.INTERNAL) {
                solutionDataList.add(new SimilarCodeSolutionData(
                        codeClean,
                        "",
                        null,
                        null
                ));
            } else {
                String sourceUrl = AixJson.optStringOf(n, "sourceurl").orElse(null);
                String fileUrl = AixJson.optStringOf(n, "fileUrl").orElse(null);
                solutionDataList.add(new SimilarCodeSolutionData(
                        codeClean,
                        "",
                        sourceUrl,
                        fileUrl
                ));
            }

        });

        return solutionDataList;
    }

    public Language getIjLanguage() {
        return ijLanguage;
    }

    public SimilarCodeSearchActionType getActionType() {
        return actionType;
    }

    public String getSelectedTxt() {
        return selectedTxt;
    }

    public String getLang() {
        return lang;
    }

    public boolean isInternalSearch() {
        return internalSearch;
    }
}
