/*
 * Stand-in for the platform's Log: writes warnings and errors to standard error, debug and info
 * only when the system property kd.log.verbose is set. "{}" in a message takes the next argument.
 */
package kd.bos.logging;

public class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    private void write(String level, String msg, Object... args) {
        if (!"ERROR".equals(level) && !"WARN".equals(level) && !Boolean.getBoolean("kd.log.verbose")) {
            return;
        }
        StringBuilder sb = new StringBuilder(level).append(' ').append(name).append(": ");
        int from = 0;
        int arg = 0;
        String text = String.valueOf(msg);
        for (int at = text.indexOf("{}"); at >= 0 && arg < args.length; at = text.indexOf("{}", from)) {
            sb.append(text, from, at).append(args[arg++]);
            from = at + 2;
        }
        sb.append(text.substring(from));
        if (args.length > 0 && args[args.length - 1] instanceof Throwable) {
            sb.append(" (").append(args[args.length - 1]).append(')');
        }
        System.err.println(sb);
    }

    public void debug(String msg, Object... args) {
        write("DEBUG", msg, args);
    }

    public void info(String msg, Object... args) {
        write("INFO", msg, args);
    }

    public void warn(String msg, Object... args) {
        write("WARN", msg, args);
    }

    public void error(String msg, Object... args) {
        write("ERROR", msg, args);
    }

    public void error(Throwable t) {
        write("ERROR", t.getMessage(), t);
    }
}
