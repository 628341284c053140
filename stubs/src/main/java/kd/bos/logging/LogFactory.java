/* Stand-in for the platform's log factory: a logger that writes "{}"-formatted lines to stderr. */
package kd.bos.logging;

public class LogFactory {
    /**
     * Each call makes a new logger that prints to stderr, unlike the platform's factory, which
     * writes through its configured logging.
     */
    public static Log getLog(Class<?> clazz) {
        return new PrintLog(clazz.getSimpleName());
    }

    private static class PrintLog implements Log {
        private static final boolean QUIET = Boolean.getBoolean("stub.log.quiet");
        private final String name;

        PrintLog(String name) {
            this.name = name;
        }

        private void print(String level, String msg, Object... args) {
            Throwable thrown = null;
            StringBuilder sb = new StringBuilder();
            int argIdx = 0;
            String text = String.valueOf(msg);
            for (int i = 0; i < text.length(); i++) {
                if (text.startsWith("{}", i) && args != null && argIdx < args.length) {
                    sb.append(args[argIdx++]);
                    i++;
                } else {
                    sb.append(text.charAt(i));
                }
            }
            if (args != null && args.length > argIdx && args[args.length - 1] instanceof Throwable) {
                thrown = (Throwable) args[args.length - 1];
            }
            if (!QUIET || thrown != null) {
                System.err.println("[" + level + "] " + name + " - " + sb);
                if (thrown != null) {
                    thrown.printStackTrace();
                }
            }
        }

        public void info(String msg, Object... args) {
            print("INFO", msg, args);
        }

        public void warn(String msg, Object... args) {
            print("WARN", msg, args);
        }

        public void error(String msg, Object... args) {
            print("ERROR", msg, args);
        }

        public void error(Throwable e) {
            print("ERROR", String.valueOf(e.getMessage()), e);
        }

        public void debug(String msg, Object... args) {
            print("DEBUG", msg, args);
        }

        /**
         * Fixed false here, yet debug() still prints unless quiet; the platform's logger answers
         * by its configured level.
         */
        public boolean isDebugEnabled() {
            return false;
        }
    }
}
