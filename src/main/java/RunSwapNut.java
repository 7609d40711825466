/*
 * Applies pending file updates in the working directory, then launches the application. Each file
 * ending in ".new" is copied over the file with the same name minus that suffix, after which the
 * ".new" file and a matching ".download" file are deleted. After a three-second pause, every jar
 * in the working directory goes onto a new class loader, and the main method of the class named by
 * MAIN_CLASS in swapnut.props is invoked with the original arguments. Update failures are only
 * printed, but launch failures show an error dialog and exit with status 1.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;

/**
 * This class is the proxy to the rest of swapnut.
 * It applies pending ".new" file updates, then finds all the
 * jars in the working directory and runs the main class from them.
 */
public class RunSwapNut {

    public static void main(String args[]) {

            try {
                String curDir =
                    System.getProperties().getProperty("user.dir") +
                    File.separator;
                // list returns null when the path is not a readable directory, and then the update
                // step is skipped.
                String ar[] = new File(curDir).list();
                if (ar != null) {
                    for (int i = 0; i < ar.length; i++) {
                        if (ar[i].toLowerCase().endsWith(".new")) {
                            // The suffix test ignores case and the suffix is always four
                            // characters, so "app.jar.NEW" becomes "app.jar".
                            String curFile = ar[i].substring(0, ar[i].length() - 4);
                            System.out.println("Found new version of file: '" + curFile + "'");
                            try (FileInputStream fis1 =
                                    new FileInputStream(curDir + ar[i]);
                                FileOutputStream fos1 =
                                    new FileOutputStream(curDir + curFile)) {
                                // Opening the output stream truncates the target, so the target
                                // ends up byte-for-byte equal to the ".new" file.
                                int tmp = fis1.read();
                                while (tmp != -1) {
                                    fos1.write(tmp);
                                    tmp = fis1.read();
                                }
                            }
                            System.out.println("Renamed file from '" + ar[i] + "' to '" + curFile + "'");
                            (new File(curDir + ar[i])).delete();
                            // Both delete results are ignored, so a file that cannot be deleted is
                            // still reported as deleted.
                            System.out.println("Deleted file '" + curDir + ar[i] + "'");
                            (new File(curDir + curFile + ".download")).delete();
                            System.out.println("Deleted file '" + curDir + curFile + ".download" + "'");
                        }
                    }
                }
                // An exception in any copy skips the remaining updates and this pause, but the
                // launch below still runs.
                Thread.sleep(3 * 1000);
            }
            catch(Exception e) {
                e.printStackTrace();
            }
            try {

                Properties props = new Properties();
                // A missing or unreadable props file leaves props empty, so the default main class
                // is used.
                try {
                    File propFile = new File("swapnut.props");

                    try (FileInputStream propIn = new FileInputStream(propFile)) {
                        props.load(propIn);
                    }
                }
                catch (FileNotFoundException fnfe) {
                    // ignore leave props empty
                }
                catch (IOException ioe) {
                    // ignore leave props empty
                }
                // get values out of the config
                String classpath = null;
                if (classpath ==null)
                    classpath = getDefaultClassPath();

                String mainClass = props.getProperty("MAIN_CLASS",
                        "com.limegroup.gnutella.gui.Main");

                // create the class path list
                StringTokenizer st = new StringTokenizer(classpath,
                    File.pathSeparator);
                // The token count is taken before any token is consumed, so the array length
                // matches the jar count. A trailing separator produces no empty token.
                URL urls[] = new URL[st.countTokens( )];
                String jars= "";
                for (int i=0; i<urls.length; i++) {
                    String currElement = st.nextToken();
                    // Jar names are relative, so File resolves them against user.dir.
                    urls[i] = (new File(currElement)).toURL();


                }
                // create the class loader
                URLClassLoader cl = new URLClassLoader(urls);
                // get the main class
                Class clas = cl.loadClass(mainClass);

                // get the method
                Method m = clas.getMethod("main", stringArrayClass == null ? (stringArrayClass = classForName("[Ljava.lang.String;")) : stringArrayClass);
                // invoke the main method
                m.invoke(null,new Object[]{args});

            }
            catch (Exception e) {
                // Any failure while loading, including an exception thrown by the launched main,
                // which arrives wrapped by invoke, ends here.
                JOptionPane.showMessageDialog(null,
                    "SwapNut has encountered the following" +
                    " error:\n " + e + 
                    "\n Please send this error to bugs@app-support.example",
                    "Error",
                    JOptionPane.ERROR_MESSAGE
                    );
                e.printStackTrace();
                System.exit(1);
            }
    }
    
    /*
        makes a class path string with all jar's in user.dir
    */
    private static String getDefaultClassPath () {
        String curDir = System.getProperties().getProperty("user.dir");
        File dir = new File(curDir);
        // If the listing is null, the loop throws, and the caller reports that through the error
        // dialog.
        String ar[] = dir.list();
        StringBuffer strBuff = new StringBuffer();
        for (int i=0; i<ar.length; i++) {
            // Unlike the ".new" check, this match is case-sensitive. Jar order follows the
            // directory listing.
            if (ar[i].endsWith(".jar")) {
                strBuff.append(ar[i]);
                strBuff.append(File.pathSeparator);
            }
        }
        return strBuff.toString();
    }


    // cached String[] class, used to look up the main method
    static Class stringArrayClass;
    /**
     * The lookup failure is rethrown as an Error, which the catch of Exception in main does not
     * intercept.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
