/*
 * Gives each test method a fresh Robolectric sandbox, so state held by the app's singletons does
 * not carry over from one test to the next. beforeTest marks every sandbox a test has run in. When
 * getSandbox would return a marked sandbox, the runner empties the sandbox manager's cache through
 * reflection, shuts down that sandbox's executor, and asks again.
 */
package com.zoho.vault;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.SandboxManager;
import org.robolectric.internal.bytecode.Sandbox;

/**
 * Runs every test in a new app process, as a device starts the app afresh: Robolectric would
 * reuse one sandbox, and with it the app's singletons, for all tests of the same configuration.
 */
public class AppProcessRunner extends RobolectricTestRunner {

    /**
     * Weak keys let sandboxes that are no longer referenced be collected. The set only has to
     * answer whether a sandbox has already run a test.
     */
    private static final Set<Sandbox> used = Collections.newSetFromMap(new WeakHashMap<>());

    public AppProcessRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected AndroidSandbox getSandbox(FrameworkMethod method) {
        AndroidSandbox sandbox = super.getSandbox(method);
        if (used.contains(sandbox)) {
            try {
                Field managerField = RobolectricTestRunner.class.getDeclaredField("sandboxManager");
                managerField.setAccessible(true);
                Field cacheField = SandboxManager.class.getDeclaredField("sandboxesByKey");
                cacheField.setAccessible(true);
                ((Map<?, ?>) cacheField.get(managerField.get(this))).clear();
                Field executorField = Sandbox.class.getDeclaredField("executorService");
                executorField.setAccessible(true);
                ((ExecutorService) executorField.get(sandbox)).shutdown();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            // With the cache empty, this call builds a new sandbox for the method's configuration.
            sandbox = super.getSandbox(method);
        }
        return sandbox;
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        // The sandbox is marked before the test body runs, so the next method with the same
        // configuration gets a new sandbox.
        used.add(sandbox);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
