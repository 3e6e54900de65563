// Stand-in for the IntelliJ Platform API: the IDE's own basic completion, here the plain word completion: the words of
// the file that extend the prefix (the word at the caret left out), in the order they first appear.
package com.intellij.codeInsight.completion;

import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.patterns.PlatformPatterns;
import com.intellij.util.ProcessingContext;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WordCompletionContributor extends CompletionContributor {
    private static final Pattern WORD = Pattern.compile("\\p{javaJavaIdentifierStart}\\p{javaJavaIdentifierPart}*");

    public WordCompletionContributor() {
        extend(CompletionType.BASIC, PlatformPatterns.psiElement(), new CompletionProvider<CompletionParameters>() {
            @Override
            protected void addCompletions(CompletionParameters parameters, ProcessingContext context, CompletionResultSet result) {
                String prefix = result.getPrefixMatcher().getPrefix();
                Set<String> words = new LinkedHashSet<>();
                Matcher m = WORD.matcher(parameters.getEditor().getDocument().getText());
                while (m.find()) {
                    boolean atCaret = m.start() <= parameters.getOffset() && parameters.getOffset() <= m.end();
                    if (!atCaret && m.group().startsWith(prefix) && !m.group().equals(prefix)) {
                        words.add(m.group());
                    }
                }
                for (String word : words) {
                    result.addElement(LookupElementBuilder.create(word));
                }
            }
        });
    }
}
