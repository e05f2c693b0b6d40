// Stand-in for the host platform's logging: errors go to standard error, the rest is dropped.
package kd.bos.logging;

public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return new Log() {
            // The platform's logger records info messages, which this empty body drops.
            @Override
            public void info(String msg) {
            }

            @Override
            public void info(String format, Object... args) {
            }

            @Override
            public void error(String msg) {
                System.err.println(type.getSimpleName() + ": " + msg);
            }

            @Override
            public void error(String msg, Throwable e) {
                System.err.println(type.getSimpleName() + ": " + msg + ": " + e);
            }

            @Override
            public void error(Throwable e) {
                System.err.println(type.getSimpleName() + ": " + e);
            }
        };
    }
}
