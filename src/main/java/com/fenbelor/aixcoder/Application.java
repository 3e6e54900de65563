/*
 * Holds one static Spring annotation context that the IDE component lifecycle starts and stops,
 * and gives the rest of the plugin static lookups for beans and environment properties.
 * initComponent points the context at the plugin's class loader, scans the plugin packages and
 * refreshes the context, then registers a notification cache. Any startup failure is shown as an
 * IDE error notification. disposeComponent closes the context and then the browser engine. The
 * static accessors only work after initComponent has refreshed the context.
 */
package com.fenbelor.aixcoder;

import com.intellij.idea.IdeaLogger;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.components.BaseComponent;
import com.intellij.openapi.diagnostic.Logger;
import com.fenbelor.aixcoder.config.ApplicationConfig;
import com.fenbelor.aixcoder.config.ConfigState;
import com.fenbelor.aixcoder.core.LdCache;
import com.fenbelor.aixcoder.lib.PluginConfig;
import com.fenbelor.aixcoder.toolWindow.view.BrowerFactory;
import com.teamdev.jxbrowser.engine.Engine;

import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.lang.Nullable;

/**
 * This is the application entry point.
 */
@Configuration
public class Application implements BaseComponent {
    /**
     * Static and shared by every instance, so lookups made before initComponent refreshes it, or
     * after disposeComponent closes it, reach a context that is not active.
     */
    private  static AnnotationConfigApplicationContext context=new AnnotationConfigApplicationContext();
    Logger logger = IdeaLogger.getInstance(Application.class);
    /**
     * Gate for all lookups: while false, the bean getters return null and getProperty returns "0"
     * instead of touching the context.
     */
    private  static   boolean  service=true;


    public static boolean isRun()
    {
        return service;
    }
    public static <T> T getBean(String name, Class<T> requiredType) throws BeansException {
        if(!service)
        {
            return  null;
        }

        return  context.getBean(name,requiredType);
    }

    public static   <T> T getBean(Class<T> requiredType)
    {
        if(!service)
        {
            return  null;
        }

        return context.getBean(requiredType);
    }
    public  static <T> Map<String, T> getBeansOfType(@Nullable Class<T> type)
    {
        if(!service)
        {
            return  null;
        }
       return context.getBeansOfType(type);
    }

    /**
     * Reads through the context's Environment bean, so property sources loaded by the scanned
     * configuration are visible here; a key with no value yields null.
     */
    public   static  String getProperty(String key)
    {
        if(!service)
        {
            return  "0";
        }

        Environment env=  context.getBean(Environment.class);
        return env.getProperty(key);
    }
    /**
     * Sets the shared enabled flag that the completion contributor reads before it offers any
     * stored items.
     */
    public static void  checkTheLocalServices( boolean flag )
    {
        ConfigState.getInstance().enabled=flag;
    }



    /*
     *Initialization method
     */

    @Override
    public void initComponent() {

        // The property is set before the browser engine is obtained so that it is already in place
        // when the engine is used.
        System.setProperty("jxbrowser.license.key","YOUR_JXBROWSER_LICENSE_KEY");
        Engine engine= BrowerFactory.getInstance().getEngine();
        try {
            // Setting the loader before scanning makes the scan and bean creation resolve classes
            // through the plugin's own loader.
            context.setClassLoader(Application.class.getClassLoader());
            context.scan("com.fenbelor.aixcoder.*");

            // Refresh must come after scan; only then are the scanned beans created and available
            // to getBean.
            context.refresh();

            // Runs only if refresh succeeded, because any exception skips straight to the catch
            // block.
            LdCache.createCache("systemNotification",new LdCache(1000));
            logger.info("aiXcoder AI Completion start success");
        } catch (Exception e) {
            e.printStackTrace();
            // The localized failure text is joined with the exception message, so the user sees
            // the cause as well.
            PluginConfig.notification(30000L, "aiXcoder",
                    ApplicationConfig.getInstance().getGlobalization().getString("aixcoder_prompt_for_startup_failure")+"\n"+e.getMessage(), NotificationType.ERROR);
        }
    }

    @Override
    public void disposeComponent() {
        // The context is closed before the engine; any exception is printed and not rethrown, so
        // disposal never fails the IDE shutdown.
        try{
            context.close();
            Engine engine=BrowerFactory.getInstance().getEngine();
            // The engine is closed only when it exists and is still open, which avoids closing it
            // twice.
            if(engine!=null&& !engine.isClosed()) {
                engine.close();
            }
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
