/*
 * Publication, magazine and server settings. Utility builds cache-folder paths from kPubId and
 * kMagId.
 */
package com.taldelia.pubplus;

public class AppConfiguration {
    public static int kPubId = PubIdMap.PORSCHE_PUB_ID;
    public static int kMagId = 1;
    public static String kPubPlusUrl = "http://magazine-server.example/api/pubserver.php";
    
    public static String currEditionId = null;
}
