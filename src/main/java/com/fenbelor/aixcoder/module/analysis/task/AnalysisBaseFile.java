/*
 * Background IDE task that finds the java.lang package through JavaFileManager, reads its classes
 * inside a read action, and hands each class to ClassEntityFactory.getClassEntity on a ten-thread
 * pool. Each of those calls also runs inside its own read action. run blocks until every submitted
 * job has finished, then prints the total elapsed time. A failure or interrupt in any job is
 * rethrown from run as a RuntimeException.
 */
package com.fenbelor.aixcoder.module.analysis.task;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiPackage;
import com.intellij.psi.impl.file.impl.JavaFileManager;
import com.fenbelor.aixcoder.AixApplication;
import com.fenbelor.aixcoder.module.analysis.ClassEntityFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AnalysisBaseFile extends Task.Backgroundable {

    private final Logger logger = Logger.getInstance(AnalysisBaseFile.class);

    private final Project project;

    public static final Key<Boolean> ScanLocalSDKTaskRun = Key.create("ScanLocalSDKTaskRun");

    public AnalysisBaseFile(@Nullable Project project, @NotNull String title, boolean canBeCancelled) {

        super(project, title, canBeCancelled);

        this.project = project;
    }

    @Override
    public void run(@NotNull ProgressIndicator progressIndicator) {

        long s = System.currentTimeMillis();

        JavaFileManager instance = JavaFileManager.getInstance(this.project);

        List<String> basePackage = Arrays.asList("java.lang");

        ClassEntityFactory classEntityFactory=ClassEntityFactory.getInstance();

        // Ten worker threads are used no matter how many classes there are; extra jobs wait in the
        // pool's queue.
        ExecutorService executorService = Executors.newFixedThreadPool(10);

        List<Future<?>> futureList = new ArrayList<>();

        for (String packageName : basePackage) {

            PsiPackage aPackage = instance.findPackage(packageName);

            // A package the project cannot resolve is skipped; if none resolves, no jobs are
            // submitted and run goes straight to the final timing.
            if (aPackage == null) continue;

            // PSI must be read under the read lock, because this code runs off the UI thread.
            PsiClass[] psiClasses = AixApplication.runReadAction(() -> aPackage.getClasses());

            System.out.println("基础包分析耗时A:" + (System.currentTimeMillis() - s) + "ms");

            for (PsiClass psiClass : psiClasses) {

                Future<?> submit = executorService.submit(() -> {
                    // The returned entity is discarded; the job runs only for whatever
                    // getClassEntity does.
                    AixApplication.runReadAction(() -> classEntityFactory.getClassEntity(psiClass));
                });

                futureList.add(submit);
            }

        }

        // shutdown stops new submissions but lets the queued jobs run to completion.
        executorService.shutdown();

        // Waits in submission order; the first failed job throws out of run, while the remaining
        // jobs keep running in the pool.
        for (Future<?> future : futureList) {
            try {
                future.get();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            } catch (ExecutionException e) {
                throw new RuntimeException(e);
            }
        }

        // This total includes the time of every job, because all futures have been awaited above.
        System.out.println("基础包分析耗时:" + (System.currentTimeMillis() - s) + "ms");
    }
}
