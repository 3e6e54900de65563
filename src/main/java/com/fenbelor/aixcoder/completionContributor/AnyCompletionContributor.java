/*
 * Hooks basic code completion so that externally computed lookup items can be pushed into the
 * active completion popup and ranked apart from the IDE's own items. On each completion request
 * the provider re-registers listeners on the active LookupImpl and swaps the arranger's final
 * sorter by reflection. When the plugin is enabled, it also stores a sorter and the current prefix
 * matcher in static fields. show() later reads those statics to add items that are not yet listed,
 * clears the arranger's frozen items and resorts the popup on the UI thread. Private IntelliJ
 * fields are reached through reflection, with FieldMap lookups tried first and fallback class
 * names for different platform layouts.
 */
package com.fenbelor.aixcoder.completionContributor;

import com.alibaba.fastjson.JSON;
import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionFinalSorter;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.codeInsight.completion.PrefixMatcher;
import com.intellij.codeInsight.completion.impl.CompletionSorterImpl;
import com.intellij.codeInsight.lookup.LookupArranger;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementWeigher;
import com.intellij.codeInsight.lookup.LookupManager;
import com.intellij.codeInsight.lookup.WeighingContext;
import com.intellij.codeInsight.lookup.impl.LookupImpl;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Key;
import com.intellij.patterns.PlatformPatterns;
import com.intellij.ui.CollectionListModel;
import com.intellij.util.ProcessingContext;
import com.fenbelor.aixcoder.completionContributor.sorter.MyCompletionFinalSorter;
import com.fenbelor.aixcoder.config.ApplicationConfig;
import com.fenbelor.aixcoder.config.ConfigState;
import com.fenbelor.aixcoder.core.AutoHint_local;
import com.fenbelor.aixcoder.core.EditorHelper;
import com.fenbelor.aixcoder.core.PluginStart;
import com.fenbelor.aixcoder.eventBus.AixEventBus;
import com.fenbelor.aixcoder.eventBus.adopt.AdoptFactory;
import com.fenbelor.aixcoder.listener.ItemSelectedListener;
import com.fenbelor.aixcoder.module.console.ConsoleWindow;
import com.fenbelor.aixcoder.core.FillElement;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.swing.JList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AnyCompletionContributor extends CompletionContributor {
    
    /**
     * Written by addCompletions and read by show(), which attaches it to each added element under
     * the arranger's sorter key; it stays null until a completion has run with the plugin enabled.
     */
    public static CompletionSorterImpl completionSorter;
    /**
     * Written on the completion thread and read inside show()'s pooled-thread task; show() calls
     * getPrefix() on it without a null check, so a null here ends in show()'s catch.
     */
    public static volatile PrefixMatcher prefixMatcher;
    
    private static final Logger logger = Logger.getInstance(AnyCompletionContributor.class);
    
    public AnyCompletionContributor() {
        // Matches every PSI element in basic completion; the provider never adds results to the
        // result set, it only prepares the lookup and sorter.
        extend(CompletionType.BASIC, PlatformPatterns.psiElement(), new CompletionProvider<CompletionParameters>() {
            @Override
            protected void addCompletions(@NotNull final CompletionParameters parameters, @NotNull ProcessingContext processingContext, @NotNull CompletionResultSet result) {
                logger.debug("start->");
                PluginStart.predictInit(parameters.getEditor());
                
                ApplicationConfig.getInstance().setEditorHelper(new EditorHelper(parameters.getEditor()));

                // Null when no popup is active yet; the cast to the implementation class is what
                // lets the private arranger fields be reached later.
                LookupImpl lookup = (LookupImpl) LookupManager.getActiveLookup(parameters.getEditor());
                try {
                    // Called even when lookup is null; a failure is reported in the project
                    // console instead of aborting completion.
                    FieldMap.restartField(lookup);
                } catch (Exception e) {
                    ConsoleWindow.consoleLog(parameters.getEditor().getProject(), e.getMessage());
                }
                if (lookup != null) {
                    ItemSelectedListener itemSelectedListener = ItemSelectedListener.getInstance();
                    // Removing before adding keeps the singleton listener from being attached
                    // twice when completion reruns on the same popup.
                    lookup.removeLookupListener(itemSelectedListener);
                    lookup.addLookupListener(itemSelectedListener);
    
                    if (AixEventBus.getInstance().isEnable()){
                        // Same remove-then-add pattern for the event-bus adapter, applied only
                        // while the event bus is enabled.
                        lookup.removeLookupListener(AdoptFactory.getInstance().getAdapterListener(parameters));
                        lookup.addLookupListener(AdoptFactory.getInstance().getAdapterListener(parameters));
                    }
                }
                // Runs whether or not the plugin is enabled, and acts on the lookup held by
                // ApplicationConfig rather than the local one.
                new AnyCompletionContributor().reflectOnSorting(parameters);
    
                if (ConfigState.getInstance().enabled) {
                    // Captured so show() can later build matchers with the same prefix the IDE
                    // used for this request.
                    prefixMatcher = result.getPrefixMatcher();
                    // FillElement items get a fixed high weight
                    completionSorter = (CompletionSorterImpl) CompletionSorterImpl.defaultSorter(parameters, prefixMatcher).weigh(new LookupElementWeigher("AixLookupElementWeigher",false, true) {
                        @Override
                        @Nullable
                        public Comparable weigh(@NotNull LookupElement element, @NotNull WeighingContext context) {
                            // Every FillElement gets the same value 10000 and everything else 0,
                            // so this weigher only splits items into two groups and leaves order
                            // within each group to the other weighers.
                            if (element.getObject() instanceof FillElement) {
                                return 10000;
                            }
                            return 0;
                        }
                    });
                    
                    // Repeats the reset and sorter swap on a pooled thread with the lookup
                    // captured above, which may be null; failures here are only printed, not sent
                    // to the console window.
                    ApplicationManager.getApplication().executeOnPooledThread(() -> {
                        try {
                            FieldMap.restartField(lookup);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        new AnyCompletionContributor().reflectOnSorting(parameters);
                    });
                }
            }
        });
    }
    
    /**
     * Replaces the arranger's private myItems list, declared on its superclass, with a filtered
     * copy that drops every element equal to the given one; the popup is not resorted here, and a
     * null arranger ends in the catch.
     */
    public static void delSystem(LookupElement lookupElement, LookupImpl lookup) {
        if (lookup == null) {
            return;
        }
        LookupArranger myArranger = getLookupArranger(lookup);
        try {
            Field myItems = myArranger.getClass().getSuperclass().getDeclaredField("myItems");
            myItems.setAccessible(true);
            List<LookupElement> o = (List<LookupElement>) myItems.get(myArranger);
            if (o != null) {
                myItems.set(myArranger, o.stream().filter(e -> !e.equals(lookupElement)).collect(Collectors.toList()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * The synchronized modifier only covers scheduling; the real work runs later on a pooled
     * thread inside a read action, so two calls are not serialized. calculateSource is copied, so
     * the caller's list is left unchanged.
     */
    public static synchronized void show(final List<LookupElement> calculateSource, final LookupElement systemLookupElement, final LookupElement aixLookupElement, long time) {
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            ApplicationManager.getApplication().runReadAction(() -> {
                List<LookupElement> calculate = new ArrayList<>(calculateSource);
                try {
                    // Acts on the lookup stored in ApplicationConfig, not on a lookup passed in.
                    LookupImpl lookup = ApplicationConfig.getInstance().getLookupImpl();
                    Class arrangerClz = getCompletionLookupArranger();
                    if (lookup == null) {
                        return;
                    }
                    LookupArranger myArranger = AnyCompletionContributor.getLookupArranger(lookup);
                    if (myArranger == null) {
                        return;
                    }
                    CollectionListModel<LookupElement> model = (CollectionListModel<LookupElement>) lookup.getList().getModel();
                    // Drops candidates whose lookup string is already shown: if the popup lists
                    // "foo" and "bar" and the candidates are "foo" and "baz", only "baz" is added.
                    if (model.getSize() > 0) {
                        List<String> collect = model.getItems().stream().map(e -> e.getLookupString()).collect(Collectors.toList());
                        calculate = calculate.stream().filter(e -> !collect.contains(e.getLookupString())).collect(Collectors.toList());
                    }
                    if (calculate.size() > 0) {
                        String ext = ApplicationConfig.getInstance().getExt();
                        // Only an arranger of exactly the completion arranger class gets the
                        // shared sorter attached under its sorter key; with any other arranger the
                        // items are added without it.
                        if (myArranger.getClass().equals(arrangerClz)) {
                            Key<CompletionSorterImpl> mySorterKey = getMySorterKey(lookup);
                            for (LookupElement e : calculate) {
                                e.putUserData(mySorterKey, completionSorter);
                                try {
                                    // The "csharp(Csharp)" extension uses MyPlainPrefixMatcher
                                    // with the flag set, while every other extension uses
                                    // MyPrefixMatcher; both are built from the stored matcher's
                                    // prefix.
                                    if ("csharp(Csharp)".equals(ext)){
                                        // Exceptions are caught per item here, so one failing
                                        // element does not stop the rest; in the other branch, a
                                        // failure skips the remaining items.
                                        lookup.addItem(e, new MyPlainPrefixMatcher(prefixMatcher.getPrefix(), true));
                                    }else{
                                        lookup.addItem(e, new MyPrefixMatcher(prefixMatcher.getPrefix()));
                                    }
                                    
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }
                        } else {
                            for (LookupElement e : calculate) {
                                if ("csharp(Csharp)".equals(ext)){
                                    lookup.addItem(e, new MyPlainPrefixMatcher(prefixMatcher.getPrefix(),true));
                                }else{
                                    lookup.addItem(e, new MyPrefixMatcher(prefixMatcher.getPrefix()));
                                }
                            }
                        }
                    }
                    // Runs even when nothing was added, so frozen items are cleared and the popup
                    // is resorted on every call that reaches this point.
                    AnyCompletionContributor.clean(myArranger);
                    updateUI(lookup, systemLookupElement, aixLookupElement, time);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        });
    }
    
    /**
     * Clears the completion arranger's myFrozenItems list in place, looking for the field first on
     * the superclass and then on the class itself; arrangers of any other type are left untouched.
     */
    public static void clean(LookupArranger o) {
        if (o == null) {
            return;
        }
        try {
            Class completionLookupArrangerClz = getCompletionLookupArranger();
            if (completionLookupArrangerClz.isInstance(o)) {
                Object r = null;
                try {
                    // reflectionField returns null when the field cannot be read, which is what
                    // lets the fallback below run.
                    r = reflectionField(completionLookupArrangerClz.getSuperclass(), "myFrozenItems", o);
                    if (r != null) {
                        ((ArrayList) r).clear();
                    } else {
                        r = reflectionField(completionLookupArrangerClz, "myFrozenItems", o);
                        if (r != null) {
                            ((ArrayList) r).clear();
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Repaints on the event thread only if the popup is still shown at that moment, logging at
     * warn level each time.
     */
    public static void listRepaint(LookupImpl lookup) {
        if (lookup != null) {
            ApplicationManager.getApplication().invokeLater(() -> {
                if (lookup.isShown()) {
                    lookup.getList().repaint();
                    logger.warn("listRepaint");
                }
            });
        }
    }
    
    /**
     * Picks the selected row by comparing the stored setting with localized option strings. In
     * automatic mode, time 250 selects the IDE element, while time 150 or exactly 200 selects the
     * aiXcoder element if one is given. A setting that matches no option leaves the selection
     * unchanged.
     */
    public static void selectSystemOneItem(LookupImpl lookup, LookupElement systemLookupElement, LookupElement aixLookupElement, long time) {
        try {
            String selectItem = ConfigState.getInstance().selectItem;
            
            JList list = lookup.getList();
            if (selectItem.equals(ApplicationConfig.getInstance().getGlobalization().getString("automatic_value"))) {
                if (time > 200) {
                    list.setSelectedValue(systemLookupElement, true);
                } else {
                    if (aixLookupElement != null) {
                        list.setSelectedValue(aixLookupElement, true);
                    }
                }
            } else if (selectItem.equals(ApplicationConfig.getInstance().getGlobalization().getString("selected_by_default_aixcoder"))) {
                if (aixLookupElement != null) {
                    list.setSelectedValue(aixLookupElement, true);
                }
            } else if (selectItem.equals(ApplicationConfig.getInstance().getGlobalization().getString("selected_by_default_ide"))) {
                list.setSelectedValue(systemLookupElement, true);
            } else if (selectItem.equals(ApplicationConfig.getInstance().getGlobalization().getString("the_first_one_is_selected_by_default"))) {
                list.setSelectedIndex(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Clears frozen items inside a read action, then resorts on the event thread only if the popup
     * is still shown and not disposed, logging the elapsed milliseconds since time. A null lookup
     * makes the arranger read return null, so nothing happens.
     */
    public static void forcedRefresh(LookupImpl lookup, long time) {
        ApplicationManager.getApplication().runReadAction(() -> {
            try {
                LookupArranger myArranger = AnyCompletionContributor.getLookupArranger(lookup);
                if (myArranger == null) {
                    return;
                }
                clean(myArranger);
                ApplicationManager.getApplication().invokeLater(() -> {
                    if (lookup != null && lookup.isShown() && !lookup.isLookupDisposed()) {
                        try {
                            lookup.resort(false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            logger.debug("updateUI->:{}", System.currentTimeMillis() - time);
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
    
    /**
     * The read action only wraps the scheduling; the resort itself runs later on the event thread
     * under the same shown and not-disposed guard. The two element arguments are not read.
     */
    public static void updateUI(LookupImpl lookup, LookupElement systemLookupElement, LookupElement aixLookupElement, long time) {
        ApplicationManager.getApplication().runReadAction(() -> {
            ApplicationManager.getApplication().invokeLater(() -> {
                if (lookup != null && lookup.isShown() && !lookup.isLookupDisposed()) {
                    try {
                        lookup.resort(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        logger.debug("updateUI->:{}", JSON.toJSONString(AutoHint_local.getTop()));
                    }
                }
            });
        });
    }
    
    public static LookupArranger getLookupArranger(LookupImpl lookup) {
        // Returns null when the field cannot be read or when lookup is null.
        return (LookupArranger) AnyCompletionContributor.reflectionField(LookupImpl.class, "myArranger", lookup);
    }
    
    /**
     * Reads myMatcherKey from the arranger's superclass; a null arranger throws here, because
     * getClass() is called outside any try.
     */
    public static Key<PrefixMatcher> getmyMatcherKey(LookupImpl lookupImpl) {
        Object myArranger = AnyCompletionContributor.getLookupArranger(lookupImpl);
        return (Key<PrefixMatcher>) reflectionField(myArranger.getClass().getSuperclass(), "myMatcherKey", myArranger);
    }
    
    /**
     * The sorter key may be declared on the arranger's superclass or on its own class, so both are
     * tried in that order; a FieldMap entry for the name takes precedence over either.
     */
    public static Key<CompletionSorterImpl> getMySorterKey(LookupImpl lookupImpl) {
        Object myArranger = AnyCompletionContributor.getLookupArranger(lookupImpl);
        Key<CompletionSorterImpl> mySorterKey = (Key<CompletionSorterImpl>) reflectionField(myArranger.getClass().getSuperclass(), "mySorterKey", myArranger);
        if (mySorterKey == null) {
            mySorterKey = (Key<CompletionSorterImpl>) reflectionField(myArranger.getClass(), "mySorterKey", myArranger);
        }
        return mySorterKey;
    }
    
    /**
     * Tries CompletionLookupArrangerImpl first, then CompletionLookupArranger; it returns null if
     * neither class exists, and callers that use the result unchecked then fail inside their own
     * catch.
     */
    public static Class getCompletionLookupArranger() {
        Class clas = null;
        try {
            clas = Class.forName("com.intellij.codeInsight.completion.CompletionLookupArrangerImpl");
        } catch (ClassNotFoundException e) {
            try {
                clas = Class.forName("com.intellij.codeInsight.completion.CompletionLookupArranger");
            } catch (ClassNotFoundException ex) {
                ex.printStackTrace();
            }
        }
        return clas;
    }
    
    /**
     * FieldMap is looked up by field name only, so clazz matters only when it has no entry. A
     * field resolved here is not stored back into FieldMap. Any failure, including a missing field
     * or a null target, returns null.
     */
    public static Object reflectionField(Class<?> clazz, String fieldName, Object value) {
        Field field = FieldMap.getKey(fieldName);
        
        if (field == null) {
            try {
                Field declaredField = clazz.getDeclaredField(fieldName);
                declaredField.setAccessible(true);
                field = declaredField;
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }
        }
        
        
        try {
            return Objects.requireNonNull(field).get(value);
        } catch (IllegalArgumentException | IllegalAccessException | NullPointerException e) {
            e.printStackTrace();
            return null;
        }
    }
    
    
    /**
     * Wraps the arranger's current final sorter in MyCompletionFinalSorter and writes the wrapper
     * back, but only when the arranger is exactly the completion arranger class and not a
     * subclass. Each call wraps whatever sorter is present, including a wrapper set by an earlier
     * call.
     */
    public void reflectOnSorting(CompletionParameters parameters) {
        LookupImpl lookup = ApplicationConfig.getInstance().getLookupImpl();
        if (lookup == null) {
            return;
        }
        Object myArranger = AnyCompletionContributor.getLookupArranger(lookup);
        if (myArranger == null) {
            return;
        }
        Class arrangerClass = getCompletionLookupArranger();
        boolean classEqual = myArranger.getClass().equals(arrangerClass);
        if (classEqual) {
            Field myFinalSorter = null;
            try {
                myFinalSorter = myArranger.getClass().getSuperclass().getDeclaredField("myFinalSorter");
            } catch (NoSuchFieldException ignored) {
            }
            if (myFinalSorter == null) {
                // Falls back to the FieldMap entry when the superclass does not declare the field;
                // with neither available, the sorter is left as it is.
                myFinalSorter = FieldMap.getKey("myFinalSorter");
            }
            
            if (myFinalSorter == null) {
                return;
            }
            
            myFinalSorter.setAccessible(true);
            CompletionFinalSorter oldSorter = null;
            try {
                oldSorter = (CompletionFinalSorter) myFinalSorter.get(myArranger);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // If reading the old sorter failed, null is passed as the sorter to wrap.
                myFinalSorter.set(myArranger, new MyCompletionFinalSorter(oldSorter, parameters).get());
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }
}
