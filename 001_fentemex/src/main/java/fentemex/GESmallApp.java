/*
 * Launches GEApp after setting the static version to 1.
 */
package fentemex;

public class GESmallApp extends GEApp {
    
    public static void main(String[] args) {
        version = 1;
        GEApp.main(args);
    }
}
