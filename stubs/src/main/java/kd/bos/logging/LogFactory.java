/*
 * Stand-in for the host's log factory: warnings and errors go to standard error, the rest is dropped.
 */
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        // Info and debug are dropped and both enabled checks give false here, whereas the host's
        // logger writes them when its level allows; warn and error print only the message, without
        // its args.
        return new Log() {
            @Override
            public void info(String msg, Object... args) {
            }

            @Override
            public void warn(String msg, Object... args) {
                System.err.println("WARN " + type.getSimpleName() + ": " + msg);
            }

            @Override
            public void error(String msg, Object... args) {
                System.err.println("ERROR " + type.getSimpleName() + ": " + msg);
                for (Object a : args) {
                    if (a instanceof Throwable) {
                        ((Throwable) a).printStackTrace();
                    }
                }
            }

            @Override
            public void error(Throwable e) {
                e.printStackTrace();
            }

            @Override
            public void debug(String msg, Object... args) {
            }

            @Override
            public boolean isInfoEnabled() {
                return false;
            }

            @Override
            public boolean isDebugEnabled() {
                return false;
            }
        };
    }
}
