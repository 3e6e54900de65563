/*
 * Detects when the local model service reports missing model files, and downloads them in the
 * background with IDE progress and error notifications. isDownloadTrain picks a model name from
 * the last editor's file extension or from the IDE type, asks the local endpoint to validate it,
 * and wraps the reply. isDownload recognises a "need download" error in such a reply.
 * downloadModels reads that reply's "files" list of from/to entries and passes it to downloadTask,
 * which probes the first URL, fetches every file in parallel and writes each one to its target
 * path. The shared download list lets only one batch run at a time, and a failed probe or any
 * failed file raises a notification whose retry starts the same batch again.
 */
package com.fenbelor.aixcoder.module.download.models;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.impl.EditorImpl;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.util.proxy.CommonProxy;
import com.fenbelor.aixcoder.config.AixAppServiceConfig;
import com.fenbelor.aixcoder.config.ApplicationConfig;
import com.fenbelor.aixcoder.lib.CommonUtil;
import com.fenbelor.aixcoder.lib.HttpUtils;
import com.fenbelor.aixcoder.lib.PluginConfig;
import com.fenbelor.aixcoder.module.ModuleConfig;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;

public class ModelsDownload {

  /**
   * Eager singleton, so the download guard list and lastEditor below are shared by every caller of
   * getInstance.
   */
  static final ModelsDownload modelsDownload = new ModelsDownload();

  public static ModelsDownload getInstance() {
    return modelsDownload;
  }

  /**
   * 判断服务是否可用
   */
  public static boolean isConnection(String url) {
    // Reading header field 0 opens the connection and returns the HTTP status line, for example
    // "HTTP/1.1 200 OK". A null status line, or one starting with "HTTP/1.1 404", counts as
    // unreachable. Any other status, including 500, counts as reachable, and any exception such as
    // a timeout returns false.
    URL serverUrl = null;
    HttpURLConnection urlcon = null;
    try {
      // 设置Connection
      serverUrl = new URL(url);
      // When the IDE proxy settings yield proxies for this URL, the last one in the list is used;
      // otherwise the connection is direct.
      List<Proxy> select = CommonProxy.getInstance().select(serverUrl);
      if (select != null && !select.isEmpty()) {
        urlcon = (HttpURLConnection) serverUrl.openConnection(select.get(select.size() - 1));
      } else {
        urlcon = (HttpURLConnection) serverUrl.openConnection();
      }
      //设置超时
      urlcon.setConnectTimeout(3000);
      //获取返回头信息，根据返回内容判断是否存在。
      String message = urlcon.getHeaderField(0);
      if (message == null || message.startsWith("HTTP/1.1 404")) {
        System.out.println("不存在:" + url);
        return false;
      } else {
        System.out.println("存在" + message);
        return true;
      }
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    } finally{
      if (urlcon != null) {
        urlcon.disconnect();
      }
    }
  }

  public boolean isDownload(String str) {
    // Only text that starts with "{" and ends with "}" is parsed. For example {"err":"need
    // download"} gives true, {"err":"ok"} gives false, and null or plain text gives false without
    // parsing.
    if (str != null && str.startsWith("{") && str.endsWith("}")) {
      String err = JSON.parseObject(str).getString("err");
      return "need download".equals(err);
    }
    return false;
  }

  public void downloadModels(String str, Project project) {
    downloadModels(str, project, null);
  }

  /**
   * Expects str to be a JSON object whose "files" array holds objects with "from" (URL) and "to"
   * (local path) strings.
   */
  public void downloadModels(String str, Project project, DownloadCallback downloadCallback) {
    List<JSONObject> files = JSON
        .parseObject(str).getObject("files", new TypeReference<List<JSONObject>>() {
        });
    downloadTask(project, files, downloadCallback);
  }


  /**
   * Holds the key of the batch in progress, at most one entry. downloadTask starts work only when
   * it is empty, so a request made while a batch runs is dropped, not queued.
   */
  final List<String> download = new ArrayList<>(0);

  public DownloadTrain isDownloadTrain() {
    // With no model name, or when the request fails with a URI or I/O error, the result is
    // DownloadTrain(false) and carries no response text.
    String model = getModel();
    if (model == null) {
      return new DownloadTrain(false);
    } else {
      String s = null;
      try {
        // Asks the local endpoint's /train/modelValidate with the chosen model. The raw reply is
        // kept in the result so it can later be passed to downloadModels.
        s = HttpUtils.getInstance().get(ModuleConfig.getDefaultLocalEndpoint(),
            "/train/modelValidate", new HashMap<String, String>() {{
              put("model", model);
            }});
        return new DownloadTrain(isDownload(s), s);
      } catch (URISyntaxException e) {
        e.printStackTrace();
      } catch (IOException ioException) {
        ioException.printStackTrace();
      }
      return new DownloadTrain(false);
    }
  }

