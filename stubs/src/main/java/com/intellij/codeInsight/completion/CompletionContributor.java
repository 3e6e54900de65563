// Stand-in for the IntelliJ Platform API: a source of completion items; contributors run in the order they were registered.
package com.intellij.codeInsight.completion;

import com.intellij.patterns.ElementPattern;
import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class CompletionContributor {
    private static final List<CompletionContributor> CONTRIBUTORS = new CopyOnWriteArrayList<>();

    private final List<Registration> myProviders = new ArrayList<>();

    public static void register(CompletionContributor contributor) {
        CONTRIBUTORS.add(contributor);
    }

    public static void unregister(CompletionContributor contributor) {
        CONTRIBUTORS.remove(contributor);
    }

    public static List<CompletionContributor> getContributors() {
        return new ArrayList<>(CONTRIBUTORS);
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
