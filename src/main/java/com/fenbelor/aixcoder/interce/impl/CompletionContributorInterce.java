/*
 * Decides whether completion should proceed at the caret and turns suggestion arrays into IntelliJ
 * lookup entries. Before and BeforeNew read the caret offset and document text through the shared
 * EditorHelper. They return true early for a Java package line at the start of a file, a Python
 * comment, or a Python f-string outside a placeholder, and false inside a placeholder. Otherwise
 * they return the negation of EditorHelper.isCoding. The static isClear and getData work on
 * FillElement suggestions and the result's typed prefix.
 */
package com.fenbelor.aixcoder.interce.impl;

import com.alibaba.fastjson.JSONArray;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.PrioritizedLookupElement;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.codeInsight.lookup.LookupElementPresentation;
import com.intellij.codeInsight.lookup.LookupElementRenderer;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.Computable;
import com.fenbelor.aixcoder.config.ApplicationConfig;
import com.fenbelor.aixcoder.config.ConfigState;
import com.fenbelor.aixcoder.core.EditorHelper;
import com.fenbelor.aixcoder.interce.Interceptor;
import com.fenbelor.aixcoder.core.FillElement;

import java.util.List;
import java.util.stream.Collectors;

import javax.swing.ImageIcon;

import org.apache.commons.lang3.StringUtils;

/**
 * 代码自动补全 拦截器
 */
public class CompletionContributorInterce implements Interceptor {

   /**
    * Caret offset from the latest Before or BeforeNew call; volatile so a value written on one
    * thread is seen by reads on others.
    */
   volatile int offset = 0;

   /**
    * True only when every suggestion starts with the typed prefix and has neither a dot nor a
    * space; an empty array gives true. With prefix "get", ["getName"] gives true, while
    * ["getName()."] or ["setName"] gives false. Entries must be FillElement instances, and an
    * empty prefix matches every fill.
    */
   public static boolean isClear(JSONArray data , CompletionResultSet result){
        String word = result.getPrefixMatcher().getPrefix();
      for (Object object : data) {
         FillElement fillElement = (FillElement) object;
         String tarText = fillElement.getFill();
         int i = tarText.indexOf(word);
         if (i == 0) {
            if (!tarText.contains(".") && !tarText.contains(" ")) {
               continue;
            }
         }
         return false;
      }

      return true;
   }

   /**
    * Returns null rather than an empty list for null or empty data. Each entry becomes a lookup
    * element built from the raw entry, grouped at 999, with a custom renderer.
    */
   public static List<LookupElement> getData(JSONArray data , CompletionResultSet result){
      if ( data == null || data.isEmpty() ){
         return null;
      }

      List<LookupElement> objects = data.stream().map(e -> {
            LookupElement element = PrioritizedLookupElement.withGrouping(LookupElementBuilder.create(e).withRenderer(new LookupElementRenderer<LookupElement>() {
               @Override
               public void renderElement(LookupElement element, LookupElementPresentation presentation) {
                  String fill = element.getLookupString();
                  // Affects display only: newlines become ↵ and runs of spaces collapse, leaving a
                  // trailing space; "a  b\nc" splits into "a", "", "b↵c" and renders as "a b↵c ".
                  fill = fill.replace("\n" , "↵");
                  String[] strings = fill.split(" ");
                  StringBuilder sb = new StringBuilder();
                  for (String string : strings) {
                     if ( "".equals(string) == false ){
                        sb.append(string.trim()).append(" ");
                     }
                  }

                  fill = sb.toString();
                  presentation.setItemText(fill);
                  presentation.setIcon( new ImageIcon(getClass().getResource("/myToolWindow/coder.png")));
               }
            }), 999);
         return element;
      }).collect(Collectors.toList());

      return objects;
   }