  private String getModel() {
    String model = null;
    // The editor's file extension wins over the IDE type. For example, "/src/App.tsx" gives "tsx",
    // then "typescript". A path with no dot, or an extension missing from the map such as an
    // upper-case "JAVA", falls through to the IDE check.
    if (lastEditor != null && !lastEditor.isDisposed()) {
      String path = lastEditor.getVirtualFile().getPath();
      if (path.lastIndexOf(".") != -1) {
        model = suffixModel.get(path.substring(path.lastIndexOf(".") + 1));
      }
    }
    if (model == null) {
      Map<String, String> userPredictInfo = ApplicationConfig.getInstance().getUserPredictInfo();
      String ide_type = userPredictInfo.get("ide_type");
      // The substring checks run in this order, and the first match wins. For example, "PyCharm"
      // lowercases to "pycharm", which contains "py" and gives "python", and "WebStorm" matches
      // only "web" and gives "js". An IDE type that matches none leaves the model null.
      if (ide_type != null) {
        ide_type = ide_type.toLowerCase();
        if (ide_type.contains("intellij")) {
          model = "java";
        } else if (ide_type.contains("py")) {
          model = "python";
        } else if (ide_type.contains("go")) {
          model = "go";
        } else if (ide_type.contains("php")) {
          model = "php";
        } else if (ide_type.contains("clion")) {
          model = "cpp";
        } else if (ide_type.contains("web")) {
          model = "js";
        }
      }
    }
    return model;
  }

  /**
   * Read only by getModel; when it is null or disposed, the model name comes from the IDE type
   * instead.
   */
  EditorImpl lastEditor;
  /**
   * Maps a file extension, without the dot and case-sensitive, to the model name sent to the local
   * service; several extensions share a model.
   */
  private final Map<String, String> suffixModel = new HashMap<String, String>() {{
    put("java", "java");
    put("py", "python");
    put("ipynb", "python");
    put("php", "php(Php)");
    put("cpp", "cpp");
    put("sh", "cpp");
    put("cxx", "cpp");
    put("hpp", "cpp");
    put("h", "cpp");
    put("c", "cpp");
    put("js", "javascript");
    put("jsx", "javascript");
    put("vue", "javascript");
    put("html", "javascript");
    put("htm", "javascript");
    put("tsx", "typescript");
    put("ts", "typescript");
    put("go", "go");
  }};

  private void downloadError(Project project, List<JSONObject> files,
      DownloadCallback downloadCallback) {
    ResourceBundle globalization = ApplicationConfig.getInstance().getGlobalization();
    // Error notification with two actions, one pointing to an offline package and one retrying the
    // download.
    PluginConfig.notification(0, "CodeHelper", globalization.getString("errDownloadFiles"),
        NotificationType.ERROR,
        new NotificationAction(globalization.getString("downloadOfflinePackage")) {
          @Override
          public void actionPerformed(@NotNull final AnActionEvent anActionEvent,
              @NotNull final Notification notification) {
            // Enterprise installs only get a warning to contact the administrator. Other installs
            // open the Chinese page when the default locale's language contains "zh", and the
            // English page otherwise.
            if (AixAppServiceConfig.getInstance().isEnterprise()) {
              PluginConfig.notification(0, "CodeHelper", "请联系管理员", NotificationType.WARNING);
            } else {
              if (Locale.getDefault().getLanguage().contains("zh")) {
                CommonUtil.openUrl("https://www.codehelper.example/#/localserver");
              } else {
                CommonUtil.openUrl("https://www.codehelper.example/en/#/localserver");
              }
            }
          }
        },
        new NotificationAction(globalization.getString("retry_name")) {
          @Override
          public void actionPerformed(@NotNull final AnActionEvent anActionEvent,
              @NotNull final Notification notification) {
            // Retry reuses the original file list and callback, so every file in the batch is
            // fetched again, not only the failed ones.
            notification.hideBalloon();
            downloadTask(project, files, downloadCallback);
          }
        });
  }

