package kd.bos.logging;

/** Platform stand-in: a logger writing to standard error, "{}" replaced by the arguments. */
public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String message, Object... args) {
        for (Object arg : args) {
            message = message.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
        }
        System.err.println("INFO " + name + " " + message);
    }

    public void error(String message, Throwable error) {
        System.err.println("ERROR " + name + " " + message + ": " + error);
    }
}
