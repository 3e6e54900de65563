/*
 * Watches a project directory with a Commons IO monitor. When a file changes, it reads the file's
 * text through FileProject and passes the project id, file id and text to a FileCallback. Both ids
 * are the File hash codes written as decimal strings. Calling start again replaces the current
 * monitor, stopping the old one first.
 */
package com.fenbelor.aixcoder.core.thread.core;

import java.io.File;

import org.apache.commons.io.monitor.FileAlterationListenerAdaptor;
import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.apache.commons.lang3.StringUtils;

public class FileChange extends FileAlterationListenerAdaptor   {


    File project;
    String projectId;
    FileCallback callback;
    private FileAlterationMonitor monitor;

    public FileChange(File project, FileCallback callback) {
        this.project = project;
        // File.hashCode depends on the path, so the same path yields the same id.
        this.projectId = project.hashCode()+"";
        this.callback = callback;
    }
    public void start(){
        FileAlterationObserver observer = new FileAlterationObserver(project);
        observer.addListener(this);
        // Default monitor interval applies; the monitor is kept, and a previous one is stopped
        // before a new one starts.
        FileAlterationMonitor monitor = new FileAlterationMonitor();
        try {
            if (this.monitor != null) {
                this.monitor.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.monitor = monitor;
        try {
            monitor.addObserver(observer);
            monitor.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * Only modifications are handled; creations and deletions keep the adaptor's no-op defaults.
     */
    public void onFileChange(File file) {
        String s = FileProject.build().readFile(file);
        String fileId = file.hashCode()+"";
        // Null or blank content, such as an empty file, produces no callback.
        if (StringUtils.isNotBlank(s)) {
            callback.change(projectId, fileId, s);
        }
    }

}
