/*
 * Stand-in for com.squareup.duktape.Duktape (Duktape Android, a native JavaScript engine that no registry here
 * serves). It keeps the members the app calls - create, set, evaluate, close - and hands the JavaScript to
 * Mozilla Rhino (org.mozilla:rhino), interpreted as on Android. set() exposes the bound Java object to the script
 * under the given name, limited to the members of the given interface.
 */
package com.squareup.duktape;

import java.io.Closeable;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

public final class Duktape implements Closeable {
    private final Context context;
    private final Scriptable scope;

    private Duktape() {
        context = Context.enter();
        context.setOptimizationLevel(-1);
        // strings, numbers and booleans that Java methods return reach the script as its own values
        context.getWrapFactory().setJavaPrimitiveWrap(false);
        scope = context.initStandardObjects();
    }

    public static Duktape create() {
        return new Duktape();
    }

    /**
     * Accepts any class; Duktape's set throws unless the type is an interface.
     */
    public <T> void set(String name, Class<T> type, T object) {
        ScriptableObject.putProperty(scope, name, new NativeJavaObject(scope, object, type));
    }

    /** Runs the script; a string, number or boolean result comes back as String, Double or Boolean. */
    public Object evaluate(String script) {
        Object result = context.evaluateString(scope, script, "?", 1, null);
        if (result == null || result instanceof Undefined) {
            return null;
        }
        if (result instanceof CharSequence) {
            return result.toString();
        }
        if (result instanceof Number) {
            return ((Number) result).doubleValue();
        }
        return Context.jsToJava(result, Object.class);
    }

    @Override
    public void close() {
        Context.exit();
    }
}