   /**
    * Returns true at once when completion is disabled in ConfigState or the project is not
    * initialized. Any exception in the text checks is swallowed, for example an offset past the
    * text or a null EditorHelper, and the result then comes from the isCoding check, where a null
    * helper counts as not coding.
    */
   @Override
   public boolean Before(Object... object) {
      EditorHelper editorHelper = ApplicationConfig.getInstance().getEditorHelper();

      try {
         if ( ConfigState.getInstance().enabled == false ){
            return true;
         }

         Editor editor = editorHelper.getEditor();
         boolean initialized = editor.getProject() != null && editor.getProject().isInitialized();
         if ( initialized == false ){
            return true;
         }

         offset = editorHelper.getCaretOffset();

         String textAll = ApplicationManager.getApplication().runReadAction((Computable<String>) () -> {
            return editor.getDocument().getText();
         });

         // beforeCursorLine ends up as the part of the caret's line before the caret, or the whole
         // prefix when there is no newline.
         String beforeCursor = textAll.substring(0 , offset);
         int indexOfLastEnter = beforeCursor.lastIndexOf("\n");
         String beforeCursorLine = beforeCursor;
         if ( indexOfLastEnter >= 0 ){
            beforeCursorLine = beforeCursorLine.substring(indexOfLastEnter + 1);
         }

         String afterCursor = textAll.substring(offset);
         int indexOfNextEnter = afterCursor.indexOf("\n");
         String afterCursorLine = afterCursor;
         if ( indexOfNextEnter > 0 ){
            afterCursorLine = afterCursorLine.substring(0 , indexOfNextEnter - 1);
         }

         String fileExt = ApplicationConfig.getInstance().getSuffixName(editor);

         if ( "java".equals(fileExt) ){
            // Holds only when just whitespace precedes the current line, so a package line is
            // skipped only as the file's first non-blank line.
            if ( beforeCursor.trim().equals(beforeCursorLine.trim()) ){
               if ( beforeCursorLine.trim().startsWith("package") ){
                  return true;
               }
            }
         }else if ( "py".equals(fileExt) ){
            if ( beforeCursorLine.trim().startsWith("#") ){
               return true;
            }else if ( beforeCursorLine.trim().contains("f'") || beforeCursorLine.trim().contains("f\"") ){
               // scan backwards to see whether the caret is inside an f-string placeholder
               String reverse = StringUtils.reverse(beforeCursorLine);
               // The first brace or quote met going left from the caret decides: f'{na meets { and
               // gives false, f'{a} x meets } and f'abc meets the quote, both giving true. With
               // none found the result is true.
               for (int k = 0; k < reverse.length(); k++) {
                  if ( reverse.charAt(k) == '{' ){
                     return false;
                  }else if ( reverse.charAt(k) == '}' ){
                     return true;
                  }else if ( reverse.charAt(k) == '\'' ){
                     return true;
                  }else if ( reverse.charAt(k) == '\"'){
                     return true;
                  }
               }

               return true;
            }
         }
      }catch (Exception exception){

      }

      // isCoding is read inside a read action; the method returns its negation.
      Boolean coding = ApplicationManager.getApplication().runReadAction((Computable<Boolean>) () -> {
         return editorHelper == null ? false : editorHelper.isCoding();
      });

      return !coding;
   }

   /**
    * Same checks as Before, except that a null EditorHelper returns true directly,
    * ConfigState.enabled is not consulted, and the document text is read without a read action.
    */
   public boolean BeforeNew(Object... object) {
      EditorHelper editorHelper = ApplicationConfig.getInstance().getEditorHelper();

      try {
         if ( editorHelper == null ){
            return true;
         }

         Editor editor = editorHelper.getEditor();
         boolean initialized = editor.getProject() != null && editor.getProject().isInitialized();
         if ( initialized == false ){
            return true;
         }

         offset = editorHelper.getCaretOffset();

         String textAll = editor.getDocument().getText();

         String beforeCursor = textAll.substring(0 , offset);
         int indexOfLastEnter = beforeCursor.lastIndexOf("\n");
         String beforeCursorLine = beforeCursor;
         if ( indexOfLastEnter >= 0 ){
            beforeCursorLine = beforeCursorLine.substring(indexOfLastEnter + 1);
         }

         String afterCursor = textAll.substring(offset);
         int indexOfNextEnter = afterCursor.indexOf("\n");
         String afterCursorLine = afterCursor;
         if ( indexOfNextEnter > 0 ){
            afterCursorLine = afterCursorLine.substring(0 , indexOfNextEnter - 1);
         }

         String fileExt = ApplicationConfig.getInstance().getSuffixName(editor);

         if ( "java".equals(fileExt) ){
            if ( beforeCursor.trim().equals(beforeCursorLine.trim()) ){
               if ( beforeCursorLine.trim().startsWith("package") ){
                  return true;
               }
            }
         }else if ( "py".equals(fileExt) ){
            if ( beforeCursorLine.trim().startsWith("#") ){
               return true;
            }else if ( beforeCursorLine.trim().contains("f'") || beforeCursorLine.trim().contains("f\"") ){
               // scan backwards to see whether the caret is inside an f-string placeholder
               String reverse = StringUtils.reverse(beforeCursorLine);
               for (int k = 0; k < reverse.length(); k++) {
                  if ( reverse.charAt(k) == '{' ){
                     return false;
                  }else if ( reverse.charAt(k) == '}' ){
                     return true;
                  }else if ( reverse.charAt(k) == '\'' ){
                     return true;
                  }else if ( reverse.charAt(k) == '\"'){
                     return true;
                  }
               }

               return true;
            }
         }
      }catch (Exception exception){

      }

      Boolean coding = ApplicationManager.getApplication().runReadAction((Computable<Boolean>) () -> {
         return editorHelper == null ? false : editorHelper.isCoding();
      });

      return !coding;
   }

   /**
    * Nothing is done after the intercepted call.
    */
   @Override
   public void After(Object... object) {

   }


}
