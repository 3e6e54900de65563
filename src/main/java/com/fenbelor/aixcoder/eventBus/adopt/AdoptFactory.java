/*
 * Keeps one shared AdoptLookupListener and the latest batch of predicted lookup items. Completion
 * code hands that listener to each lookup and later asks whether an accepted item came from the
 * batch. getInstance creates the listener lazily before returning the single instance.
 * getAdapterListener(parameters) must be called before the listener handles events, because it
 * loads the editor, offset and prefix the listener reads.
 */
package com.fenbelor.aixcoder.eventBus.adopt;

import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.lookup.LookupElement;
import com.fenbelor.aixcoder.config.AixAppServiceConfig;
import com.fenbelor.aixcoder.eventBus.AixEventBus;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class AdoptFactory {

    static final AdoptFactory adoptFactory = new AdoptFactory();

    AdoptLookupListener adapterListener;

    //用来判断是不是远程预测结果


    final List<LookupElement> predictList = new ArrayList<>(0);


    public static AdoptFactory getInstance() {
        if (adoptFactory.adapterListener == null) {
            adoptFactory.adapterListener = new AdoptLookupListener();
        }
        return adoptFactory;
    }


    public AdoptLookupListener getAdapterListener(CompletionParameters completionParameters) {
        adapterListener.setCompletionParameters(completionParameters);
        return adapterListener;
    }

    public AdoptLookupListener getAdapterListener() {
        return adapterListener;
    }

    /**
     * Resolves adoptFile.txt inside the directory AixEventBus.getPath returns for the given flag.
     */
    public File getAdoptFile(boolean b){
        return Paths.get(AixEventBus.getInstance().getPath(b), "adoptFile.txt").toFile();
    }

    /**
     * Replaces rather than appends, so isPredict only sees the latest batch; after an empty batch
     * every check is false unless the config flag below short-circuits it.
     */
    public void addAll(List<LookupElement> lookupElements){
        predictList.clear();
        predictList.addAll(lookupElements);
    }

    public boolean isPredict(LookupElement item){

        // When this AixAppServiceConfig flag is set, every item counts as predicted and the list
        // is never consulted.
        if(AixAppServiceConfig.getInstance().isZhaoHang()){
            return true;
        }

        // Matches by lookup string only, so any element whose text equals a predicted one counts,
        // even if it is a different object.
        List<String> collect = predictList.stream().map(LookupElement::getLookupString).collect(Collectors.toList());

        return collect.contains(item.getLookupString());
    }



}
