/*
 * Stand-in for the host's service factory: a service is an instance of the stand-in class asked for.
 */
package kd.bos.service;

public class ServiceFactory {

    public static <T> T getService(Class<T> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no service " + type.getName(), e);
        }
    }
}
