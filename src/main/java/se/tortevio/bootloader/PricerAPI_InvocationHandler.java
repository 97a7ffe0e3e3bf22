/*
 * Dynamic-proxy handler that forwards each proxied call by reflection to one wrapped object,
 * logging entry and exit at trace level. Exceptions from the target are unwrapped from
 * InvocationTargetException so callers see the original. After every call, successful or not, it
 * calls EntitiyManagerHandlerImpl.forceCleanup and logs a warning when that returns true.
 */
package se.tortevio.bootloader;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.jpa.EntitiyManagerHandlerImpl;

public class PricerAPI_InvocationHandler implements InvocationHandler, Serializable {
    private static final Logger log = LogManager.getLogger(PricerAPI_InvocationHandler.class);

    private final Object delegate;

    private static long serialVersionUID = 2L;

    public PricerAPI_InvocationHandler(Object object) {
        this.delegate = object;
    }

    @Override
    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable { // NOSONAR allow propagation of any
                                                                                   // kind of exception
        if (log.isTraceEnabled()) {
            log.trace("L45404 : Pricer API called with Method '{}' params {}", m.getName(), args);
        }
        try {
            // The delegate must be an instance of the method's declaring type, or invoke throws
            // IllegalArgumentException, which escapes without unwrapping.
            return m.invoke(delegate, args);
        } catch (InvocationTargetException e) {
            throw e.getTargetException();
        } finally {
            if (log.isTraceEnabled()) {
                log.trace("L45403 : Method '" + m.getName() + "' exited in Pricer API.");
            }
            if (EntitiyManagerHandlerImpl.forceCleanup()) {
                log.warn("L45405 : Method '" + m.getName() + "' in Pricer API did not clean up all its resources.");
            }
        }
    }
}
