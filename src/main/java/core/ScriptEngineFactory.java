package core;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

/**
 * One shared JavaScript engine, found through javax.script with this plugin's class loader (the JDK
 * has none since 17; a JSR-223 engine package on the classpath, such as rhino-engine, provides
 * it). Scripts loaded with loadJs stay defined for later invoke calls.
 */
public class ScriptEngineFactory {

    private static final ScriptEngineFactory kit = new ScriptEngineFactory();

    private final ScriptEngine engine;

    private ScriptEngineFactory() {
        ScriptEngineManager manager = new ScriptEngineManager(ScriptEngineFactory.class.getClassLoader());
        engine = manager.getEngineByName("javascript");
    }

    public static ScriptEngineFactory build() {
        return kit;
    }

    public void loadJs(String js) {
        try {
            engine().eval(js);
        } catch (ScriptException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Calls a function defined by an earlier loadJs with the given arguments.
     */
    public Object invoke(String fn, String[] args) {
        try {
            return ((Invocable) engine()).invokeFunction(fn, (Object[]) args);
        } catch (ScriptException | NoSuchMethodException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private ScriptEngine engine() {
        if (engine == null) {
            throw new IllegalStateException("no JavaScript engine (javax.script) on the classpath");
        }
        return engine;
    }
}
