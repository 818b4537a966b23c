/*
 * Stand-in for running on a Solaris SPARC host: the program picks its Solaris classes by the
 * JVM's os.name (SunOS), os.version and os.arch. This starter lets the JDK set up its own
 * process and font support for the machine it really runs on, then makes those properties read
 * as on the sample host (stubs/solaris) and runs the given main class.
 *
 *     java -cp <classpath> solaris.SolarisHost <main class> [arguments...]
 */
package solaris;

import java.awt.GraphicsEnvironment;
import java.lang.reflect.Method;

public class SolarisHost {

    /** Makes os.name, os.version and os.arch read as on a SPARC Solaris 10 host. */
    public static void become() throws Exception {
        // The JDK picks its process launcher by os.name once, when the class is first used.
        Class.forName("java.lang.ProcessImpl");
        if (!GraphicsEnvironment.isHeadless()) {
            GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
        }
        System.setProperty("os.name", "SunOS");
        System.setProperty("os.version", "5.10");
        System.setProperty("os.arch", "sparc");
    }

    public static void main(String[] args) throws Exception {
        become();
        String[] rest = new String[args.length - 1];
        System.arraycopy(args, 1, rest, 0, rest.length);
        Method main = Class.forName(args[0]).getMethod("main", String[].class);
        main.invoke(null, (Object) rest);
    }
}
