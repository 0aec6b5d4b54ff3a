/*
 * Stand-in for the hook framework itself: a small working framework for this project's runs. It keeps
 * the interceptors of each Method; a stand-in host method runs through call(), which runs the
 * interceptors in order and then the original. PROTECTIVE means an interceptor's throw is logged and
 * the original result used. Logs go to stdout, remote files come from a folder and remote
 * preferences from the store that io.github.libxposed.service.LocalXposedService shares. It loads
 * the module class named in META-INF/xposed/java_init.list and hands it each package of
 * META-INF/xposed/scope.list that it starts.
 */
package io.github.libxposed.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.ParcelFileDescriptor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LocalFramework implements XposedInterface {

    public static final String NAME = "LocalFramework";
    public static final int API = 100;

    /** The framework the stand-in hosts call through. */
    public static volatile LocalFramework current;

    /** The body of a stand-in host method, given the (possibly changed) arguments. */
    public interface Original {
        Object run(Object[] args) throws Throwable;
    }

    private static final class Hook {
        String id = "";
        ExceptionMode mode = ExceptionMode.DEFAULT;
        Hooker hooker;
    }

    private final Map<Method, List<Hook>> hooks = new ConcurrentHashMap<>();
    private final Context store;
    private final File remoteDir;
    private final List<XposedModule> modules = new ArrayList<>();

    public LocalFramework(Context store, File remoteDir) {
        this.store = store;
        this.remoteDir = remoteDir;
        current = this;
    }

    /** Remote preferences as the framework keeps them; the service stand-in reads the same. */
    public static SharedPreferences remotePrefs(Context store, String name) {
        return store.getSharedPreferences("xposed_remote." + name, Context.MODE_PRIVATE);
    }

    /** The first method declared under that name, for stand-in hosts. */
    public static Method method(Class<?> c, String name) {
        for (Method m : c.getDeclaredMethods()) if (m.getName().equals(name)) return m;
        throw new IllegalArgumentException(c.getName() + "#" + name);
    }

    /** Runs a call of m through its interceptors, then original. */
    public static Object call(Method m, Object thiz, Original original, Object... args) {
        LocalFramework fw = current;
        List<Hook> list = fw == null ? null : fw.hooks.get(m);
        return new LocalChain(list == null ? Collections.<Hook>emptyList() : list, 0, thiz, args, original).proceed();
    }

    private static final class LocalChain implements Chain {
        private final List<Hook> list;
        private final int index;
        private final Object thiz;
        private final Object[] args;
        private final Original original;
        private boolean done;
        private Object result;

        LocalChain(List<Hook> list, int index, Object thiz, Object[] args, Original original) {
            this.list = list;
            this.index = index;
            this.thiz = thiz;
            this.args = args;
            this.original = original;
        }

        @Override public Object getArg(int i) { return args[i]; }
        @Override public Object[] getArgs() { return args; }
        @Override public Object getThisObject() { return thiz; }

        @Override
        public Object proceed() {
            try {
                if (index >= list.size()) {
                    result = original.run(args);
                } else {
                    Hook h = list.get(index);
                    LocalChain next = new LocalChain(list, index + 1, thiz, args, original);
                    try {
                        result = h.hooker.intercept(next);
                    } catch (Throwable t) {
                        if (h.mode != ExceptionMode.PROTECTIVE) throw t;
                        current.log(6, NAME, "interceptor " + h.id + " threw", t);
                        result = next.done ? next.result : next.proceed();
                    }
                }
                done = true;
                return result;
            } catch (Throwable t) {
                throw LocalFramework.<RuntimeException>sneaky(t);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T sneaky(Throwable t) throws T {
        throw (T) t;
    }

    @Override
    public HookBuilder hook(Method method) {
        Hook h = new Hook();
        return new HookBuilder() {
            @Override public HookBuilder setId(String id) { h.id = id; return this; }
            @Override public HookBuilder setExceptionMode(ExceptionMode mode) { h.mode = mode; return this; }
            @Override public void intercept(Hooker hooker) {
                h.hooker = hooker;
                hooks.computeIfAbsent(method, k -> new CopyOnWriteArrayList<>()).add(h);
            }
        };
    }

    @Override
    public boolean deoptimize(Method method) {
        return true;
    }

    @Override
    public void log(int priority, String tag, String msg, Throwable tr) {
        System.out.println("[" + NAME + "] " + priority + "/" + tag + ": " + msg);
        if (tr != null) tr.printStackTrace(System.out);
    }

    @Override
    public ParcelFileDescriptor openRemoteFile(String name) throws FileNotFoundException {
        File f = new File(remoteDir, name);
        if (!f.isFile()) throw new FileNotFoundException(f.getPath());
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public SharedPreferences getRemotePreferences(String name) {
        return remotePrefs(store, name);
    }

    @Override public String getFrameworkName() { return NAME; }
    @Override public int getApiVersion() { return API; }

    /** Loads the modules on first use and hands them the package, if scope.list names it. */
    public boolean startPackage(String pkg, ClassLoader cl, ApplicationInfo ai) throws Exception {
        if (!lines("META-INF/xposed/scope.list").contains(pkg)) return false;
        if (modules.isEmpty()) {
            for (String cls : lines("META-INF/xposed/java_init.list")) {
                XposedModule m = (XposedModule) Class.forName(cls).getDeclaredConstructor().newInstance();
                m.base = this;
                m.onModuleLoaded(() -> pkg);
                modules.add(m);
            }
        }
        for (XposedModule m : modules) {
            m.onPackageLoaded(new XposedModule.PackageLoadedParam() {
                @Override public String getPackageName() { return pkg; }
                @Override public ApplicationInfo getApplicationInfo() { return ai; }
                @Override public ClassLoader getClassLoader() { return cl; }
            });
        }
        return true;
    }

    private static Set<String> lines(String resource) throws Exception {
        Set<String> out = new LinkedHashSet<>();
        Enumeration<URL> urls = LocalFramework.class.getClassLoader().getResources(resource);
        while (urls.hasMoreElements()) {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null) if (!line.trim().isEmpty()) out.add(line.trim());
            }
        }
        return out;
    }
}
