/*
 * Adds completion items that were prepared elsewhere and stored on the editor, instead of
 * computing them here. When the feature is enabled and the editor's myLocalAix user data is "1",
 * it resets that flag, takes the stored list of lookup elements, clears that slot and adds the
 * elements to the result. It then focuses the active lookup popup later on the UI thread. The flag
 * and the list are shared with MyKeyListener through editor user data, so each stored batch is
 * used at most once.
 */
package com.fenbelor.aixcoder.completionContributor;

import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupManager;
import com.intellij.codeInsight.lookup.impl.LookupImpl;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.patterns.PlatformPatterns;
import com.intellij.util.ProcessingContext;
import com.fenbelor.aixcoder.config.ConfigState;
import com.fenbelor.aixcoder.listener.MyKeyListener;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnyLocalMyCompletionContributor extends CompletionContributor {
    private static Logger logger= LoggerFactory.getLogger(AnyLocalMyCompletionContributor.class);

    public AnyLocalMyCompletionContributor(){
        extend(CompletionType.BASIC, PlatformPatterns.psiElement(), new CompletionProvider<CompletionParameters>() {
            @Override
            protected void addCompletions(@NotNull CompletionParameters parameters, @NotNull ProcessingContext processingContext, @NotNull CompletionResultSet result) {
                // While the checkTheLocalServices flag is off, this contributor adds nothing.
                if(!ConfigState.getInstance().enabled) return;

                String myData=parameters.getEditor().getUserData(MyKeyListener.myLocalAix);
                // Only the exact string "1" triggers the path; null or "0" fall through and add
                // nothing.
                if("1".equals(myData)) {
                    AnyCompletionContributor completionContributor = new AnyCompletionContributor();
                    completionContributor.reflectOnSorting(parameters);
                    // The flag is reset before the list is read, so even when the list turns out
                    // empty a later completion in this editor will not take this path again.
                    parameters.getEditor().putUserData(MyKeyListener.myLocalAix, "0");

                    long time = System.currentTimeMillis();
                    List<LookupElement> calculate = parameters.getEditor().getUserData(MyKeyListener.myLocalAixList);

                    // A null or empty list ends the call with nothing added, and the flag already
                    // cleared.
                    if (calculate == null||calculate.size()==0) {
                        return;
                    }
                    // The slot is cleared so the same elements cannot be added again by a later
                    // completion call.
                    parameters.getEditor().putUserData(MyKeyListener.myLocalAixList, null);

                    result.addAllElements(calculate);
                    // Deferred with invokeLater so it runs after this call returns, when the
                    // lookup popup for these items may exist.
                    ApplicationManager.getApplication().invokeLater(()->{
                        // 判断是否处于代码提示状态
                        LookupImpl activeLookup = (LookupImpl) LookupManager.getActiveLookup(parameters.getEditor());
                        // There is no popup to focus when no lookup is active.
                        if (activeLookup != null) {
                            // 设置代码提示框的聚焦度  手动弹出的都是处于默认状
                            activeLookup.setFocusDegree(LookupImpl.FocusDegree.FOCUSED);
                        }
                    });
                    // The time covers only fetching, clearing and adding the list, not the sorting
                    // call made earlier.
                    logger.info("My Local time consuming:{} ms",System.currentTimeMillis() - time);
                    }


            }
        });
    }
}
