// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {
    public static Log getLog(Class<?> cls) {
        final Logger logger = Logger.getLogger(cls.getName());
        return new Log() {
            private void log(Level level, Object msg, Object[] args) {
                if (!logger.isLoggable(level)) {
                    return;
                }
                Throwable thrown = null;
                StringBuilder text = new StringBuilder(String.valueOf(msg));
                for (Object arg : args) {
                    if (arg instanceof Throwable) {
                        thrown = (Throwable) arg;
                    } else {
                        int at = text.indexOf("{}");
                        if (at >= 0) {
                            text.replace(at, at + 2, String.valueOf(arg));
                        } else {
                            text.append(' ').append(arg);
                        }
                    }
                }
                logger.log(level, text.toString(), thrown);
            }

            public void debug(String msg, Object... args) {
                log(Level.FINE, msg, args);
            }

            public void info(String msg, Object... args) {
                log(Level.INFO, msg, args);
            }

            public void warn(Object msg) {
                if (msg instanceof Throwable) {
                    log(Level.WARNING, ((Throwable) msg).getMessage(), new Object[]{msg});
                } else {
                    log(Level.WARNING, msg, new Object[0]);
                }
            }

            public void warn(String msg, Object... args) {
                log(Level.WARNING, msg, args);
            }

            public void error(String msg, Object... args) {
                log(Level.SEVERE, msg, args);
            }
        };
    }
}