  /**
   * Synchronized, so checking and claiming the download guard cannot interleave between two
   * callers.
   */
  private synchronized void downloadTask(Project project, List<JSONObject> files,
      DownloadCallback downloadCallback) {
    // The batch key is the comma-joined "from" URLs. Adding it marks the batch as running, and it
    // is removed on a failed probe or after the wait loop ends.
    String downloadUrlKeys = files.stream().map(e -> e.getString("from"))
        .collect(Collectors.joining(","));
    if (download.isEmpty()) {
      // An empty file list does nothing, and the callback is not run.
      if (!files.isEmpty()) {
        download.add(downloadUrlKeys);
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
          // Reachability is probed on the first file's URL only, off the calling thread, before
          // any progress task is shown.
          if (!isConnection(files.get(0).getString("from"))) {
            download.remove(downloadUrlKeys);
            downloadError(project, files, downloadCallback);
          } else {
            //添加下载请求
            List<JSONObject> finalFiles = files;
            ProgressManager.getInstance()
                .run(new Task.Backgroundable(project,
                    ApplicationConfig.getInstance().getGlobalization()
                        .getString("download.message")) {
                  @Override
                  public void run(@NotNull ProgressIndicator progressIndicator) {
                    AtomicLong totalLength = new AtomicLong();
                    AtomicLong currentTotalReadBytes = new AtomicLong();
                    // Counts files not yet finished. Each file lowers it by one on failure, when
                    // its response handling ends, or when its request could not be set up, and the
                    // wait loop below ends at zero.
                    AtomicLong totalSize = new AtomicLong(finalFiles.size());
                    List<Call> calls = new ArrayList<>();
                    List<Integer> errorNum = new ArrayList<>(finalFiles.size());
                    for (int i = 0; i < finalFiles.size(); i++) {
                      try {
                        JSONObject object = finalFiles.get(i);
                        String from = object.getString("from");
                        String to = object.getString("to");
                        List<Proxy> select = CommonProxy.getInstance()
                            .select(new URL(object.getString("from")));
                        // Each file gets its own client so it can use the proxy chosen for its own
                        // URL. Every timeout is 10 minutes to allow for large model files.
                        OkHttpClient downloadOkHttpClient =
                            new OkHttpClient.Builder()
                                .proxy(select != null ? select.get(select.size() - 1) : null)
                                .connectTimeout(10, TimeUnit.MINUTES)
                                .readTimeout(10, TimeUnit.MINUTES)
                                .writeTimeout(10, TimeUnit.MINUTES)
                                .addNetworkInterceptor(chain -> {
                                  Response response = chain.proceed(chain.request());
                                  // Each response adds its declared content length to the shared
                                  // total, and its body is wrapped so that the bytes read are
                                  // added to currentTotalReadBytes, the numerator of the progress
                                  // fraction.
                                  totalLength.addAndGet(Objects.requireNonNull(response.body())
                                      .contentLength());
                                  return response.newBuilder().body(new ProgressResponseBody(
                                      response.body(),
                                      (bytesRead, contentLength, currentReadBytes, done) -> {
                                        currentTotalReadBytes.addAndGet(currentReadBytes);
                                      })).build();
                                })
                                .build();
                        Call call = downloadOkHttpClient.newCall(new Request.Builder().url(from)
                            .build());
                        calls.add(call);
                        // Requests are enqueued, so all files download in parallel while this
                        // thread waits in the loop below.
                        call.enqueue(new Callback() {
                          @Override
                          public void onFailure(@NotNull Call call, @NotNull IOException e) {
                            errorNum.add(1);
                            totalSize.addAndGet(-1);
                            e.printStackTrace();
                          }

                          @Override
                          public void onResponse(@NotNull Call call, @NotNull Response response)
                              throws IOException {
                            byte[] bytes;
                            try {
                              // A non-2xx status records an error and returns, but the finally
                              // block still lowers totalSize so the wait loop does not hang on
                              // this file.
                              if (!response.isSuccessful()) {
                                errorNum.add(1);
                                response.close();
                                return;
                              }
                              // The whole body is buffered in memory before anything is written.
                              bytes = Objects.requireNonNull(response.body()).bytes();
                            } catch (IOException e) {
                              errorNum.add(1);
                              throw e;
                            } finally {
                              totalSize.addAndGet(-1);
                            }
                            // An empty body writes nothing and records no error. Otherwise any
                            // existing target file is deleted, then the bytes are written in full.
                            if (bytes.length > 0) {
                              if (new File(to).exists()) {
                                try {
                                  new File(to).delete();
                                } catch (Exception ignored) {
                                  ignored.printStackTrace();
                                }
                              }
                              Files.write(Paths.get(to), bytes, StandardOpenOption.CREATE,
                                  StandardOpenOption.TRUNCATE_EXISTING);
                            }
                          }
                        });
                      } catch (Exception exception) {
                        errorNum.add(1);
                        // no request was started for this file, so stop waiting for it
                        totalSize.addAndGet(-1);
                        exception.printStackTrace();
                      }
                    }
                    // Polls every 100 ms until every file is finished or the user cancels. The
                    // fraction is read bytes over declared total; for example, files of 100 and
                    // 300 bytes with 200 bytes read give 0.5.
                    while (totalSize.get() != 0 && !progressIndicator.isCanceled()) {
                      progressIndicator
                          .setFraction(currentTotalReadBytes.get() / (double) totalLength.get());
                      try {
                        Thread.sleep(100);
                      } catch (InterruptedException e) {
                        e.printStackTrace();
                      }
                    }
                    download.remove(downloadUrlKeys);
                    // Any failed file shows the error notification, whose retry repeats the whole
                    // batch.
                    if (errorNum.size() > 0) {
                      downloadError(project, files, downloadCallback);
                    }
                    // Cancelling the calls aborts downloads still running when the user cancelled.
                    // The callback then runs whether or not any file failed.
                    calls.forEach(Call::cancel);
                    progressIndicator.stop();
                    if (downloadCallback != null) {
                      downloadCallback.call();
                    }
                  }
                });
          }
        });
      }
    }
  }
}
