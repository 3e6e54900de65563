/*
 * Downloads and keeps, per language extension, a vocabulary mapping each subtoken to its index in
 * the server's list, along with a load state. Each downloadVocab overload marks the extension
 * LOADING and fetches /vocab. On err 0 with a non-empty data array it stores the map and sets
 * SUCCESS; any other outcome, including an exception, sets NULL. isExtVocab reports the state and
 * vocab returns the stored map.
 */
package com.fenbelor.aixcoder.staticAnalysis;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fenbelor.aixcoder.config.ApplicationConfig;
import com.fenbelor.aixcoder.lib.HttpUtils;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.utils.URIBuilder;

public class Vocab {
    /**
     * Load state per extension; an extension never requested reads as NULL through isExtVocab.
     */
    public final static Map<String, VocabType> extVocabType =  new HashMap<>();
    /**
     * A later failed download resets the state to NULL but leaves any earlier map here, so vocab
     * can still return it.
     */
    public final static Map<String, Map<String, Integer>> extVocab =  new HashMap<>();
    public static VocabType isExtVocab(String ext) {
        if (!extVocabType.containsKey(ext)) return VocabType.NULL;
        return extVocabType.get(ext);
    }

    /**
     * Returns null for an extension that never loaded successfully.
     */
    public static Map<String, Integer> vocab(String ext) {
        return extVocab.get(ext);
    }

    /**
     * Builds the URL from endpoint with its path set to /vocab and each entry of parameter added
     * as a query parameter, and sends ext, uuid and projectRoot from the shared request parameters
     * as headers.
     */
    public static void downloadVocab(String ext,String endpoint,Map<String,String> parameter) {
        extVocabType.put(ext,VocabType.LOADING);
        try {
            URIBuilder uriBuilder=new URIBuilder(endpoint);
            uriBuilder.setPath("/vocab");
            parameter.forEach((k,v)->uriBuilder.addParameter(k,v));
            URI uri = uriBuilder.build();
            Map<String,String> header=new HashMap<>();
            HashMap<String, String> datas = ApplicationConfig.getInstance().getRequestParameters();
            header.put("ext",datas.get("ext"));
            header.put("uuid",datas.get("uuid"));
            header.put("projectRoot",datas.get("projectRoot"));
            String vocab = HttpUtils.getInstance().get(uri, 10000, 30000, header);
            JSONObject jsonObject = JSON.parseObject(vocab);
            if (jsonObject.containsKey("err")) {
                // A null err fails the unboxing in err == 0 and lands in the catch, which also
                // sets NULL.
                Integer err = jsonObject.getInteger("err");
                if (err == 0 && jsonObject.containsKey("data")) {
                    JSONArray data = jsonObject.getJSONArray("data");
                    if (data.size() > 0) {
                        Map<String, Integer> vocabMap = new HashMap<>();
                        int size = data.size();
                        for (int i = 0; i < size; i++) {
                            // Each word maps to its position in data, so ["a", "b"] gives a=0 and
                            // b=1; a repeated word keeps its last position.
                            vocabMap.put(data.getString(i), i);
                        }
                        extVocab.put(ext,vocabMap);
                        extVocabType.put(ext,VocabType.SUCCESS);
                    }else{
                        extVocabType.put(ext,VocabType.NULL);
                    }
                }else{
                    extVocabType.put(ext,VocabType.NULL);
                }

            }else{
                extVocabType.put(ext,VocabType.NULL);
            }
        } catch (Exception e) {
            extVocabType.put(ext,VocabType.NULL);
            e.printStackTrace();
        }
    }
    /**
     * As in the overload above, an error code or missing or empty data resets the state to NULL.
     */
    public static void downloadVocab(String ext) {
        extVocabType.put(ext,VocabType.LOADING);
        // The endpoint comes from the configured current extension, not from ext; ext is only
        // passed in the request's parameter map.
        String ext1 = ApplicationConfig.getInstance().getExt();
        String endpoint = ApplicationConfig.getInstance().getEndpoint(ext1);
        try {
            String asString = HttpUtils.getInstance().get(endpoint, "/vocab", new HashMap<String, String>() {{
                put("ext", ext);
            }}, 30000, 30000);
            // Echoes the raw response to standard output before parsing.
            System.out.println(asString);
            JSONObject jsonObject = JSON.parseObject(asString);
            if (jsonObject.containsKey("err")) {
                Integer err = jsonObject.getInteger("err");
                if (err == 0 && jsonObject.containsKey("data")) {
                    JSONArray data = jsonObject.getJSONArray("data");
                    if (data.size() > 0) {
                        Map<String, Integer> vocab = new HashMap<>();
                        int size = data.size();
                        for (int i = 0; i < size; i++) {
                            vocab.put(data.getString(i), i);
                        }
                        extVocab.put(ext,vocab);
                        extVocabType.put(ext,VocabType.SUCCESS);
                    }else{
                        extVocabType.put(ext, VocabType.NULL);
                    }
                }else{
                    extVocabType.put(ext, VocabType.NULL);
                }
            }else{
                extVocabType.put(ext, VocabType.NULL);
            }
        } catch (Exception e) {
            extVocabType.put(ext, VocabType.NULL);
            e.printStackTrace();
        }
    }
}
