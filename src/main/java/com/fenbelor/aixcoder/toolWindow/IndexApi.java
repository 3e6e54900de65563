/*
 * Queries the local service for capability and expiry state and starts project warmup. Each HTTP
 * method calls ModuleConfig's default local endpoint through the shared HttpUtils instance and
 * parses the reply with fastjson. Any failure becomes a fixed fallback value instead of an
 * exception. warmup can start a model download whose completion callback calls warmup again on the
 * same instance.
 */
package com.fenbelor.aixcoder.toolWindow;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.fenbelor.aixcoder.AixApplication;
import com.fenbelor.aixcoder.config.AixAppServiceConfig;
import com.fenbelor.aixcoder.lib.HttpUtils;
import com.fenbelor.aixcoder.module.LocalService;
import com.fenbelor.aixcoder.module.ModuleConfig;
import com.fenbelor.aixcoder.module.download.models.DownloadCallback;
import com.fenbelor.aixcoder.module.download.models.ModelsDownload;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.utils.URIBuilder;

public class IndexApi {
	static  String loginID;
	static  String loginUrl;
	/**
	 * Set only by the one-argument constructor; the requests below all target ModuleConfig's
	 * default local endpoint instead.
	 */
	String serverUrl;
	private static final Logger logger = Logger.getInstance(IndexApi.class);

	public IndexApi(String serverUrl) {
	    this.serverUrl = serverUrl;
	}
	public IndexApi() {
		
	}
	
	
	public boolean isSupportTraining() {
        JSONObject localConfig = AixAppServiceConfig.getInstance().getLocalConfig();
        // An explicit selfTrain entry in the local config overrides the version check.
        if (localConfig.containsKey("selfTrain")) {
            return localConfig.getBooleanValue("selfTrain");
        }
        String localVersion = LocalService.getVersion();
		if (localVersion.length() > 0) {
            // Only the first character of the version is read: "3.1.0" gives 3 and true, "2.9"
            // gives false. An empty version returns false.
            return Integer.parseInt(String.valueOf(localVersion.charAt(0))) >= 3;
		}
        return false;
    }

	public boolean isProfessional() {

        try {
            // 创建url资源
            String response = HttpUtils.getInstance().get(new URIBuilder(ModuleConfig.getDefaultLocalEndpoint()).setPath("/isProfessional").setParameter("locale", "zh-cn"));
            JSONObject jsonObject = JSON.parseObject(response);
            // A missing passed key or an unparseable body ends in the catch block and yields
            // false.
            return jsonObject.getBoolean("passed");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
	}
	
	
	   public String warmup(String ext, Project project) {
	        Map<String, String> map = new HashMap<>();
	        map.put("ext", ext);
	        // When project is null nothing is sent, and the caller gets a message string instead
	        // of a reply.
	        if (project == null) {
	            return "Project == null 无法预热";
	        }
	        String projectRoot = project.getBasePath();
	        map.put("projectRoot", projectRoot);
	        map.put("nosamode", "true");
	        map.put("project", " ");
	        map.put("fileid", " ");
	        try {
	            String response = HttpUtils.getInstance().post(ModuleConfig.getDefaultLocalEndpoint(), "/warmup", map, 900000);
                // Only a non-blank body framed by braces is passed to the model downloader, which
                // decides from it whether to download.
                if (StringUtils.isNotBlank(response) && response.startsWith("{") && response.endsWith("}")) {
                    // 判断是否需要获取模型
                    if (ModelsDownload.getInstance().isDownload(response)) {
                        // 执行下载模型任务
                        ModelsDownload.getInstance().downloadModels(response, project, new DownloadCallback() {
                            @Override
                            public void call() {
                                // When the download finishes, warmup runs again with the same ext
                                // and project.
                                IndexApi.this.warmup(ext, project);
                            }
                        });
                    }
                }
                // The notification fires for any reply, JSON or not. An exception skips it and
                // returns an empty string.
                AixApplication.notificationService(1);
	            return response;
	        } catch (Exception e) {
	            e.printStackTrace();
	            return "";
	        }
	    }
	   
	   
	   public boolean isProPast() {
		   
		     try {
		            // 创建url资源
		            String response = HttpUtils.getInstance().get(ModuleConfig.getDefaultLocalEndpoint(), "/isProfessional", null);
		            JSONObject jsonObject = JSON.parseObject(response);
		            // With no expireDate the result is true, as it is for any request or parse
		            // failure caught below.
		            if (!jsonObject.containsKey("expireDate")) {
		                return true;
		            }
		            String dateTime = jsonObject.getString("expireDate");
	                // A trailing Z is rewritten to " UTC" so the text matches the pattern's
	                // space-separated zone field.
	                String strTime = dateTime.replace("Z", " UTC");
	                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS Z");
	                Date callbackTimeStart = format.parse(strTime);
	                // Returns false only while the expiry instant is still in the future. An
	                // expiry at or before now gives true.
	                if ((callbackTimeStart.getTime()) > System.currentTimeMillis()) {
	                    return false;
	                } else {
	                    return true;
	                }
		        } catch (Exception e) {
		            e.printStackTrace();
		            return true;
		        }
		   
	   }





}
