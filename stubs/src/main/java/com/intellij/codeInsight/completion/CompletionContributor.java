// Stand-in for the IntelliJ Platform API: a source of completion items; contributors run in the order they were registered,
// and one registered by class name is created when completion first asks for it, as the IDE does.
package com.intellij.codeInsight.completion;

import com.intellij.patterns.ElementPattern;
import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Unlike the IntelliJ Platform, which gets contributors from the completion.contributor extension
 * point for each language, this stub keeps one static list that is shared by every language.
 */
public abstract class CompletionContributor {
    private static final List<Object> CONTRIBUTORS = new CopyOnWriteArrayList<>();

    private final List<Registration> myProviders = new ArrayList<>();

    public static void register(CompletionContributor contributor) {
        CONTRIBUTORS.add(contributor);
    }

    public static void register(String className) {
        CONTRIBUTORS.add(className);
    }

    public static synchronized List<CompletionContributor> getContributors() {
        List<CompletionContributor> list = new ArrayList<>();
        for (int i = 0; i < CONTRIBUTORS.size(); i++) {
            if (CONTRIBUTORS.get(i) instanceof String) {
                try {
                    Constructor<?> c = Class.forName((String) CONTRIBUTORS.get(i)).getDeclaredConstructor();
                    c.setAccessible(true);
                    CONTRIBUTORS.set(i, c.newInstance());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
            list.add((CompletionContributor) CONTRIBUTORS.get(i));
        }
        return list;
    }

    /** The place pattern is kept but not matched: every provider of the completion's type runs. */
    public void extend(CompletionType type, ElementPattern<? extends PsiElement> place, CompletionProvider<CompletionParameters> provider) {
        myProviders.add(new Registration(type, place, provider));
    }

    public void fillCompletionVariants(CompletionParameters parameters, CompletionResultSet result) {
        for (Registration registration : myProviders) {
            if (result.isStopped()) {
                return;
            }
            if (registration.type == parameters.getCompletionType()) {
                registration.provider.addCompletionVariants(parameters, new ProcessingContext(), result);
            }
        }
    }

    private static final class Registration {
        final CompletionType type;
        final ElementPattern<? extends PsiElement> place;
        final CompletionProvider<CompletionParameters> provider;

        Registration(CompletionType type, ElementPattern<? extends PsiElement> place, CompletionProvider<CompletionParameters> provider) {
            this.type = type;
            this.place = place;
            this.provider = provider;
        }
    }
}
