/*
 * Keeps one plugin-wide instance that mirrors a project's source files to a local service. reload,
 * entered through initNew, sets up each project once. It starts a one-second timer that posts
 * queued changes and registers a PSI listener that records each changed file in classFileAll and
 * queues its text through fileChangeStorage. Unless the extension is Java, it also bulk-uploads
 * files with the configured suffixes through the callback in batches. fileChangeCache is the queue
 * shared by the listener and the timer thread; it is keyed by path, so only the latest text of
 * each file is sent.
 */
package com.fenbelor.aixcoder.core.thread.core;

import com.alibaba.fastjson.JSON;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiTreeAnyChangeAbstractAdapter;
import com.fenbelor.aixcoder.Application;
import com.fenbelor.aixcoder.config.ApplicationConfig;
import com.fenbelor.aixcoder.config.ConfigState;
import com.fenbelor.aixcoder.core.CodeStore;
import com.fenbelor.aixcoder.lib.HttpKit;
import com.fenbelor.aixcoder.lib.PluginConfig;
import com.fenbelor.aixcoder.module.impl.RequestModule;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections4.IteratorUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileProject {
    /**
     * Receives the project check and the uploaded batches; initNew sets it and reload reads it.
     */
    FileCallback callback;
    /**
     * Created eagerly at class load, so build always returns this same instance.
     */
    private final static FileProject kit = new FileProject();
    private Map<String, Editor> myEditorFactory = new HashMap<>();
    private Logger logger = LoggerFactory.getLogger(FileProject.class);

    /**
     * Returns the live set rather than a copy, so callers see files added later by the listener
     * and by the scan filter.
     */
    public Set<Map<String, String>> getClassFileAll() {
        return classFileAll;
    }

    /**
     * Each entry holds fileName and path; equal maps collapse in a HashSet, so the same file seen
     * twice is stored once.
     */
    private Set<Map<String, String>> classFileAll = new HashSet<>();

    public static FileProject build() {
        synchronized (FileProject.kit) {
            return kit;
        }
    }

    /**
     * Per project, false means reload has already set it up; a missing entry counts as not yet set
     * up.
     */
    private Map<Project, Boolean> projectOnChange = new HashMap<>();

    //待发送的文件变动(按文件路径)
    static volatile Map<String, Map<String, String>> fileChangeCache = new ConcurrentHashMap<>();

    /**
     * Builds the payload for one changed file from the shared request parameters plus the
     * fine-tune setting and queues it; a later change to the same path replaces the queued one
     * before it is sent.
     */
    public void fileChangeStorage(PsiFile psiFile) {
        Map<String, String> changeData = new HashMap<>();
        ApplicationConfig applicationConfig = ApplicationConfig.getInstance();
        HashMap<String, String> requestParameters = applicationConfig.getRequestParameters();
        String path = psiFile.getVirtualFile().getPath();
        // Without an editor helper the change is dropped rather than queued.
        if (applicationConfig.getEditorHelper() == null) {
            return;
        }
        // Text comes from psiFile itself, so it always matches the path it is sent under.
        changeData.put("text", psiFile.getText());
        changeData.put("fileid", path);
        changeData.put("ext", requestParameters.get("ext"));
        changeData.put("uuid", requestParameters.get("uuid"));
        changeData.put("project", requestParameters.get("project"));
        changeData.put("projectRoot", requestParameters.get("projectRoot"));
        changeData.put("saExecutor", requestParameters.get("saExecutor"));
        changeData.put("additionalParams", ConfigState.getInstance().fineTune);
        this.logger.debug("changeData:{}", JSON.toJSONString(changeData));
        fileChangeCache.put(path, changeData);
    }

    /**
     * Shared across calls, so the timer is started at most once while it is not cancelled.
     */
    static ScheduledFuture<?> scheduledFuture;

    public void sendChangeFilesToLocalServicesRegularly() {
        if (scheduledFuture != null && !scheduledFuture.isCancelled()) {
            return;
        }
        // Runs at once and then every second on a new single-thread pool; each tick drains
        // whatever is queued at that moment.
        scheduledFuture = Executors.newScheduledThreadPool(1).scheduleAtFixedRate((Runnable) () -> {
            try {
            if (fileChangeCache.isEmpty()) {
                return;
            }
            // This is a live key view of the concurrent map: removing keys while iterating is
            // allowed, and paths queued mid-loop may be sent on this tick or the next.
            Set<String> strings = fileChangeCache.keySet();
            // The endpoint is resolved on every tick, so a changed extension takes effect without
            // restarting the timer.
            String postUrl = HttpKit.spliceURL(
                    ApplicationConfig.getInstance().getEndpoint(ApplicationConfig.getInstance().getExt())
                    , "eventChanged");
            strings.forEach(key -> {
                // The entry is taken out before sending, so a change queued while the post is in
                // flight stays for the next tick.
                Map<String, String> changeData = fileChangeCache.remove(key);
                RequestModule requestModule = Application.getBean(RequestModule.class);
                if (requestModule != null) {
                    // Up to three attempts, with a one-second pause after each IOException; after
                    // the third failure the change is not requeued.
                    for (int i = 0; i < 3; i++) {
                        try {
                            String post = requestModule.post(changeData, postUrl);
                            this.logger.debug("sendChangeFilesToLocalServicesRegularly fileID:{} - msg:{}",
                                    changeData.get("fileid"),
                                    post);
                            // Leaves only this key's lambda, and the loop goes on with the next
                            // path.
                            return;
                        } catch (IOException e) {
                            try {
                                Thread.sleep(1000L);
                            } catch (InterruptedException interruptedException) {
                                interruptedException.printStackTrace();
                            }
                            this.logger.error("sendChangeFilesToLocalServicesRegularly err:{} 尝试3次失败", Integer.valueOf(i));
                        }
                    }
                }
            });
            this.logger.debug("所有文件变动已经更新!");
            } catch (RuntimeException e) {
                this.logger.error("sendChangeFilesToLocalServicesRegularly err", e);
            }
        }, 0L, 1L, TimeUnit.SECONDS);
    }

    /**
     * Synchronized so two editors of one project cannot both pass the projectOnChange check and
     * set it up twice.
     */
    public synchronized void reload(Editor editor) {
        Project project = editor.getProject();
        if (project == null)
            return;
        boolean initialized = project.isInitialized();
        if (initialized) {
            if (editor.getProject().isDisposed())
                return;
            if (!this.projectOnChange.getOrDefault(editor.getProject(), true)) {
                return;
            }
            String basePath = editor.getProject().getBasePath();
            if (!StringUtils.isBlank(basePath)) {
                // Marked before the long scan and upload, so later calls for this project return
                // early.
                this.projectOnChange.put(editor.getProject(), false);
                sendChangeFilesToLocalServicesRegularly();
                PsiManager.getInstance(editor.getProject()).addPsiTreeChangeListener(new PsiTreeAnyChangeAbstractAdapter() {

                    // Fires for any PSI change in the project; a change with no PsiFile is
                    // ignored.
                    protected void onChange(@Nullable PsiFile psiFile) {
                        if (psiFile != null) {
                            String name = psiFile.getName();
                            Map<String, String> f = new HashMap<>();
                            f.put("fileName", name);
                            f.put("path", psiFile.getVirtualFile().getPath());
                            FileProject.this.classFileAll.add(f);
                            FileProject.this.fileChangeStorage(psiFile);
                        }
                    }
                });
                // Identifies the project to the callback by the CodeStore MD5 of its base path.
                String projectId = CodeStore.getInstance().getMD5(basePath);
                List<String> uploadFileSuffixName = ApplicationConfig.getInstance().getUploadFileSuffixName();
                // Walks the base path recursively and skips directories named node_modules; the
                // file filter also records each accepted file in classFileAll.
                Iterator<File> fileIterator = FileUtils.iterateFiles(new File(basePath), new IOFileFilter() {
                            public boolean accept(File file) {
                                if (file.isDirectory())
                                    return false;
                                String fileName = file.getName();
                                for (String suffixName : uploadFileSuffixName) {
                                    // Matches when the suffix occurs anywhere in the name, not
                                    // only at its end: with suffix .js, app.json is accepted.
                                    if (fileName.lastIndexOf(suffixName) != -1) {
                                        Map<String, String> f = new HashMap<>();
                                        f.put("fileName", fileName);
                                        f.put("path", file.getAbsolutePath());
                                        FileProject.this.classFileAll.add(f);
                                        return true;
                                    }
                                }
                                return false;
                            }


                            public boolean accept(File file, String name) {
                                return false;
                            }
                        },
                        new IOFileFilter() {
                            public boolean accept(File file) {
                                if (!file.getName().equals("node_modules")) {
                                    return true;
                                }
                                return false;
                            }


                            public boolean accept(File file, String name) {
                                file.getName();
                                return false;
                            }
                        });

                // For Java the listener and the timer stay active, but nothing is bulk-uploaded.
                if (ApplicationConfig.getInstance().getExt().equals("java(Java)")) {
                    return;
                }
                // The callback decides whether this project needs a full upload.
                if (this.callback.isProject(projectId, ApplicationConfig.getInstance().getExt())) {
                    List<File> files = IteratorUtils.toList(fileIterator);
                    PluginConfig.devLogNotification("当前项目需要分析的文件有:" + files.size() + "个");
                    this.logger.debug("upload project size:{}", Integer.valueOf(files.size()));
                    if (files.size() == 0)
                        return;
                    int total = files.size();
                    // dataList alternates path and text, so a full batch of 40 strings carries 20
                    // files.
                    int upSize = 40;
                    List<String> dataList = new ArrayList<>(upSize);
                    for (int i = 0; i < total; i++) {
                        File file = files.get(i);
                        String text = "";
                        FileInputStream in = null;
                        try {
                            in = new FileInputStream(file);
                            text = IOUtils.toString(in, "utf-8");
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            if (in != null)
                                IOUtils.closeQuietly(in);
                        }
                        // Blank or unreadable files add no entry, which keeps the path and text
                        // pairs aligned.
                        if (!StringUtils.isBlank(text)) {
                            String codeId = file.getAbsolutePath();
                            dataList.add(codeId);
                            dataList.add(text);
                        }
                        // Sends when the batch is full or at the last file; with 45 readable
                        // files, batches go out at i = 19, 39 and 44, and the last one holds 5
                        // files.
                        if (!dataList.isEmpty() && (dataList.size() == upSize || i + 1 == total)) {
                            try {
                                this.callback.change(projectId, dataList.<String>toArray(new String[dataList.size()]));
                            } catch (Exception e) {
                                this.logger.error("upload file", e);
                            } finally {
                                // Progress is reported even when a batch fails; at i = 19 of 45 it
                                // shows 20 / 45 * 100, truncated to 44%.
                                PluginConfig.devLogNotification("优化进度 - " + (int) ((double) (i + 1) / total * 100.0D) + "%");
                                this.logger.debug("upload Loding... - " + (int) ((double) (i + 1) / total * 100.0D) + "%");
                                dataList.clear();
                            }
                        }
                    }
                    files.clear();
                }
            }
        }
    }

    /**
     * Text of an upload file (UTF-8); null for other files or when it cannot be read.
     */
    public String readFile(File file) {
        if (!isUploadFile(file)) {
            return null;
        }
        try {
            return FileUtils.readFileToString(file, "utf-8");
        } catch (IOException e) {
            this.logger.error("read file", e);
            return null;
        }
    }

    /**
     * Uses the same contains-anywhere suffix rule as the scan filter in reload.
     */
    public boolean isUploadFile(File file) {
        List<String> uploadFileSuffixName = ApplicationConfig.getInstance().getUploadFileSuffixName();
        String fileName = file.getName();
        for (String suffixName : uploadFileSuffixName) {
            if (fileName.lastIndexOf(suffixName) != -1)
                return true;
        }
        return false;
    }

    /**
     * Stores the callback before calling reload, because reload reads it when it uploads.
     */
    public void initNew(Editor editor, FileCallback callback, String... suffixName) {
        this.callback = callback;
        reload(editor);
    }
}
