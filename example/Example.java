/*
 * Creates a logger for one package name through EvaLog and logs a FINE and an INFO record, then
 * reads one line of eva text into MapProperties and prints one value of each kind it can hold.
 */
import com.selsatec.log.EvaLog;
import com.selsatec.properties.MapProperties;
import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Logs through the section of log.eva for its package and reads
 * one value of each kind from eva text.
 */
public class Example {
    public static void main(String[] args) {
        Logger logger = EvaLog.create("com.example.shop");
        logger.fine("A FINE record, let through by the package's section.");
        logger.info("An INFO record.");

        // Entries are separated only by whitespace, and title refers to name through a
        // placeholder; since is a factory, its class name followed by arguments in parentheses.
        String text = "name = \"shop\"  title = \"The ${name}\"  port = 8080"
                + "  rate = 0.25  open = true  owner = { name = \"Eva\" }"
                + "  days = [ \"Mon\" \"Tue\" ]  since = *java.lang.StringBuilder(\"2026\")";
        // The stream is read fully and closed before the constructor returns.
        MapProperties properties = new MapProperties(new ByteArrayInputStream(text.getBytes()));
        System.out.println("string:  " + properties.get("title"));
        // 8080 matches an integer and fits an int, so it becomes an Integer, while 0.25 matches
        // the decimal form and becomes a Double.
        System.out.println("number:  " + properties.get("port") + ", " + properties.get("rate"));
        System.out.println("boolean: " + properties.get("open"));
        System.out.println("map:     " + ((Map) properties.get("owner")).get("name"));
        System.out.println("list:    " + ((List) properties.get("days")).get(1));
        System.out.println("factory: " + properties.get("since").getClass().getName()
                + " " + properties.get("since"));
    }
}
