/*
 * Checks connectivity by opening a stream to a fixed speed-test URL. TestConnection returns true
 * once a stream opens; on any exception it logs it, calls CommonBase.HandleOffline and returns
 * false.
 */
package com.fenvebex.common;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class NearoxSpeedAnalyser 
{
    private static final double BYTE_TO_KILOBIT = 1 / 128d;
    private static final double KILOBIT_TO_MEGABIT = 1 / 1024d;
    private static final int UPDATE_THRESHOLD = 300;
    private static final double EDGE_THRESHOLD = 176.0;
    private static final int EXPECTED_SIZE_IN_BYTES = 10240;
        
    public static boolean TestConnection()
    {
    	boolean result = false;
    	try{
    		
			String downloadFileUrl = "http://www.speedcheck.example/speedtest.xml";
			URL url = new URL(downloadFileUrl);
			URLConnection con = url.openConnection();
			InputStream in = con.getInputStream();
			if(in!=null){
				result = true;
				// The stream is closed without reading its content, since opening it is the whole
				// test.
				in.close();
			}
		} catch (Exception ex){
			CommonBase.DebugLog(null, ex);
			CommonBase.HandleOffline();
		}
		return result;
    }
}
