/*
 * Defines the application-level service through which editor, completion-popup, endpoint and model
 * settings are reached. getInstance resolves the implementation registered with the IDE service
 * manager. Every other static helper goes through that instance. Accessors cover the current
 * editor and project, the lookup popup and its items, endpoint selection per key, file-suffix and
 * model maps, and an init flag. The interface itself holds no state; all behaviour lives in the
 * registered implementation.
 */
package com.fenbelor.aixcoder.config;

import com.alibaba.fastjson.JSONObject;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupManager;
import com.intellij.codeInsight.lookup.impl.LookupImpl;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.ui.CollectionListModel;
import com.fenbelor.aixcoder.core.EditorHelper;
import com.fenbelor.aixcoder.lib.CodeUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.swing.Icon;

import org.apache.http.client.fluent.Form;

public interface ApplicationConfig {

    static ApplicationConfig getInstance() {
        return ServiceManager.getService(ApplicationConfig.class);
    }

    static String getGlobalization(String key) {
        // ResourceBundle.getString throws MissingResourceException for a key the bundle lacks, and
        // NullPointerException for a null key, so callers must pass known keys.
        return getInstance().getGlobalization().getString(key);
    }

    public String getMacUUID();

    public Map<String, String> getExtToModel();

    public String getINTERNET_IP();

    public void setINTERNET_IP(String INTERNET_IP);

    public Map<String, String> getUserPredictInfo();

    public String getIdeType();

    public List<LookupElement> getSystemJList();

    public void setSystemJList(List<LookupElement> systemJList);

    public void initPredictParm(HashMap<String, String> map);

    String getSuffixName(Editor editor);

    boolean checkEditor(Editor editor);

    public Form getPredictForm();

    List<String> getSuffix_name();

    HashMap<String, String> getRequestParameters();

    public HashMap<String, String> getRequestParametersSource();

    List<String> getUploadFileSuffixName();

    EditorHelper getEditorHelper();

    void setEditorHelper(EditorHelper editorHelper);

    CodeUtils getCodeUtils();

    LookupManager getLookupManager();

    LookupImpl getLookupImpl();

    CollectionListModel<LookupElement> getSystemViewList(LookupImpl lookup);

    List<LookupElement> getSystemViewMyItems(LookupImpl lookup);

    List<LookupElement> getSystemViewmyMatchingItems(LookupImpl lookup);

    /**
     * Listeners receive the EditorHelper and are registered and unregistered by passing the
     * Consumer instance itself.
     */
    void addEditorListener(Consumer<EditorHelper> editorCallback);

    void removeEditorListener(Consumer<EditorHelper> editorCallback);

    Project getProject();

    String getLang();

    public Map<String, Icon> getIconMap();

    Icon getIcon(Icon icon);

    LookupElement getSelectedItem();

    void setSelectedItem(LookupElement selectedItem);

    List<LookupElement> getMatchingItems();

    List<String> getMatchingItemsString();

    String getExt();

    /**
     * Both endpoint methods take the same key, so one key selects the address and also decides
     * whether it is the local one.
     */
    String getEndpoint(String key);

    boolean useLocalEndpoint(String key);

    ConcurrentHashMap<String, JSONObject> getAutoModels();

    void setAutoModels(ConcurrentHashMap<String, JSONObject> autoModels);

    public ResourceBundle getGlobalization();

    boolean isInitFlag();

    void setInitFlag(boolean initFlag);

    Map<String, String> getSuffixModel();
}
